/*
 * Shows NumberPicker values zero-padded to two digits, so 5 appears as 05.
 */
package com.melrotec.menglong.energy;

import android.widget.NumberPicker;

import java.util.Locale;

final class TwoDigitFormatter implements NumberPicker.Formatter {
    @Override
    public final String format(int value) {
        return String.format(Locale.CHINA, "%02d", value);
    }
}
