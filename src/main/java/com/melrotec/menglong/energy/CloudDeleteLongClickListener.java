/*
 * Long-press handler that asks the activity to confirm deleting a cloud event by uuid, passing a
 * record-type label chosen by kind: 0 for charging, 1 for refuelling, and any other kind for
 * trips.
 */
package com.melrotec.menglong.energy;

import android.view.View;

final class CloudDeleteLongClickListener implements View.OnLongClickListener {
    public final int kind;  final MainActivity activity;  final String uuid;
    public CloudDeleteLongClickListener(MainActivity activity, String uuid, int kind) { this.kind = kind; this.activity = activity; this.uuid = uuid; }
    @Override public final boolean onLongClick(View v) {
        switch (kind) {

            case 0:
                // Returning true consumes the long press, so no normal click follows it.
                activity.confirmDeleteCloud(uuid, "充电记录"); return true;
            case 1:
                activity.confirmDeleteCloud(uuid, "加油记录"); return true;
            default:
                activity.confirmDeleteCloud(uuid, "行程记录"); return true;
        }
    }
}
