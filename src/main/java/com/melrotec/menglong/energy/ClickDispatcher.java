/*
 * One click listener class serves several buttons: mode picks the action and index is its
 * argument, used as a cancel count, a segment to edit or a settings tab.
 */
package com.melrotec.menglong.energy;

import android.view.View;

/** 按 mode 分发的点击监听 */
final class ClickDispatcher implements View.OnClickListener {
    final MainActivity activity;
    final int index;
    public final int mode;

    public ClickDispatcher(MainActivity activity, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                activity.dismissNoticeOverlay();
                activity.countUpdateCancel(index);
                return;
            }
            // Modes 1 and 2 both open the segment editor for index.
            case 1: {
                activity.editSegment(index);
                return;
            }
            case 2: {
                activity.editSegment(index);
                return;
            }
            // Every mode other than 0, 1 and 2 switches the settings tab.
            default: {
                activity.showSettingsTab(index);
                return;
            }
        }
    }
}
