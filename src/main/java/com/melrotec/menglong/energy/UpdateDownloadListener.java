/*
 * Handles the download button on the update notice: marks the shared flag, closes the notice and
 * starts downloading the APK. A forced update also sets downloadingUpdate and shows the download
 * overlay.
 */
package com.melrotec.menglong.energy;

import android.view.View;

import static android.content.Context.MODE_PRIVATE;

final class UpdateDownloadListener implements View.OnClickListener {
    final MainActivity activity;
    final String url;
    final boolean forced;
    final int apkVersion;
    final boolean[] handled;

    UpdateDownloadListener(MainActivity activity, boolean[] handled, boolean forced,
                                  String url, int apkVersion) {
        this.activity = activity;
        this.forced = forced;
        this.url = url;
        this.apkVersion = apkVersion;
        this.handled = handled;
    }

    @Override
    public final void onClick(View v) {
        // Set first, so a cancel listener holding the same array ignores later clicks.
        handled[0] = true;
        // Accepting an optional update resets the stored cancel counter to 0.
        if (!forced) activity.getSharedPreferences("energy", MODE_PRIVATE)
            .edit().putInt("update_cancel_count", 0).apply();
        activity.dismissNoticeOverlay();
        activity.downloadApk(url, apkVersion);
        if (forced) { activity.downloadingUpdate = true; activity.showDownloadingOverlay(); }
    }
}
