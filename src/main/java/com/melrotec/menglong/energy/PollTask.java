/*
 * Posted to the UI handler after records change. Kind 3 rebuilds the record lists of main page 3
 * when that page shows: the records tab gets its counts, trips, charges and fuels (each row with
 * its tap and long-press listeners), and the cloud tab is redrawn. Other kinds, or another page,
 * do nothing.
 */
package com.melrotec.menglong.energy;

import android.database.Cursor;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Redraws only on the UI thread it is posted to, and reads the activity's page, settings and view
 * fields on each run, so a stale post does nothing once the user leaves page 3.
 */
final class PollTask implements Runnable {
    final MainActivity activity;
    /**
     * Only the value 3 makes run do any work; every other kind returns at once.
     */
    public final int kind;
    final int arg;

    PollTask(MainActivity activity, int kind, int arg) {
        this.activity = activity;
        this.kind = kind;
        this.arg = arg;
    }

    /**
     * Builds a new formatter on each call, so no formatter state is shared, and uses the device's
     * default time zone.
     */
    static String when(long ms) {
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(ms));
    }

    static String fuelText(long ts, double liters, double cost, String grade) {
        // fuelText(ts, 40, 300, "95") gives the time, then "95#", "40.00 升" and "¥300.00",
        // separated by three spaces.
        return String.format(Locale.CHINA, "%s   %s#   %.2f 升   ¥%.2f", when(ts), grade, liters, cost);
    }

    @Override
    public final void run() {
        MainActivity a = activity;
        if (kind != 3 || a.settingsRoot == null || a.currentPageId != 3) return;
        LinearLayout box = a.recordsBox;
        // The records box can be absent while the settings tab is 2; that tab is then shown again
        // through showSettingsTab(2) instead of being filled here.
        if (box == null) {
            if (a.settingsTab == 2) a.showSettingsTab(2);
            return;
        }
        // Old rows are removed first, so each post rebuilds the lists rather than appending
        // duplicates.
        box.removeAllViews();
        a.label(box, String.format(Locale.CHINA, "共 %d 条行程 · %d 次充电 · %d 次加油",
            a.db.countRows("trips"), a.db.countRows("charges"), a.db.countRows("fuels")), 14, MainActivity.SUB);

        a.label(box, "最近行程（长按删除）", 17, MainActivity.TEXT);
        // Only finished trips (end_ts set) are listed, newest start first, at most 20.
        Cursor c = a.db.getReadableDatabase().rawQuery(
            "SELECT id, start_ts, end_ts, distance, avg_fuel, avg_ev FROM trips WHERE end_ts IS NOT NULL"
                + " ORDER BY start_ts DESC LIMIT 20", null);
        try {
            while (c.moveToNext()) {
                long start = c.getLong(1), end = c.getLong(2);
                // The averages are per 100 km: 50 km at avg_ev 15 gives 7.5 kWh, and at avg_fuel 4
                // gives 2 litres.
                double km = c.getDouble(3), kwh = km * c.getDouble(5) / 100.0, liters = km * c.getDouble(4) / 100.0;
                // Electricity is priced by the trip's start time and fuel at the single oil price:
                // 7.5 kWh at 0.5 plus 2 litres at 8 gives 19.75.
                double cost = kwh * a.tripElectricPrice(start) + liters * a.oilPrice;
                TextView row = a.label(box, String.format(Locale.CHINA, "%s   %.1f km   %.1f kWh   %.2f 升   ¥%.2f   %s",
                    when(start), km, kwh, liters, cost, a.duration(start, end)), 15, MainActivity.TEXT);
                // The trip id from column 0 is captured per row for the long-press delete.
                row.setOnLongClickListener(new TripLongClickListener(this, c.getLong(0)));
            }
        } finally { c.close(); }

        a.label(box, "最近充电（点击填写电价）", 17, MainActivity.TEXT);
        c = a.db.getRecentCharges(20);
        try {
            while (c.moveToNext()) {
                // A null end time becomes 0, which later marks the charge as still in progress.
                long id = c.getLong(0), start = c.getLong(1), end = c.isNull(2) ? 0 : c.getLong(2);
                double socStart = c.getDouble(3), socEnd = c.getDouble(4), price = c.getDouble(5);
                double kwh = a.chargeKwh(socStart, socEnd);
                LinearLayout row = ViewFactory.createLinearLayout(a, LinearLayout.HORIZONTAL);
                box.addView(row);
                a.label(row, when(start) + "   ", 15, MainActivity.SUB);
                // A positive price adds the cost (kWh × price) and the unit price; otherwise the
                // row shows a missing-price note if the charge ended, or an in-progress note if
                // end is 0.
                String summary = price > 0
                    ? String.format(Locale.CHINA, "%.0f%% → %.0f%%   %.1f kWh   ¥%.2f（¥%.2f/度）   %s",
                        socStart, socEnd, kwh, kwh * price, price, a.duration(start, end))
                    : String.format(Locale.CHINA, "%.0f%% → %.0f%%   %.1f kWh   %s   %s",
                        socStart, socEnd, kwh, end > 0 ? "未填电价" : "充电中", a.duration(start, end));
                TextView label = a.label(row, summary, 15, MainActivity.TEXT);
                ChargePriceInputHandler input = new ChargePriceInputHandler(a, id, label, socEnd, socStart, start, end);
                // The dialog is prefilled with the trimmed current price, or left empty when no
                // positive price is stored.
                row.setOnClickListener(v -> a.showInput("本次充电电价", new String[] { "电价（元/度，0–5）" },
                    new String[] { price > 0 ? a.trimPrice(price) : "" }, input));
            }
        } finally { c.close(); }

        a.label(box, "最近加油（点击编辑，长按删除）", 17, MainActivity.TEXT);
        c = a.db.getRecentFuels(20);
        try {
            while (c.moveToNext()) {
                long id = c.getLong(0), ts = c.getLong(1);
                double liters = c.getDouble(2), cost = c.getDouble(3);
                // The grade comes from column 5; column 4 is not read here.
                String grade = c.getString(5);
                LinearLayout row = ViewFactory.createLinearLayout(a, LinearLayout.HORIZONTAL);
                box.addView(row);
                TextView label = a.label(row, fuelText(ts, liters, cost, grade), 15, MainActivity.TEXT);
                row.setOnClickListener(new FuelEditClickListener(this, id, liters, cost, grade, label));
                // The delete listener gets the row view itself, along with the record's values.
                row.setOnLongClickListener(new FuelDeleteLongClickListener(this, id, ts, liters, cost, row));
            }
        } finally { c.close(); }
    }
}
