/*
 * Sets the activity's status text to a string fixed at construction, whenever the runnable is run.
 */
package com.melrotec.menglong.energy;

final class StatusTextUpdater implements Runnable {
    final MainActivity activity;
    private final String text;

    StatusTextUpdater(MainActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        activity.status.setText(text);
    }
}
