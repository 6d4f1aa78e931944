/*
 * Groups the activity, a segment's int range and its label view into one object that implements
 * Tagged.
 */
package com.melrotec.menglong.energy;

import android.widget.TextView;

final class SegmentViewHolder implements Tagged {
    final MainActivity activity;
    final int[] range;
    final TextView label;

    SegmentViewHolder(MainActivity activity, int[] range, TextView label) {
        this.activity = activity; this.range = range; this.label = label;
    }
}
