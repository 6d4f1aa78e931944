/*
 * Handles cancel on the update notice: a persistent notice ignores it; otherwise, unless the
 * shared flag is already set, it closes the overlay and records the cancel count.
 */
package com.melrotec.menglong.energy;

import android.view.View;

final class NoticeCancelListener implements View.OnClickListener {
    final MainActivity activity;
    final boolean persistent;
    final int cancelCount;
    /**
     * One-element array held by reference, so a value set elsewhere after construction is seen at
     * click time.
     */
    final boolean[] shownFlag;

    NoticeCancelListener(MainActivity activity, boolean persistent,
                                boolean[] shownFlag, int cancelCount) {
        this.activity = activity;
        this.persistent = persistent;
        this.shownFlag = shownFlag;
        this.cancelCount = cancelCount;
    }

    @Override
    public final void onClick(View v) {
        if (persistent) { /* 常驻时不响应取消 */ }
        else if (!shownFlag[0]) {
            activity.dismissNoticeOverlay();
            activity.countUpdateCancel(cancelCount);
        }
    }
}
