/*
 * Save button of the fuel edit card: writes litres, cost and grade to the fuel row, updates the
 * row's label, replaces the cloud copy (UploadTask kind 5) and redraws the lists later through
 * DeferredTask 9. Text that is not a positive litre count or a cost of 0 or more keeps the card
 * open.
 */
package com.melrotec.menglong.energy;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

final class SaveFuelRecordListener implements View.OnClickListener {
    final MainActivity activity;
    final long fuelId;
    final long ts;
    final EditText litersField;
    final EditText costField;
    final EditText gradeField;
    final TextView label;
    final Dialog dialog;

    SaveFuelRecordListener(MainActivity activity, long fuelId, long ts, EditText litersField, EditText costField,
                           EditText gradeField, TextView label, Dialog dialog) {
        this.activity = activity;
        this.fuelId = fuelId;
        this.ts = ts;
        this.litersField = litersField;
        this.costField = costField;
        this.gradeField = gradeField;
        this.label = label;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        double liters, cost;
        try {
            liters = Double.parseDouble(litersField.getText().toString().trim());
            cost = Double.parseDouble(costField.getText().toString().trim());
        } catch (Throwable t) { liters = -1; cost = -1; }
        if (liters <= 0 || cost < 0) {
            Toast.makeText(activity, "升数或金额不正确", Toast.LENGTH_SHORT).show();
            return;
        }
        String grade = gradeField.getText().toString().trim();
        if (grade.length() == 0) grade = null;
        activity.db.updateFuel(fuelId, liters, cost, grade);
        if (label != null) label.setText(PollTask.fuelText(ts, liters, cost, grade != null ? grade : ""));
        activity.executor.execute(new UploadTask(activity, fuelId, 5));
        new DeferredTask(this, 9).run();
        dialog.dismiss();
    }
}
