/*
 * Builds bare views for MainActivity: a LinearLayout with the given orientation and a TextView
 * holding the given text, with no layout parameters or styling applied.
 */
package com.melrotec.menglong.energy;

import android.widget.LinearLayout;
import android.widget.TextView;

/*
Helpers that create simple views for MainActivity.
*/
public abstract class ViewFactory {

    public static LinearLayout createLinearLayout(MainActivity mainactivity, int i) {
        LinearLayout linearlayout = new LinearLayout(mainactivity);
        linearlayout.setOrientation(i);
        return linearlayout;
    }

    public static TextView createTextView(MainActivity mainactivity, String s) {
        TextView textview = new TextView(mainactivity);
        textview.setText(s);
        return textview;
    }

}
