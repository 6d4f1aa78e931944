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

    public static LinearLayout createLinearLayout(MainActivity activity, int orientation) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(orientation);
        return layout;
    }

    public static TextView createTextView(MainActivity activity, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        return view;
    }

}
