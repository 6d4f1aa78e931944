/*
 * Long press on one trip row: asks whether to delete the trip, and the positive button hands the
 * trip id to the activity through DialogButtonClickListener kind 2.
 */
package com.melrotec.menglong.energy;

import android.app.AlertDialog;
import android.view.View;

final class TripLongClickListener implements View.OnLongClickListener {
    final PollTask owner;
    final long tripId;

    TripLongClickListener(PollTask owner, long tripId) {
        this.owner = owner;
        this.tripId = tripId;
    }

    @Override
    public final boolean onLongClick(View v) {
        new AlertDialog.Builder(owner.activity)
            .setTitle("删除行程")
            .setMessage("删除这条行程记录及其云端备份？")
            .setPositiveButton("删除", new DialogButtonClickListener(this, 2))
            .setNegativeButton("取消", null)
            .show();
        return true;
    }
}
