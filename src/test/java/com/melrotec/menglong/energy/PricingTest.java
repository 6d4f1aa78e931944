/*
 * Drives the electricity price page through its UI and checks the time-of-use schedule, the
 * flat-price mode and how a trip's electricity price is chosen. Each test starts on the page
 * opened by openPricing and acts through taps, entries and direct touch events on the bar. It then
 * reads the activity's state through a. Segments are compared as JSON text: s and e hold minutes
 * of the day and p holds the price.
 */
package com.melrotec.menglong.energy;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.HostDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PricingTest extends AppTestBase {
    @Before
    public void openPricing() {
        tap("知道了");
        tap("电价");
    }

    /**
     * Walks the visible views of the activity window for the time-of-use bar and returns the first
     * one; an empty list throws here.
     */
    private TouBarView bar() {
        List<TouBarView> bars = new ArrayList<>();
        HostDriver.collect(a.getWindow().getDecorView(), TouBarView.class, bars);
        return bars.get(0);
    }

    private void touch(View v, int action, int minute) {
        // Maps a minute of the day onto the bar's width, so minute 720 lands at the middle of the
        // bar; y is a fixed 10.
        v.onTouchEvent(MotionEvent.obtain(0, 0, action, minute / 1440f * v.getWidth(), 10, 0));
    }

    private String segments() {
        // JSON writes whole minutes as doubles such as 540.0, and stripping ".0" lets expected
        // strings use 540.
        return a.touSegments().toString().replace(".0", "");
    }

    /** Sets the open segment dialog's pickers and price, then presses save. */
    private void saveSegment(int sh, int sm, int eh, int em, String price) {
        Dialog d = ShadowDialog.getLatestDialog();
        List<NumberPicker> p = new ArrayList<>();
        HostDriver.collect(d.getWindow().getDecorView(), NumberPicker.class, p);
        // Minute pickers step in fives, so a minute is given as its index: 25 becomes 5.
        int[] values = { sh, sm / 5, eh, em / 5 };
        for (int i = 0; i < 4; i++) p.get(i).setValue(values[i]);
        // Six backspaces clear the price field before the new digits are keyed one at a time.
        for (int i = 0; i < 6; i++) tap("⌫");
        for (char c : price.toCharArray()) tap(String.valueOf(c));
        tap("保存");
    }

    @Test
    public void modeSwitchIsKeptAndTheSummaryFollows() {
        tap("全天同价");
        assertEquals("flat", a.touMode());
        assertTrue(bar().flatMode);
        tap("修改单价");
        enter("0");
        assertEquals("单价不正确", ShadowToast.getTextOfLatestToast());
        // 5.2 is turned away without changing the price, which keeps its 0.6.
        enter("5.2");
        assertEquals(0.6, a.touFlatPrice(), 1e-6);
        enter("0.55");
        assertEquals(0.55, a.touFlatPrice(), 1e-6);
        assertTrue(shows("全天电价 ¥0.55/度"));
        // After a restart the overview shows the stored flat price and mode.
        restart();
        assertTrue(shows("当前电价 ¥0.55/度（全天同价）"));
        tap("电价");
        tap("分时电价");
        assertFalse(bar().flatMode);
        assertEquals("tou", a.prefs.getString("tou_mode", ""));
    }

    @Test
    public void tapSelectsASegmentAndDragMovesABoundaryWithinLimits() {
        TouBarView bar = bar();
        // Minute 720 lies in the default 480–1080 segment, so that segment becomes the selection.
        touch(bar, MotionEvent.ACTION_DOWN, 720);
        assertTrue(shows("已选 08:00–18:00 · 600 分钟 · ¥0.60/度 · 点击编辑"));
        tap("编辑所选时段");
        assertTrue(shows("编辑时段"));
        ShadowDialog.getLatestDialog().dismiss();
        // The drag presses on the 480 boundary, moves to 542, then to minute 20, and releases at
        // 1070. The expected result puts the boundary at 540, so the later positions leave it
        // where the first move put it.
        touch(bar, MotionEvent.ACTION_DOWN, 480);
        touch(bar, MotionEvent.ACTION_MOVE, 542);
        touch(bar, MotionEvent.ACTION_MOVE, 20);
        touch(bar, MotionEvent.ACTION_UP, 1070);
        assertEquals("[{\"s\":0,\"e\":540,\"p\":0.3},{\"s\":540,\"e\":1080,\"p\":0.6},{\"s\":1080,\"e\":1320,\"p\":0.9},{\"s\":1320,\"e\":1440,\"p\":0.6}]", segments());
    }

    @Test
    public void segmentDialogValidatesSavesSortedRemovesAndResets() {
        tap("添加时段");
        saveSegment(9, 0, 8, 0, "1");
        assertEquals("结束时间要晚于开始时间", ShadowToast.getTextOfLatestToast());
        // 9:00 to 9:25 spans only 25 minutes.
        saveSegment(9, 0, 9, 25, "1");
        assertEquals("每个时段至少 30 分钟", ShadowToast.getTextOfLatestToast());
        saveSegment(9, 0, 10, 0, "5.5");
        assertEquals("单价不正确", ShadowToast.getTextOfLatestToast());
        // A refused save keeps the dialog open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        saveSegment(6, 0, 7, 0, "0.25");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        JSONArray segs = a.touSegments();
        assertEquals(5, segs.length());
        // Segments stay sorted by start, so the new 360-minute segment sits at index 1, after the
        // one starting at 0.
        assertEquals(360, segs.optJSONObject(1).optInt("s"));
        // Tapping a row opens it for editing, and saving replaces that segment instead of adding
        // one.
        tap("06:00–07:00   ¥0.25/度");
        saveSegment(6, 0, 7, 30, "0.2");
        assertTrue(shows("06:00–07:30   ¥0.2/度"));
        for (int i = 0; i < 4; i++) {
            // "¥0." matches rows by containment, so each pass deletes whichever row is found; four
            // passes take five segments down to one.
            tap("¥0.");
            tap("删除");
        }
        assertEquals(1, a.touSegments().length());
        tap("¥0.");
        tap("删除");
        assertEquals("至少保留一个时段", ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().dismiss();
        tap("恢复默认");
        assertEquals(4, a.touSegments().length());
    }

    @Test
    public void batteryAndFactorOpenFromThisPage() {
        tap("电池容量 18.3 kWh");
        enter("40");
        assertTrue(shows("电池容量 40 kWh"));
        tap("充电系数 1.1");
        enter("1.2");
        assertEquals(1.2, a.chargeFactor, 1e-9);
    }

    @Test
    public void tripPriceIsTheLastPricedChargeElseTheTimeOfDayPrice() {
        // Without any priced charge, 07:00 and 19:00 take the default schedule's 0.3 and 0.9.
        Calendar day = Calendar.getInstance();
        day.set(2026, 11, 1, 7, 0, 0);
        long seven = day.getTimeInMillis(), nineteen = seven + 12 * 3600000L;
        assertEquals(0.3, a.tripElectricPrice(seven), 1e-9);
        assertEquals(0.9, a.tripElectricPrice(nineteen), 1e-9);
        // This charge runs from 07:00 to 08:00 at 0.45. Only the 19:00 trip takes that price; the
        // 07:00 trip still uses the schedule.
        long id = a.db.startCharge(seven, 20, 0);
        a.db.endCharge(id, seven + 3600000L);
        a.db.updateChargePrice(id, 0.45);
        assertEquals(0.3, a.tripElectricPrice(seven), 1e-9);
        assertEquals(0.45, a.tripElectricPrice(nineteen), 1e-9);
        tap("全天同价");
        // In flat mode any time gets the flat price, 0.6 by default.
        assertEquals(0.6, a.tripElectricPrice(seven), 1e-6);
    }
}
