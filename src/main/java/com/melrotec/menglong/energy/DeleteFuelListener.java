/*
 * Confirm button of the fuel delete dialog: deletes the local fuel row, removes its view from the
 * list and queues DeferredTask 7 on the executor, which deletes the cloud copy fuel-<id>-<ts>.
 */
package com.melrotec.menglong.energy;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

final class DeleteFuelListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final long fuelId;
    /** The fuel row's timestamp, the last part of its cloud uuid. */
    final long refId;
    final View row;

    DeleteFuelListener(MainActivity activity, long fuelId, long refId, View row) {
        this.activity = activity;
        this.fuelId = fuelId;
        this.refId = refId;
        this.row = row;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.db.getWritableDatabase().delete("fuels", "id=?", new String[] { String.valueOf(fuelId) });
        if (row != null && row.getParent() != null) ((ViewGroup) row.getParent()).removeView(row);
        activity.executor.execute(new DeferredTask(this, 7));
    }
}
