/*
 * Dialog button listener whose action is chosen by kind: 0 opens page 3 through a
 * CloudTaskRunnable's activity, 1 finishes the activity, and any other kind asks to confirm
 * deleting the trip held by a TripLongClickListener.
 */
package com.melrotec.menglong.energy;

import android.content.DialogInterface;

final class DialogButtonClickListener implements DialogInterface.OnClickListener {
    public final int kind;  final Object target;
    public DialogButtonClickListener(Object target, int kind) { this.kind = kind; this.target = target; }
    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {

            case 0:
                ((CloudTaskRunnable) target).activity.openMainPage(3);
                return;
            case 1:
                ((MainActivity) target).finish();
                return;
            // The target's runtime type must match the kind, or the cast throws a
            // ClassCastException.
            default: {
                TripLongClickListener listener = (TripLongClickListener) target;
                listener.owner.activity.confirmDeleteTrip(listener.tripId);
            }
        }
    }
}
