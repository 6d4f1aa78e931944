/*
 * Click listener whose action is chosen by kind: kind 0 opens the segment editor for the index in
 * payload[0] only when that index is not negative, and any other kind shows a contact QR code for
 * the string payload.
 */
package com.melrotec.menglong.energy;

import android.view.View;

import java.io.Serializable;

final class ItemClickListener implements View.OnClickListener {
    public final int kind;  final MainActivity activity;  final Serializable payload;
    public ItemClickListener(MainActivity activity, Serializable payload, int kind) { this.kind = kind; this.activity = activity; this.payload = payload; }
    @Override public final void onClick(View v) {
        switch (kind) {

            case 0:
                // For kind 0 the payload must be an int array, or the cast throws.
                int[] data = (int[]) payload;
                if (data[0] >= 0) activity.editSegment(data[0]); return;
            default:
                activity.showContactQr((String) payload);
        }
    }
}
