/*
 * Finishes on the UI handler the work a background job started. Modes 0 and 1 report an update
 * check for a CloudTaskRunnable target, and any other mode shows a loaded QR bitmap for a QrLoader
 * target. target and payload are cast to the types each mode expects, so the poster must pair
 * mode, target and payload correctly.
 */
package com.melrotec.menglong.energy;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/** 后台任务结果回到主线程处理：更新检查结果、二维码图片 */
final class ResultDispatcher implements Runnable {
    final Runnable target;
    final Object payload;
    public final int mode;

    public ResultDispatcher(Runnable target, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                JSONObject d = (JSONObject) payload;
                int remote = d.optInt("versionCode", 0);
                String rVer = d.optString("versionName", "");
                CloudTaskRunnable client = (CloudTaskRunnable) target;
                int current = client.activity.versionCode;
                MainActivity activity = client.activity;
                // The update dialog appears only when the remote versionCode is strictly greater;
                // a missing code reads as 0 and never triggers it.
                if (remote > current) {
                    activity.showUpdateDialog(rVer, remote, d.optString("url"), d.optString("notes"));
                } else if (!activity.versionName.contains("test")) {
                    Toast.makeText(activity, "已是最新版本 v" + activity.versionName, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 1: {
                ((CloudTaskRunnable) target).activity.postStatus("检查更新失败：" + ((Exception) payload).getMessage());
                return;
            }
            default: {
                // 对话框已关闭则丢弃结果
                QrLoader holder = (QrLoader) target;
                if (!holder.dialog.isShowing()) return;
                Bitmap bm = (Bitmap) payload;
                TextView hint = holder.hintView;
                // A null bitmap means loading failed; the hint then stays visible with an error
                // text.
                if (bm != null) {
                    holder.qrView.setImageBitmap(bm);
                    hint.setVisibility(View.GONE);
                } else {
                    hint.setText("二维码加载失败，请稍后重试");
                }
                return;
            }
        }
    }
}
