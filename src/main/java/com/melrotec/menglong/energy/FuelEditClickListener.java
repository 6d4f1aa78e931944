/*
 * Wraps one fuel row's id, liters, cost, grade and label so that a tap on the row opens the
 * activity's edit card, which is reached through the owner, already filled with those values.
 */
package com.melrotec.menglong.energy;

import android.view.View;
import android.widget.TextView;

final class FuelEditClickListener implements View.OnClickListener {
    final PollTask owner;
    final long rowId;
    final double liters;
    final double cost;
    final String grade;
    final TextView label;

    FuelEditClickListener(PollTask owner, long rowId, double liters, double cost, String grade, TextView label) {
        this.owner = owner;
        this.rowId = rowId;
        this.liters = liters;
        this.cost = cost;
        this.grade = grade;
        this.label = label;
    }

    @Override
    public final void onClick(View v) {
        // The values are the ones captured when the listener was built, so the card shows them
        // even if the row has been edited since.
        owner.activity.showFuelEditCard(rowId, liters, cost, grade, label);
    }
}
