/*
 * Builds a price string from on-screen keypad taps: backspace removes the last character, a dot is
 * added only once, and digits are appended. After each tap the string is shown, with "0" for an
 * empty string, and the hint is refreshed with the trimmed price.
 */
package com.melrotec.menglong.energy;

import android.view.View;
import android.widget.TextView;

final class KeypadClickListener implements View.OnClickListener {
    final MainActivity activity;
    final StringBuilder input;
    final TextView display;
    final TextView hint;

    KeypadClickListener(MainActivity activity, StringBuilder input, TextView display, TextView hint) {
        this.activity = activity; this.input = input; this.display = display; this.hint = hint;
    }

    @Override public final void onClick(View v) {
        String key = ((TextView) v).getText().toString();
        if ("⌫".equals(key)) {
            if (input.length() > 0) input.deleteCharAt(input.length() - 1);
        } else if (".".equals(key)) {
            if (input.indexOf(".") < 0) input.append('.');
        } else {
            int dot = input.indexOf(".");
            // Allow at most three digits after the decimal point
            if (dot < 0 || input.length() - dot <= 3) {
                // A lone leading zero is replaced, so tapping 5 after 0 gives "5", not "05".
                if (input.length() == 1 && input.charAt(0) == '0' && !".".equals(key)) input.setLength(0);
                input.append(key);
            }
        }
        String s = input.length() == 0 ? "0" : input.toString();
        display.setText(s);
        try { hint.setText("显示为 " + activity.trimPrice(Double.parseDouble(s)) + " 元/度"); } catch (Throwable ignored) { }
    }
}
