/*
 * Saves one settings field from the text values an input overlay returns, with mode choosing the
 * field, its accepted range and its preference key in the "energy" store. Each case parses the
 * text, checks the range, and writes the MainActivity field and the preference together. It then
 * either refreshes the settings view or dismisses the overlay. Parse failures are swallowed, so
 * bad text leaves the old value in place. Modes 8 and 9 and the two backfill cases also touch the
 * cloud link, the pricing page or the database.
 */
package com.melrotec.menglong.energy;

import android.widget.Toast;

import java.util.Locale;

import static android.content.Context.MODE_PRIVATE;

/**
 * 设置页各输入框的保存回调，按 mode 区分要保存的字段
 */
final class SettingsInputHandler implements SettingsInput, KeysCallback {
    final MainActivity activity;
    public final int mode;

    public SettingsInputHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onKeysChanged(String[] values) {
        switch (mode) {
            case 8: {
                // Upper-casing with Locale.US makes the result independent of the device locale,
                // so the comparison with the stored code is stable; a code equal to the current
                // one after upper-casing changes nothing.
                String code = values[0].toUpperCase(java.util.Locale.US);
                if (!code.equals(activity.pairCode)) {
                    activity.pairCode = code;
                    // A new code invalidates the old token: it is nulled in memory and removed
                    // from preferences in the same edit, and registration runs only for a
                    // non-empty code, so clearing the field unpairs without re-registering.
                    activity.cloudToken = null;
                    activity.getSharedPreferences("energy", MODE_PRIVATE).edit()
                        .putString("pair_code", code).remove("device_token").apply();
                    if (code.length() > 0) activity.registerCloud(true);
                }
                activity.dismissInputOverlay();
                // The overlay is dismissed first, then DeferredTask mode 3 runs 150 ms later on
                // the UI handler.
                activity.handler.postDelayed(new DeferredTask(this, 3), 150);
                return;
            }
            case 2: {
                try {
                    double p92 = Double.parseDouble(values[0]);
                    double p95 = Double.parseDouble(values[1]);
                    // Both strings are parsed before either field changes, so one bad entry saves
                    // nothing; out-of-range values are stored as 0 instead of being rejected, e.g.
                    // 25 becomes 0 while 7.8 is kept.
                    activity.manualPrice92 = p92 > 0 && p92 < 20 ? p92 : 0;
                    activity.manualPrice95 = p95 > 0 && p95 < 20 ? p95 : 0;
                    // Prices are stored as floats, so a value read back from preferences has float
                    // precision rather than the exact double.
                    activity.getSharedPreferences("energy", MODE_PRIVATE).edit()
                        .putFloat("manual_price_92", (float) activity.manualPrice92)
                        .putFloat("manual_price_95", (float) activity.manualPrice95).apply();
                } catch (Throwable ignored) {}
                // Runs even when parsing failed, so the view shows the unchanged values.
                activity.refreshSettingsAfterSave();
                return;
            }
            case 3: {
                try {
                    double value = Double.parseDouble(values[0]);
                    // Any positive capacity is accepted; 0 or a negative number is dropped without
                    // notice.
                    if (value > 0) {
                        activity.tankLiters = value;
                        activity.getSharedPreferences("energy", MODE_PRIVATE)
                            .edit().putFloat("tank_liters", (float) value).apply();
                    }
                } catch (Throwable ignored) { }
                activity.refreshSettingsAfterSave();
                return;
            }
            case 4: {
                try {
                    double value = Double.parseDouble(values[0]);
                    // Bounds are exclusive: 5 and 100 are both rejected, 60 is saved.
                    if (value > 5 && value < 100) {
                        activity.batteryKwh = value;
                        activity.getSharedPreferences("energy", MODE_PRIVATE)
                            .edit().putFloat("battery_kwh", (float) value).apply();
                    }
                } catch (Throwable ignored) { }
                activity.refreshSettingsAfterSave();
                return;
            }
            case 5: {
                try {
                    double value = Double.parseDouble(values[0]);
                    // Inclusive range: 1.0 and 1.5 are accepted, 1.51 is dropped.
                    if (value >= 1.0 && value <= 1.5) {
                        activity.chargeFactor = value;
                        activity.getSharedPreferences("energy", MODE_PRIVATE)
                            .edit().putFloat("charge_factor", (float) value).apply();
                    }
                } catch (Throwable ignored) { }
                activity.refreshSettingsAfterSave();
                return;
            }
            case 6: {
                try {
                    double value = Double.parseDouble(values[0]);
                    // Exclusive range: 0.5 and 1.5 are rejected, 0.98 is saved.
                    if (value > 0.5 && value < 1.5) {
                        activity.fuelCalibration = value;
                        activity.getSharedPreferences("energy", MODE_PRIVATE)
                            .edit().putFloat("fuel_calibration", (float) value).apply();
                    }
                } catch (Throwable ignored) { }
                activity.refreshSettingsAfterSave();
                return;
            }
            case 7: {
                try {
                    double value = Double.parseDouble(values[0]);
                    // Exclusive range: 0 and 5 are ignored here, while mode 9 accepts 5.
                    if (value > 0 && value < 5) {
                        activity.electricPrice = value;
                        activity.getSharedPreferences("energy", MODE_PRIVATE)
                            .edit().putFloat("electric_price", (float) value).apply();
                    }
                } catch (Throwable ignored) { }
                activity.refreshSettingsAfterSave();
                return;
            }
            case 9: {
                try {
                    // Trims before parsing; a price above 0 up to 5 switches the time-of-use mode
                    // to flat, e.g. 5 is saved while 0 or 5.2 shows the error toast.
                    double p = Double.parseDouble(values[0].trim());
                    if (!(p <= 0) && !(p > 5)) {
                        activity.getSharedPreferences("energy", MODE_PRIVATE).edit()
                            .putString("tou_mode", "flat").putFloat("tou_flat_price", (float) p).apply();
                        activity.electricPrice = p;
                        activity.updateSummaryPrice();
                        // Unlike the other modes this neither dismisses the overlay nor calls
                        // refreshSettingsAfterSave; the pricing page is rebuilt instead, and a
                        // parse failure does nothing at all.
                        activity.showPricingPageNative(); // refresh
                    } else Toast.makeText(activity, "单价不正确", Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {}
                return;
            }
            // Mode values not listed in the other cases land here; values holds date, time, start
            // SoC and end SoC in that order.
            default: {
                // 补录充电
                try {
                    double from = Double.parseDouble(values[2]);
                    double to = Double.parseDouble(values[3]);
                    // Requires a non-negative start and a strictly higher end, e.g. 20 → 80 is
                    // recorded while 80 → 80 is skipped silently.
                    if (from >= 0 && to > from) {
                        double[] s = activity.db.getLatestSample();
                        // Takes the second element of the latest sample, or 0 when the database
                        // has none.
                        double odo = s != null ? s[1] : 0;
                        long start = activity.parseDateTime(values[0], values[1]);
                        // The record is built through the same start, update and end calls as a
                        // live session, then synced, and the view is refreshed through PollTask
                        // mode 3.
                        long id = activity.db.startCharge(start, from, odo);
                        activity.db.updateChargeEnd(id, to, odo);
                        activity.db.endCharge(id, start);
                        activity.syncCharge(id);
                        activity.handler.post(new PollTask(activity, 3, 0));
                        Toast.makeText(activity, "已补录充电", Toast.LENGTH_SHORT).show();
                    }
                } catch (Throwable ignored) {}
                // Dismissed whether or not a record was saved.
                activity.dismissInputOverlay();
                return;
            }
            // values holds date, time, litres and cost; both amounts must be positive.
            case 10: {
                // 补录加油
                try {
                    double liters = Double.parseDouble(values[2]);
                    double cost = Double.parseDouble(values[3]);
                    if (liters > 0 && cost > 0) {
                        double[] s = activity.db.getLatestSample();
                        double mileage = s != null ? s[1] : 0;
                        long time = activity.parseDateTime(values[0], values[1]);
                        // The fuel grade comes from the activity's current setting, not from the
                        // input.
                        long id = activity.db.insertFuel(time, liters, cost, 0, mileage, activity.fuelGrade);
                        activity.syncFuel(id);
                        activity.handler.post(new PollTask(activity, 3, 0));
                        Toast.makeText(activity, "已补录加油", Toast.LENGTH_SHORT).show();
                    }
                } catch (Throwable ignored) {}
                activity.dismissInputOverlay();
                return;
            }
        }
    }
}
