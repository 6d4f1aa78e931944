/*
 * Orders JSON objects in one of two ways set by kind: kind 0 sorts newest first by the parsed
 * startAt value, and any other kind sorts ascending by the integer field "s".
 */
package com.melrotec.menglong.energy;

import java.util.Comparator;

import org.json.JSONObject;

final class SegmentComparator implements Comparator {
    public final int kind;
    final MainActivity activity;
    public SegmentComparator(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public final int compare(Object lhs, Object rhs) {
        switch (kind) {

            case 0:
                return compareObjects((JSONObject) lhs, (JSONObject) rhs);
            default:
                return compareObjects((JSONObject) lhs, (JSONObject) rhs);
        }
    }
    public final int compareObjects(JSONObject x, JSONObject y) {
        switch (kind) {
            case 0:
                // Newest first by start time
                return Long.compare(activity.parseIso(y.optString("startAt")), activity.parseIso(x.optString("startAt")));
            default:
                return Integer.compare(x.optInt("s"), y.optInt("s"));
        }
    }
}
