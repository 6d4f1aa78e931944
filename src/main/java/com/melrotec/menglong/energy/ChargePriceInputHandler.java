/*
 * Saves a per-session electricity price for one charge record and redraws that record's summary
 * line from the SoC range captured at construction. After saving it refreshes the view, re-syncs
 * trips after the charge's end, and queues DeferredTask mode 2 on the executor.
 */
package com.melrotec.menglong.energy;

import android.widget.TextView;

import java.util.Locale;

/** 单次充电电价的输入回调：保存电价后刷新该条记录的摘要并重新同步 */
final class ChargePriceInputHandler implements KeysCallback {
    final MainActivity activity;
    final long chargeId;
    final TextView summaryView;
    final double socEnd;
    final double socStart;
    final long startMs;
    final long endMs;

    ChargePriceInputHandler(MainActivity activity, long chargeId, TextView summaryView, double socEnd,
                            double socStart, long startMs, long endMs) {
        this.activity = activity;
        this.chargeId = chargeId;
        this.summaryView = summaryView;
        this.socEnd = socEnd;
        this.socStart = socStart;
        this.startMs = startMs;
        this.endMs = endMs;
    }

    @Override
    public final void onKeysChanged(String[] values) {
        try {
            double price = Double.parseDouble(values[0]);
            // Exclusive range: 0 and 5 are ignored, and the overlay is still dismissed.
            if (price > 0 && price < 5) {
                activity.db.updateChargePrice(chargeId, price);
                if (summaryView != null) {
                    // Energy is the SoC gain scaled by battery size and charge factor: 20% → 80%
                    // on a 50 kWh pack with factor 1.1 gives 30 × 1.1 = 33 kWh, costing ¥19.80 at
                    // 0.6 per kWh; a drop in SoC gives 0.
                    double kwh = activity.chargeKwh(socStart, socEnd);
                    summaryView.setText(String.format(Locale.CHINA,
                        "%.0f%% → %.0f%%   %.1f kWh   ¥%.2f（¥%.2f/度）   %s",
                        socStart, socEnd, kwh, kwh * price, price, activity.duration(startMs, endMs)));
                }
                activity.handler.post(new PollTask(activity, 3, 0));
                activity.resyncTripsAfter(endMs);
                activity.executor.execute(new DeferredTask(this, 2));
            }
        } catch (Throwable ignored) {}
        activity.handler.post(new PollTask(activity, 3, 0));
        activity.dismissInputOverlay();
    }
}
