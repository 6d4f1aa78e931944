/*
 * Main-thread follow-up to a cloud bind that reads the activity from the CloudBindTask that posted
 * it; kind 0 refreshes data and any other kind restarts the activity.
 */
package com.melrotec.menglong.energy;

import android.widget.Toast;

final class BindFollowUpTask implements Runnable {
    public final int kind;  final CloudBindTask task;
    public BindFollowUpTask(CloudBindTask task, int kind) { this.kind = kind; this.task = task; }
    @Override public final void run() {
        MainActivity activity = task.activity;
        switch (kind) {

            case 0:
                activity.fetchAccountVehicleType();
                activity.fetchCloudEvents();
                // Page 3 is reopened only when it is the current page; any other page the user is
                // on is left alone.
                if (activity.currentPageId == 3) activity.openMainPage(3);
                return;
            default:
                Toast.makeText(activity, "绑定成功，正在重启应用", Toast.LENGTH_LONG).show();
                activity.recreate();
        }
    }
}
