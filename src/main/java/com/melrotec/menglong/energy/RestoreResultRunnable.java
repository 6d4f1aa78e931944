/*
 * Reports a cloud restore on the UI thread: a non-empty info is the reason it failed, otherwise
 * imported of count events were written. The record lists are redrawn either way.
 */
package com.melrotec.menglong.energy;

import android.widget.Toast;

final class RestoreResultRunnable implements Runnable {
    final CloudTaskRunnable task;
    final String info;
    final int count;
    final int imported;

    RestoreResultRunnable(CloudTaskRunnable task, String info, int count, int imported) {
        this.task = task;
        this.info = info;
        this.count = count;
        this.imported = imported;
    }

    @Override
    public final void run() {
        MainActivity activity = task.activity;
        String text = info.length() > 0 ? "云端恢复失败：" + info
            : "云端恢复完成：导入 " + imported + " / " + count + " 条";
        activity.status.setText(text);
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        activity.handler.post(new PollTask(activity, 3, 0));
    }
}
