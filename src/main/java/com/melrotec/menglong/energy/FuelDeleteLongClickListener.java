/*
 * Opens the activity's delete confirmation for one fuel row on a long press, passing along the
 * row's id, timestamp, liters, cost and the layout it sits in.
 */
package com.melrotec.menglong.energy;

import android.view.View;
import android.widget.LinearLayout;

final class FuelDeleteLongClickListener implements View.OnLongClickListener {
    final PollTask owner;
    final long rowId;
    final long ts;
    final double liters;
    final double cost;
    final LinearLayout layout;

    FuelDeleteLongClickListener(PollTask owner, long rowId, long ts, double liters, double cost, LinearLayout layout) {
        this.owner = owner;
        this.rowId = rowId;
        this.ts = ts;
        this.liters = liters;
        this.cost = cost;
        this.layout = layout;
    }

    @Override
    public final boolean onLongClick(View v) {
        owner.activity.confirmDeleteFuel(rowId, ts, liters, cost, layout);
        // Returning true consumes the long press, so Android does not also deliver a normal click
        // to the same view.
        return true;
    }
}
