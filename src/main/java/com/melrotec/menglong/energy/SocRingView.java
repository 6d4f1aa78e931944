/*
 * Draws a circular percentage gauge. setValue clamps the value to 0–100, stores the fuel flag and
 * asks for a redraw. onDraw sizes everything from the smaller side of the view, strokes a full
 * background ring, then strokes an arc of pct × 3.6 degrees with the rounded percentage centred
 * inside. The fuel flag only changes the arc colour.
 */
package com.melrotec.menglong.energy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.util.Locale;

final class SocRingView extends View {
        final MainActivity activity;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG), tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float pct = 0f;
        private boolean fuel = false;

        SocRingView(MainActivity activity, Context ctx) {
            super(ctx);
            this.activity = activity;
            tp.setColor(MainActivity.TEXT);
            tp.setTextAlign(Paint.Align.CENTER);
            tp.setTypeface(Typeface.DEFAULT_BOLD);
            tp.setTextSize(activity.dp(15));
        }

        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            // Stroke width and inset are both 10% of the side, so the stroke, which is centred on
            // the rect edge, stays inside the view. For example, side 200 gives a stroke of 20, a
            // rect of 20..180 and an outer edge at 10.
            float s = Math.min(getWidth(), getHeight()), sw = s * .10f, pad = sw;
            RectF r = new RectF(pad, pad, s - pad, s - pad);
            // faint full track, then the filled share clockwise from 12 o'clock
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(sw);
            p.setColor(0x22FFFFFF); c.drawArc(r, -90, 360, false, p);
            p.setColor(fuel ? 0xFFFFB86B : 0xFF3DDC97); c.drawArc(r, -90, pct * 3.6f, false, p);
            // Ascent is negative, so subtracting half of descent+ascent moves the baseline until
            // the glyph box sits centred on s/2.
            tp.setTextSize(s * 0.25f); float cy = s / 2f - (tp.descent() + tp.ascent()) / 2f;
            c.drawText(String.format(Locale.CHINA, "%.0f%%", pct), s / 2f, cy, tp);
        }

        void setValue(float percent, boolean isFuel) {
            // Out-of-range input is clamped, so 130 draws a full ring and -5 draws none.
            // invalidate() makes the new value appear on the next onDraw.
            pct = Math.max(0, Math.min(100, percent)); fuel = isFuel; invalidate();
        }
    }
