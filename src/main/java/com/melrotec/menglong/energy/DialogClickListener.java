/*
 * Runs one of five dialog actions on MainActivity, picked by actionId, with payload and extra cast
 * to the types that action expects. The pairs are: the fields of a key form and its callback, a
 * settings handler and the chosen label, the pair-code view and its toggle, a dialog and a
 * follow-up Runnable, or a province name and its dialog. Wrong types for an id throw
 * ClassCastException on click, so constructor arguments must match the id.
 */
package com.melrotec.menglong.energy;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/*
Click listener for dialog buttons; payload and extra hold the objects the chosen action works on.
*/
final class DialogClickListener implements View.OnClickListener {

    public final int actionId;

    final MainActivity activity;

    final Object payload;

    final Object extra;

    public DialogClickListener(MainActivity activity, Object payload, Object extra, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        switch (actionId) {
            case 0: {
                // Each field's text is trimmed and copied in field order, so blank fields arrive
                // as empty strings in the array given to the KeysCallback.
                EditText[] fields = (EditText[])payload;
                String[] values = new String[fields.length];
                int j = 0;
                while(j < fields.length)  {
                    values[j] = fields[j].getText().toString().trim();
                    j++;
                }
                ((KeysCallback)extra).onKeysChanged(values);
                return;
            }
            case 1: {
                activity.dismissInputOverlay();
                SettingsInputHandler handler = (SettingsInputHandler)payload;
                String label = (String)extra;
                MainActivity target = handler.activity;
                switch (handler.mode) {
                    case 0: {
                        // Only an exact match with this label makes the vehicle fuel-only; any
                        // other choice is stored as phev.
                        target.fuelVehicle = "\u7eaf\u71c3\u6cb9".equals(label);
                        target.getSharedPreferences("energy", Context.MODE_PRIVATE).edit()
                                .putString("vehicle_type", target.fuelVehicle ? "fuel" : "phev").apply();
                        // The upload runs on the executor, off the click thread, and only when a
                        // cloud token is set.
                        if (target.cloudToken != null && target.cloudToken.length() > 0)
                            target.executor.execute(new DeferredTask(handler, 0));
                        target.closeSettings();
                        target.buildUi();
                        break;
                    }
                    default: {
                        // The grade is the first two characters of the chosen label, so a shorter
                        // label throws StringIndexOutOfBoundsException.
                        target.fuelGrade = label.substring(0, 2);
                        target.getSharedPreferences("energy", Context.MODE_PRIVATE).edit().putString("fuel_grade", target.fuelGrade).apply();
                        target.refreshLivePrice(target.priceProvince);
                        target.dismissInputOverlay();
                        target.oilPrice = target.currentOilPrice();
                        target.updateSummaryPrice();
                        if (target.fuelGradeValue != null)
                            target.fuelGradeValue.setText(target.fuelGrade + "#");
                        if (target.fuelPriceValue != null)
                            target.fuelPriceValue.setText(target.fuelPriceLabel());
                        target.showFuelPage();
                        break;
                    }
                }
                return;
            }
            case 2:
                // Flipping the flag first makes both the masked code and the toggle icon reflect
                // the new state.
                activity.pairVisible = !activity.pairVisible;
                ((TextView)payload).setText(activity.maskPairCode());
                ((TextView)extra).setText(activity.pairVisible ? "\ud83d\ude48" : "\ud83d\udc41");
                return;
            case 3: {
                ((Dialog)payload).dismiss();
                Runnable runnable = (Runnable)extra;
                if(runnable != null)
                    runnable.run();
                return;
            }
            default: {
                String province = (String)payload;
                // The province is stored in the field and under manual_province before prices are
                // reloaded from both sources; the picker dialog in extra closes last.
                activity.manualProvince = province;
                activity.getSharedPreferences("energy", Context.MODE_PRIVATE).edit().putString("manual_province", province).apply();
                activity.loadFuelPrices();
                activity.loadCloudFuelPrices();
                activity.showFuelPage();
                ((Dialog)extra).dismiss();
                return;
            }
        }
    }
}
