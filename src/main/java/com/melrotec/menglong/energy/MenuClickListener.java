/*
 * Routes a click to one MainActivity action chosen by the actionId fixed at construction, so one
 * listener class serves many buttons. Several ids run the same action: ids 0 to 2 all dismiss the
 * input overlay, and ids 10, 12 and 14 all refresh the fuel price. Any id not listed falls to the
 * default of opening main page 3. Ids 18, 19 and 24 also change the energy preferences themselves
 * before redrawing the pricing page.
 */
package com.melrotec.menglong.energy;

import android.content.Context;
import android.view.View;

/*
Click listener that runs a MainActivity action chosen by the action id.
*/
final class MenuClickListener implements View.OnClickListener {

    /**
     * Fixed per instance and used only to pick the switch branch, so it must match the action the
     * button is meant to trigger.
     */
    public final int actionId;

    final MainActivity activity;

    public MenuClickListener(MainActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int i = actionId;
        MainActivity mainactivity = activity;
        switch (i) {
            case 0:
                mainactivity.dismissInputOverlay();
                return;
            case 1:
                mainactivity.dismissInputOverlay();
                return;
            case 2:
                mainactivity.dismissInputOverlay();
                return;
            case 3:
                mainactivity.showOverviewPage();
                return;
            case 4:
                mainactivity.dismissNoticeOverlay();
                mainactivity.finish();
                return;
            case 5:
                mainactivity.dismissNoticeOverlay();
                mainactivity.checkUpdate();
                return;
            case 6:
                mainactivity.editFuelPrices();
                return;
            case 7:
                mainactivity.showFuelGradePicker();
                return;
            case 8:
                mainactivity.editTank();
                return;
            case 9:
                mainactivity.editFuelCalibration();
                return;
            case 10:
                mainactivity.refreshFuelPrice();
                return;
            case 11:
                mainactivity.pickProvince();
                return;
            case 12:
                mainactivity.refreshFuelPrice();
                return;
            case 13:
                mainactivity.applySystemCalibration();
                return;
            case 14:
                mainactivity.refreshFuelPrice();
                return;
            case 15:
                mainactivity.editFuelPrices();
                return;
            case 16:
                mainactivity.showOverviewPage();
                return;
            case 17:
                mainactivity.showOverviewPage();
                return;
            case 18:
                // apply updates the in-memory preferences at once and writes to disk later, so
                // updateSummaryPrice right after already sees the new tou_mode.
                mainactivity.getSharedPreferences("energy", Context.MODE_PRIVATE).edit().putString("tou_mode", "flat").apply();
                mainactivity.updateSummaryPrice();
                mainactivity.showPricingPageNative();
                return;
            case 19:
                // Same steps as the flat case but stores tou; both then rebuild the pricing page
                // so the choice shows.
                mainactivity.getSharedPreferences("energy", Context.MODE_PRIVATE).edit().putString("tou_mode", "tou").apply();
                mainactivity.updateSummaryPrice();
                mainactivity.showPricingPageNative();
                return;
            case 20:
                mainactivity.editFlatPrice();
                return;
            case 21:
                mainactivity.editBattery();
                return;
            case 22:
                mainactivity.editChargeFactor();
                return;
            case 23:
                mainactivity.showSegmentDialog(-1);
                return;
            case 24:
                // Removing the key, rather than writing an empty value, leaves tou_segments_json
                // absent before the pricing page is redrawn.
                mainactivity.getSharedPreferences("energy", Context.MODE_PRIVATE).edit().remove("tou_segments_json").apply();
                mainactivity.showPricingPageNative();
                return;
            case 25:
                mainactivity.editBattery();
                return;
            case 26:
                mainactivity.editChargeFactor();
                return;
            case 27:
                mainactivity.showOverviewPage();
                return;
            case 28:
                mainactivity.showOverviewPage();
                return;
            default:
                // Any id outside 0 to 28, negative ones included, lands here, so a wrong id opens
                // main page 3 instead of throwing.
                mainactivity.openMainPage(3);
                return;
        }
    }
}
