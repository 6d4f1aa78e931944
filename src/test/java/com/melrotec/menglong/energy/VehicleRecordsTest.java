/*
 * Sends vehicle broadcasts to the app and checks the samples, charges, trips and refuels it
 * derives and stores. It then checks the records tab, which lists, prices, edits, deletes and
 * backfills them. vehicle takes odo, soc, fuel, speed, charging, trip_odo, avg_fuel and avg_ev in
 * that order. Stored records are read back from a.db as arrays indexed by field.
 */
package com.melrotec.menglong.energy;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class VehicleRecordsTest extends AppTestBase {
    @Before
    public void closeGuide() {
        tap("知道了");
    }

    /**
     * Presses the latest alert dialog's positive button, then lets 1.5 s pass.
     */
    private void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1500);
    }

    private void openRecords() {
        tap("设置");
        tap("记录");
    }

    @Test
    public void readingsAreStoredAndShownOnTheRing() throws Exception {
        vehicle(1200.5, 63, 40, 0, 0, 0, 0);
        assertEquals(1, a.db.countRows("samples"));
        assertTrue(shows("总里程 1200.5 km"));
        // pct is private to SocRingView, so it is read by reflection.
        java.lang.reflect.Field pct = SocRingView.class.getDeclaredField("pct");
        pct.setAccessible(true);
        assertEquals(63f, pct.get(a.ring));
        a.fuelVehicle = true;
        a.showOverviewPage();
        // With fuelVehicle set and the overview redrawn, the ring shows the fuel reading instead
        // of SoC.
        assertEquals(40f, pct.get(a.ring));
    }

    @Test
    public void chargingGivesOneClosedChargeAndItsPriceIsAsked() {
        // Three readings with charging = 1 at SoC 20, 50 and 80 form one charge; the next reading
        // with charging = 0 closes it.
        for (double soc : new double[] { 20, 50, 80 }) vehicle(1000, soc, 40, 0, 1, 0, 0);
        assertTrue(shows("充电中 20% → 80%"));
        vehicle(1000, 80, 40, 0, 0, 0, 0);
        assertEquals(1, a.db.countRows("charges"));
        double[] c = a.db.getCharge(a.db.getUnsyncedChargeIds()[0]);
        assertEquals(20, c[2], 0);
        assertEquals(80, c[3], 0);
        openRecords();
        tap("12.1 kWh"); // 60% of 18.3 kWh x 1.1
        // 0 and 5 are refused, so the price at index 4 stays 0.
        enter("0");
        tap("12.1 kWh");
        enter("5");
        assertEquals(0, a.db.getCharge(a.db.getUnsyncedChargeIds()[0])[4], 0);
        tap("12.1 kWh");
        enter("0.6");
        // 60% × 18.3 × 1.1 = 12.078 kWh, and × 0.60 = 7.2468, shown as ¥7.25.
        assertTrue(shows("¥7.25（¥0.60/度）"));
        assertNull(a.inputOverlay);
    }

    @Test
    public void drivingGivesOneTripPricedByElectricityAndOil() {
        a.manualPrice92 = 8;
        a.updateSummaryPrice();
        // Readings with speed above 0 make one trip from 1200.5 to 1235.0 km, 34.5 km, storing
        // avg_fuel 5 and avg_ev 14.
        vehicle(1200.5, 60, 40, 30, 0, 5, 14);
        vehicle(1220.0, 58, 39, 60, 0, 5, 14);
        vehicle(1235.0, 57, 38, 40, 0, 5, 14);
        assertTrue(shows("行程中 34.5 km"));
        vehicle(1235.0, 57, 38, 0, 0, 5, 14);
        assertEquals(1, a.db.countRows("trips"));
        double[] t = a.db.getTrip(a.db.getUnsyncedTripIds()[0]);
        assertEquals(34.5, t[2], 1e-9);
        assertEquals(5, t[3], 0);
        assertEquals(14, t[4], 0);
        // 34.5 × 0.14 = 4.83 kWh at the price for t[0], and 34.5 × 0.05 = 1.725 l at the manual 92
        // price of 8; these show as 4.8 kWh and 1.73 升.
        double cost = 34.5 * 0.14 * a.tripElectricPrice((long) t[0]) + 34.5 * 0.05 * 8;
        openRecords();
        assertTrue(shows(String.format(java.util.Locale.CHINA, "34.5 km   4.8 kWh   1.73 升   ¥%.2f", cost)));
        longPress("34.5 km");
        confirmDialog();
        assertEquals(0, a.db.countRows("trips"));
        assertFalse(shows("34.5 km"));
    }

    @Test
    public void refuelOfFivePointsOrMoreIsRecordedThenEditedAndDeleted() {
        a.manualPrice92 = 8;
        a.updateSummaryPrice();
        vehicle(1000, 60, 20, 0, 0, 0, 0);
        // A rise of 4 points is not counted as a refuel.
        vehicle(1000, 60, 24, 0, 0, 0, 0);
        assertEquals(0, a.db.countRows("fuels"));
        // 46 points is: 23 l at 8 gives 184.
        vehicle(1000, 60, 70, 0, 0, 0, 0);
        assertEquals(1, a.db.countRows("fuels"));
        double[] f = a.db.getFuel(a.db.getUnsyncedFuelIds()[0]);
        assertEquals(23, f[1], 1e-9); // 46% of a 50 l tank
        assertEquals(184, f[2], 1e-9);
        openRecords();
        tap("23.00 升");
        // The edit form takes liters, amount and grade.
        fill("30", "240", "95");
        tap("保存");
        assertTrue(shows("95#   30.00 升   ¥240.00"));
        assertEquals(30, a.db.getFuel(a.db.getUnsyncedFuelIds()[0])[1], 0);
        longPress("30.00 升");
        confirmDialog();
        assertEquals(0, a.db.countRows("fuels"));
        assertFalse(shows("30.00 升"));
    }

    @Test
    public void backfillAddsValidRecordsOnlyAndAlwaysCloses() {
        openRecords();
        tap("补录充电");
        enter("2026-12-01", "07:30", "20", "80");
        assertEquals(1, a.db.countRows("charges"));
        assertEquals("已补录充电", ShadowToast.getTextOfLatestToast());
        tap("补录充电");
        // This charge gains no SoC, the next refuel is 0 liters and the one after has non-numeric
        // liters. All three are dropped, but the overlay still closes.
        enter("2026-12-01", "09:30", "80", "80");
        tap("补录加油");
        enter("2026-12-02", "08:00", "0", "100");
        tap("补录加油");
        enter("2026-12-02", "08:00", "abc", "100");
        assertNull(a.inputOverlay);
        assertEquals(1, a.db.countRows("charges"));
        assertEquals(0, a.db.countRows("fuels"));
        tap("补录加油");
        enter("2026-12-02", "08:00", "40", "320");
        assertEquals("已补录加油", ShadowToast.getTextOfLatestToast());
        assertTrue(shows("40.00 升   ¥320.00"));
    }

    @Test
    public void chargingEndsATripAndMovingWhileChargingStartsNone() {
        vehicle(500, 50, 40, 30, 0, 5, 14);
        // Charging starting ends the running trip.
        vehicle(510, 50, 40, 0, 1, 5, 14);
        assertEquals(1, a.db.getUnsyncedTripIds().length);
        // Moving at speed 5 while charging starts no trip. One charge row exists, yet
        // getUnsyncedChargeIds lists none while charging goes on.
        vehicle(510, 60, 40, 5, 1, 5, 14);
        assertEquals(1, a.db.countRows("trips"));
        assertEquals(1, a.db.countRows("charges"));
        assertEquals(0, a.db.getUnsyncedChargeIds().length);
    }
}
