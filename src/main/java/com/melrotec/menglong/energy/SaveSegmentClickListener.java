/*
 * Validates the time range and price entered in the segment dialog. When every check passes, it
 * replaces the segment at segmentIndex through the activity and closes the dialog. Otherwise it
 * shows a toast and leaves the dialog open for correction.
 */
package com.melrotec.menglong.energy;

import android.app.Dialog;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Toast;

final class SaveSegmentClickListener implements View.OnClickListener {
    final MainActivity activity;
    final NumberPicker startHourPicker;
    final NumberPicker startMinutePicker;
    final NumberPicker endHourPicker;
    final NumberPicker endMinutePicker;
    final StringBuilder priceInput;
    final int segmentIndex;
    final Dialog dialog;

    SaveSegmentClickListener(MainActivity activity, NumberPicker startHourPicker, NumberPicker startMinutePicker,
            NumberPicker endHourPicker, NumberPicker endMinutePicker, StringBuilder priceInput,
            int segmentIndex, Dialog dialog) {
        this.activity = activity;
        this.startHourPicker = startHourPicker;
        this.startMinutePicker = startMinutePicker;
        this.endHourPicker = endHourPicker;
        this.endMinutePicker = endMinutePicker;
        this.priceInput = priceInput;
        this.segmentIndex = segmentIndex;
        this.dialog = dialog;
    }

    @Override public final void onClick(View v) {
        // Minute pickers step in 5-minute units
        int start = startHourPicker.getValue() * 60 + startMinutePicker.getValue() * 5;
        int end = endHourPicker.getValue() * 60 + endMinutePicker.getValue() * 5;
        double price = -1;
        // An empty or unparsable price stays at -1, which the range check below rejects.
        try { price = Double.parseDouble(priceInput.toString()); } catch (Throwable ignored) { }
        // The checks run in order and only the first failure is shown: the end must come after the
        // start, the span must be at least 30 minutes, and the price must lie between 0 and 5
        // inclusive.
        if (end <= start) { Toast.makeText(activity, "结束时间要晚于开始时间", Toast.LENGTH_SHORT).show(); }
        else if (end - start < 30) { Toast.makeText(activity, "每个时段至少 30 分钟", Toast.LENGTH_SHORT).show(); }
        else if (price < 0 || price > 5) { Toast.makeText(activity, "单价不正确", Toast.LENGTH_SHORT).show(); }
        else {
            activity.replaceSegment(segmentIndex, start, end, price);
            dialog.dismiss();
        }
    }
}
