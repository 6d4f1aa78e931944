/*
 * Draws a 24-hour time-of-use price bar from activity.touSegments(), a JSON array of objects with
 * start minute "s", end minute "e" and price "p", where minutes 0–1440 span the full width. A
 * press near an inner boundary starts a drag, which moves the shared edge of two adjacent segments
 * and writes the whole array to the "energy" preferences. A press elsewhere selects the segment
 * under the finger, outlines it and, if a listener is set, fills its hint text. The view changes
 * the segment objects it receives in place. In flatMode it shows one full-width block priced by
 * touFlatPrice() instead.
 */
package com.melrotec.menglong.energy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class TouBarView extends View {
        final MainActivity activity;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG), tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Colours repeat by index, so a seventh segment reuses the first colour.
         */
        private final int[] cols = {0xFF3DDC97, 0xFF4CC9F0, 0xFFFFB86B, 0xFFFF7A7A, 0xFFB39CFF, 0xFF7ED6A5};
        /**
         * Index of the segment whose start boundary is being dragged, or -1 when there is no drag.
         * It is never 0, because handles start at index 1.
         */
        private int dragIdx = -1;
        private int selIdx = -1;
        boolean flatMode = false;
        /**
         * Must be a SegmentViewHolder, because onTouchEvent casts it to that type when a
         * segment is tapped.
         */
        private SegmentSelectListener selectListener;

        TouBarView(MainActivity activity, Context ctx) {
            super(ctx);
            this.activity = activity;
            tp.setTypeface(Typeface.DEFAULT_BOLD);
            tp.setTextSize(activity.dp(12));
        }

        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            JSONArray segs = activity.touSegments();
            // The bottom strip is kept free for the hour labels, which are drawn at barH + 15.
            float barH = getHeight() - activity.dp(22);
            if (flatMode) {
                p.setColor(0xFF3DDC97); c.drawRect(0, 0, getWidth(), barH, p);
                tp.setColor(0xEE06111F); tp.setTextSize(activity.dp(22));
                c.drawText(String.format(Locale.CHINA, "¥%.2f", activity.touFlatPrice()), activity.dp(14), barH * .30f, tp);
                tp.setTextSize(activity.dp(12)); c.drawText("00:00–24:00 · 全天同价", activity.dp(14), barH - activity.dp(12), tp);
                tp.setColor(0xFF7E8A9D); tp.setTextSize(activity.dp(10));
                for (int h : new int[]{0, 6, 12, 18, 24}) {
                    float x2 = getWidth() * h / 24f;
                    String tx = String.format(Locale.CHINA, "%02d:00", h);
                    // The 24:00 label is shifted left by its own width so it ends at the right
                    // edge and is not cut off.
                    if (h == 24) x2 -= tp.measureText(tx);
                    c.drawText(tx, x2, barH + activity.dp(15), tp);
                }
                return;
            }
            // one block per segment, width proportional to its minutes of the day
            for (int i = 0; i < segs.length(); i++) {
                JSONObject seg = segs.optJSONObject(i); if (seg == null) continue;
                // For example, with width 1080 and s = 360, x1 = 360/1440 × 1080 = 270.
                float x1 = seg.optInt("s") / 1440f * getWidth(), x2 = seg.optInt("e") / 1440f * getWidth();
                p.setColor(cols[i % cols.length]); c.drawRect(x1, 0, x2, barH, p);
                // Labels are drawn only on blocks wide enough for them: the price above 48, the
                // time range above 72.
                if (x2 - x1 > activity.dp(48)) {
                    tp.setColor(0xEE06111F); tp.setTextSize(activity.dp(15));
                    c.drawText(String.format(Locale.CHINA, "¥%.2f", seg.optDouble("p")), x1 + activity.dp(8), barH * .40f, tp);
                }
                if (x2 - x1 > activity.dp(72)) {
                    tp.setColor(0xCC06111F); tp.setTextSize(activity.dp(9));
                    // Minutes are split into hours and minutes, so 450 prints as 07:30.
                    c.drawText(String.format(Locale.CHINA, "%02d:%02d–%02d:%02d", seg.optInt("s") / 60, seg.optInt("s") % 60, seg.optInt("e") / 60, seg.optInt("e") % 60), x1 + activity.dp(8), barH - activity.dp(8), tp);
                }
                // The outline is inset by 1 so the 2-wide stroke stays inside the block. The style
                // is reset to FILL afterwards because the next block is filled with the same
                // paint.
                if (i == selIdx) {
                    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(activity.dp(2)); p.setColor(0xFFFFFFFF);
                    c.drawRect(x1 + activity.dp(1), activity.dp(1), x2 - activity.dp(1), barH - activity.dp(1), p); p.setStyle(Paint.Style.FILL);
                }
            }
            // draggable handles on the boundaries between segments
            p.setColor(0xFFFFFFFF);
            // Each segment from index 1 gets a handle at its start minute. The colour is reset to
            // white at the end of each pass because the inner dot leaves the paint grey.
            for (int i = 1; i < segs.length(); i++) { JSONObject seg = segs.optJSONObject(i); if (seg == null) continue; float x = seg.optInt("s") / 1440f * getWidth(); p.setStrokeWidth(activity.dp(2)); c.drawLine(x, 0, x, barH, p); p.setStyle(Paint.Style.FILL); float cy = barH / 2f; c.drawCircle(x, cy, activity.dp(6), p); p.setColor(0xFF9AA8BA); c.drawCircle(x, cy, activity.dp(3), p); p.setColor(0xFFFFFFFF); }
            tp.setColor(0xFF7E8A9D); tp.setTextSize(activity.dp(9));
            for (int h : new int[]{0, 6, 12, 18, 24}) { float x = getWidth() * h / 24f; String tx = String.format(Locale.CHINA, "%02d:00", h); if (h == 24) x -= tp.measureText(tx); c.drawText(tx, x, barH + activity.dp(15), tp); }
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            JSONArray segs = activity.touSegments();
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                // Only a handle within 36 of the touch counts, and the closest one wins.
                float tx = e.getX(); int bestIdx = -1; float best = activity.dp(36);
                for (int i = 1; i < segs.length(); i++) { JSONObject seg = segs.optJSONObject(i); if (seg == null) continue; float bx = seg.optInt("s") / 1440f * getWidth(); float d0 = Math.abs(bx - tx); if (d0 < best) { best = d0; bestIdx = i; } }
                // The parent is stopped from intercepting, so a scrolling container cannot take
                // over the horizontal drag. Returning true keeps the MOVE and UP events coming to
                // this view.
                dragIdx = bestIdx; if (bestIdx >= 0) { getParent().requestDisallowInterceptTouchEvent(true); return true; }
                // Math.max(1, width) avoids dividing by zero before layout. Ranges are half-open,
                // so a tap exactly on a boundary selects the later segment, and minute 1440
                // matches no segment, which returns false.
                int minute = Math.round((e.getX() / Math.max(1, getWidth())) * 1440f);
                for (int i = 0; i < segs.length(); i++) {
                    JSONObject seg = segs.optJSONObject(i); if (seg == null) continue;
                    if (minute >= seg.optInt("s") && minute < seg.optInt("e")) {
                        selIdx = i; invalidate();
                        if (selectListener != null) {
                            SegmentViewHolder handler = (SegmentViewHolder) selectListener;
                            handler.selection[0] = i;
                            int start = seg.optInt("s"), end = seg.optInt("e");
                            handler.label.setText(String.format(Locale.CHINA, "已选 %s–%s · %.0f 分钟 · ¥%.2f/度 · 点击编辑", handler.activity.minuteText(start), handler.activity.minuteText(end), (double)(end - start), seg.optDouble("p")));
                        }
                        return true;
                    }
                }
                return false;
            }
            // MOVE and UP are handled only when DOWN started a drag.
            if (dragIdx < 0) return false;
            if (e.getAction() == MotionEvent.ACTION_MOVE || e.getAction() == MotionEvent.ACTION_UP) {
                // snap to 5 minutes, keep both neighbouring segments at least 30 minutes long
                int min0 = Math.round(((e.getX() / getWidth()) * 1440f) / 5f) * 5;
                JSONObject a = segs.optJSONObject(dragIdx - 1), b = segs.optJSONObject(dragIdx);
                // The boundary may move only between a.s + 30 and b.e - 30. For example, with a.s
                // = 360 and b.e = 720 it stays within 390..690. Positions outside that range are
                // ignored, so the boundary stays at its last valid spot. Every accepted move is
                // saved at once.
                if (a != null && b != null) { int lo = a.optInt("s") + 30, hi = b.optInt("e") - 30; if (min0 >= lo && min0 <= hi) { try { a.put("e", min0); b.put("s", min0); activity.getSharedPreferences("energy", MainActivity.MODE_PRIVATE).edit().putString("tou_segments_json", segs.toString()).apply(); invalidate(); } catch (Throwable t) {} } }
                // On UP the parent may intercept touches again and the drag ends.
                if (e.getAction() == MotionEvent.ACTION_UP) { getParent().requestDisallowInterceptTouchEvent(false); dragIdx = -1; } return true;
            }
            return false;
        }

        void setOnSegmentSelectListener(SegmentSelectListener listener) {
            selectListener = listener;
        }
    }
