/*
 * Checks pairing, the licence block, batched sync, token rejection, queued deletes, the cloud
 * record list with restore, and a vehicle type changed on the server. Every test first dismisses
 * the guide card, and most pair with ABC123, whose events the server files under demo-driver.
 * syncPass starts a sync and polls the syncing flag, so assertions run after the pass has ended.
 */
package com.melrotec.menglong.energy;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CloudTest extends AppTestBase {
    @Before
    public void closeGuide() {
        tap("知道了");
    }

    private void pair(String code) {
        if (a.currentPageId != 3) tap("设置");
        tap("云同步");
        edit("配对码");
        enter(code);
        // a is read again after the wait because a valid code brings up a new activity instance,
        // which the first test checks with a != before.
        settle(3500);
        a = controller.get();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        settle(1500);
    }

    private long closedTrip(long start, double km) {
        // The trip ends ten minutes later with 100 + km as its end value, so the first trip of the
        // batch below reports distanceKm 10.0.
        long id = a.db.startTrip(start, 100, 0, 5, 14);
        a.db.endTrip(id, start + 600000, 100 + km);
        return id;
    }

    private void syncPass() {
        a.requestSync();
        // Up to 100 polls of 100 ms, so a pass that never ends still returns after about ten
        // seconds.
        for (int i = 0; i < 100 && a.syncing.get(); i++) settle(100);
        settle(200);
    }

    @Test
    public void knownCodeBindsAndRestartsUnknownCodeKeepsNothing() {
        pair("nope00");
        assertTrue(a.status.getText().toString().contains("配对码无效"));
        // An unknown code stores no token.
        assertEquals("", a.prefs.getString("device_token", ""));
        MainActivity before = a;
        pair("fuel77");
        assertTrue(a != before);
        assertTrue(a.prefs.getString("device_token", "").length() > 0);
        assertEquals("fuel-driver", a.accountName);
        assertTrue(a.fuelVehicle);
    }

    @Test
    public void licenceIsRefusedAndTheBlockedDialogOnlyExits() {
        pair("ABC123");
        assertTrue(a.licenseBlocked);
        AlertDialog d = dialog();
        assertTrue(d.isShowing());
        assertEquals("退出", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(d.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        // Back does not close the blocked dialog; only its single exit button does, and that
        // finishes the activity.
        d.onBackPressed();
        assertTrue(d.isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void syncUploadsTwentyAPassAndMarksThemSynced() {
        pair("ABC123");
        for (int i = 0; i < 25; i++) closedTrip(1765000000000L + i * 3600000L, 10 + i);
        long fuel = a.db.insertFuel(1765000000000L, 30, 240, 60, 1000, "92");
        syncPass();
        // 25 trips and one fuel row: the first pass sends 20 trips plus the fuel row, leaving 5
        // trips, and the second pass brings the total to 26.
        assertEquals(21, server.eventsOf("demo-driver").size());
        assertEquals(5, a.db.getUnsyncedTripIds().length);
        assertEquals(0, a.db.getUnsyncedFuelIds().length);
        syncPass();
        assertEquals(26, server.eventsOf("demo-driver").size());
        Map<String, Object> e = server.eventsOf("demo-driver").get(0);
        assertEquals("trip", e.get("type"));
        assertEquals(10.0, e.get("distanceKm"));
        // Fuel events are keyed as fuel-<id>-<timestamp>.
        assertTrue(server.eventsOf("demo-driver").stream().anyMatch(x -> ("fuel-" + fuel + "-1765000000000").equals(x.get("uuid"))));
    }

    @Test
    public void aRejectedTokenStopsEachKindAtItsFirstFailureAndAsksToPairAgain() {
        pair("ABC123");
        for (int i = 0; i < 3; i++) closedTrip(1765000000000L + i * 3600000L, 10);
        for (int i = 0; i < 3; i++) a.db.insertFuel(1765000000000L + i, 30, 240, 60, 1000, "92");
        a.cloudToken = "expired";
        int before = server.eventPosts;
        syncPass();
        // Two posts: one trip and one fuel attempt, since each kind stops at its first refusal and
        // all three trips stay unsynced.
        assertEquals(2, server.eventPosts - before);
        assertEquals(3, a.db.getUnsyncedTripIds().length);
        assertEquals("配对失效", shadowOf(dialog()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, a.currentPageId);
    }

    @Test
    public void failedDeleteIsQueuedAndSentOnTheNextPass() {
        pair("ABC123");
        long id = closedTrip(1765000000000L, 12);
        syncPass();
        assertEquals(1, server.eventsOf("demo-driver").size());
        String token = a.cloudToken;
        a.cloudToken = "refused";
        a.confirmDeleteTrip(id);
        settle(1500);
        // The refused delete is queued under trip-<id> and sent on the next pass with the good
        // token, which empties the queue to [].
        assertTrue(a.prefs.getString("pending_deletes", "").contains("trip-" + id));
        a.cloudToken = token;
        syncPass();
        assertEquals(0, server.eventsOf("demo-driver").size());
        assertEquals("[]", a.prefs.getString("pending_deletes", ""));
    }

    @Test
    public void cloudTabListsNewestFirstDeletesAndRestores() {
        pair("ABC123");
        closedTrip(1765000000000L, 12);
        closedTrip(1765100000000L, 34);
        long charge = a.db.startCharge(1765200000000L, 20, 0);
        a.db.endCharge(charge, 1765203600000L);
        syncPass();
        tap("设置");
        tap("云同步");
        settle(1500);
        assertTrue(shows("云端记录 3 条"));
        java.util.List<android.widget.TextView> rows = new java.util.ArrayList<>();
        stubs.HostDriver.collect(a.settingsRoot, android.widget.TextView.class, rows);
        String all = rows.stream().map(t -> t.getText().toString()).reduce("", (x, y) -> x + "|" + y);
        // Rows are newest first: the charge, then the 34 km trip, then the 12 km trip.
        assertTrue(all.indexOf("充电") < all.indexOf("34.0 km") && all.indexOf("34.0 km") < all.indexOf("12.0 km"));
        longPress("12.0 km");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, server.eventsOf("demo-driver").size());
        assertFalse(shows("12.0 km"));
        // Only local trips are cleared; restore then imports both remaining cloud events, giving
        // one trip and one charge.
        a.db.getWritableDatabase().delete("trips", null, null);
        tap("从云端恢复");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.status.getText().toString().contains("导入 2 / 2 条"));
        assertEquals(1, a.db.countRows("trips"));
        assertEquals(1, a.db.countRows("charges"));
        // With the server stopped, the restore reports the failure text that RestoreResultRunnable
        // builds.
        server.stop();
        tap("从云端恢复");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.status.getText().toString().contains("云端恢复失败：网络无返回"));
    }

    @Test
    public void vehicleTypeChangedInTheCloudReachesTheApp() {
        pair("ABC123");
        assertFalse(a.fuelVehicle);
        server.setVehicleType("demo-driver", "fuel");
        // The test restarts and waits before expecting the fuel type and its 剩余油量 label.
        restart();
        settle(1000);
        assertTrue(a.fuelVehicle);
        assertTrue(shows("剩余油量"));
    }
}
