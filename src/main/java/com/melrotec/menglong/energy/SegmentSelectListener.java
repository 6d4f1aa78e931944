/*
 * Marker interface for the listener handed to TouBarView.setOnSegmentSelectListener; it has no
 * members.
 */
package com.melrotec.menglong.energy;

interface SegmentSelectListener {
}
