/*
 * Covers start-up, back-key navigation and the activity's text helpers. The welcome guide appears
 * only on the first start. Back closes, in order, an input overlay, then the settings page, and
 * only then sends the task to the background. The helpers parse and format ISO times, local dates
 * and times, durations, minute-of-day text and trimmed prices.
 */
package com.melrotec.menglong.energy;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {
    @Test
    public void startShowsOverviewAndTheGuideOnlyOnFirstStart() {
        assertEquals(0, a.currentPageId);
        assertEquals("1.0.0", a.versionName);
        assertTrue(shows("欢迎使用能耗记录"));
        tap("知道了");
        assertNull(a.noticeOverlay);
        restart();
        // Dismissing the guide is remembered across the restart.
        assertFalse(shows("欢迎使用能耗记录"));
        assertTrue(shows("总里程"));
    }

    @Test
    public void pagesOpenAndBackClosesOverlayThenPageThenApp() {
        tap("知道了");
        tap("油价");
        assertEquals(1, a.currentPageId);
        a.onBackPressed();
        assertEquals(0, a.currentPageId);
        tap("电价");
        assertEquals(2, a.currentPageId);
        tap("返回");
        assertEquals(0, a.currentPageId);
        tap("设置");
        tap("关于");
        assertEquals(3, a.settingsTab);
        assertTrue(shows("能耗记录 v1.0.0"));
        tap("车辆与价格");
        tap("电池容量");
        tap("修改");
        assertNotNull(a.inputOverlay);
        a.onBackPressed();
        assertNull(a.inputOverlay);
        assertEquals(3, a.currentPageId);
        a.onBackPressed();
        assertNull(a.settingsRoot);
        // With settings closed the app is still in front; only the next back moves it.
        assertFalse(shadowOf(a).isTaskMovedToBack());
        a.onBackPressed();
        settle(100);
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void formattersReadAndWriteTheirFormats() throws Exception {
        // iso output parses back to the same instant, and text with a +08:00 offset gives that
        // value too.
        assertEquals(1765879200000L, a.parseIso(a.iso(1765879200000.0)));
        assertEquals(1765879200000L, a.parseIso("2025-12-16T18:00:00+08:00"));
        // Text in another date format yields 0.
        assertEquals(0, a.parseIso("16.12.2025"));
        // A single-digit hour parses: 9:00 lies 90 minutes after 07:30.
        assertEquals(a.parseDateTime("2025-12-16", "07:30") + 90 * 60000, a.parseDateTime("2025-12-16", "9:00"));
        // 65 minutes prints hours plus two-digit minutes and under an hour prints minutes only. An
        // end of 0, before the start, prints 进行中.
        assertEquals("1小时05分", a.duration(0, 65 * 60000));
        assertEquals("35分钟", a.duration(0, 35 * 60000));
        assertEquals("进行中", a.duration(1000, 0));
        // 450 = 7 × 60 + 30.
        assertEquals("07:30", a.minuteText(450));
        assertEquals("0.5", a.trimPrice(0.5));
        assertEquals("0.625", a.trimPrice(0.625));
        assertEquals("0", a.trimPrice(0));
        assertTrue(NetworkApi.fetchText("https://cloud-static.example/fuel-prices.json").contains("北京"));
    }
}
