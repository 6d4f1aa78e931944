/*
 * Confirm button of "restore from cloud": hands over to DeferredTask 10, which starts the restore.
 */
package com.melrotec.menglong.energy;

import android.content.DialogInterface;

final class CloudRestoreAction implements DialogInterface.OnClickListener {
    final MainActivity activity;

    CloudRestoreAction(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.handler.post(new DeferredTask(this, 10));
    }
}
