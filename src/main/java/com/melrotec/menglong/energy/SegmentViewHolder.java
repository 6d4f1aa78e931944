/*
 * The segment select listener of TouBarView: the activity, the selection (a one-element array
 * holding the index of the selected segment, which the edit button reads) and the hint label.
 */
package com.melrotec.menglong.energy;

import android.widget.TextView;

final class SegmentViewHolder implements SegmentSelectListener {
    final MainActivity activity;
    final int[] selection;
    final TextView label;

    SegmentViewHolder(MainActivity activity, int[] selection, TextView label) {
        this.activity = activity; this.selection = selection; this.label = label;
    }
}
