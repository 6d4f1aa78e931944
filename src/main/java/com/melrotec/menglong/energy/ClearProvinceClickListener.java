/*
 * Click listener for the province dialog: kinds 0 to 3 only dismiss it, while any other kind
 * clears the manually chosen province, starts GPS and shows the fuel page, and only then dismisses
 * the dialog.
 */
package com.melrotec.menglong.energy;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

final class ClearProvinceClickListener implements View.OnClickListener {
    public final int kind;  final MainActivity activity;  final Dialog dialog;
    public ClearProvinceClickListener(MainActivity activity, Dialog dialog, int kind) { this.kind = kind; this.activity = activity; this.dialog = dialog; }
    @Override public final void onClick(View v) {
        switch (kind) {

            case 0:
                dialog.dismiss(); return;
            case 1:
                dialog.dismiss(); return;
            case 2:
                dialog.dismiss(); return;
            case 3:
                dialog.dismiss(); return;
            default: {
                // Both the in-memory value and the stored "manual_province" key are cleared, so
                // the field and the preference agree.
                activity.manualProvince = "";
                activity.getSharedPreferences("energy", Context.MODE_PRIVATE).edit()
                        .remove("manual_province").apply();
                activity.startGps();
                // The fuel page is shown only after the manual province is gone, so it is built
                // without it.
                activity.showFuelPage();
                dialog.dismiss();
            }
        }
    }
}
