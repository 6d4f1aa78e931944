/*
 * Removes the segment at index by copying every other entry into a new array, saves that array
 * through the activity and then closes the dialog. The last remaining segment can never be
 * removed.
 */
package com.melrotec.menglong.energy;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import org.json.JSONArray;

final class RemoveSegmentClickListener implements View.OnClickListener {
    final MainActivity activity;
    final JSONArray segments;
    final int index;
    final Dialog dialog;

    RemoveSegmentClickListener(MainActivity activity, JSONArray segments, int index, Dialog dialog) {
        this.activity = activity; this.segments = segments; this.index = index; this.dialog = dialog;
    }

    @Override public final void onClick(View v) {
        if (segments.length() <= 1) { Toast.makeText(activity, "至少保留一个时段", Toast.LENGTH_SHORT).show(); return; }
        JSONArray next = new JSONArray();
        // The source array itself is left unchanged, and an index outside its range removes
        // nothing.
        for (int i = 0; i < segments.length(); i++) if (i != index) next.put(segments.optJSONObject(i));
        activity.saveSegments(next);
        dialog.dismiss();
    }
}
