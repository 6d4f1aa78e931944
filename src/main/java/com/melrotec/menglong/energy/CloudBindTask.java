/*
 * Binds the device to cloud sync with a pairing code and the head unit's id (name), keeps the
 * returned token both in the activity and in the "energy" preferences, and checks it against /v1/me. It then hands UI
 * work to BindFollowUpTask through the activity's handler. A refresh is always posted, and a
 * restart is added only when requested.
 */
package com.melrotec.menglong.energy;

import android.content.Context;

import org.json.JSONObject;

final class CloudBindTask implements Runnable {
    final MainActivity activity;
    final String pair;
    final String name;
    final boolean restart;

    CloudBindTask(MainActivity activity, String pair, String name, boolean restart) {
        this.activity = activity; this.pair = pair; this.name = name; this.restart = restart;
    }
    @Override public final void run() {
        MainActivity self = activity;
        try {
            String token = NetworkApi.registerDevice(name, pair);
            // A null or empty token means the pairing code was rejected, so nothing is stored.
            if (token == null || token.length() <= 0) {
                self.postStatus("配对码无效，未绑定云同步"); return;
            }
            self.cloudToken = token;
            self.getSharedPreferences("energy", Context.MODE_PRIVATE).edit().putString("device_token", token).apply();
            JSONObject me = NetworkApi.fetchJson("/v1/me", token);
            boolean ok = me != null && me.optBoolean("ok");
            self.postStatus(ok ? "绑定成功，正在刷新数据" : "已连接，正在刷新");
            self.refreshLicense();
            // The refresh is posted whether or not /v1/me confirmed the token.
            self.handler.post(new BindFollowUpTask(this, 0));
            // Restart the app only after a confirmed bind
            if (restart && ok) {
                self.handler.postDelayed(new BindFollowUpTask(this, 1), 2500);
            }
        } catch (Throwable t) {
            // Any exception, including network failures, is reported with its message; a token
            // already saved above stays saved.
            self.postStatus("云同步绑定失败：" + t.getMessage());
        }
    }
}
