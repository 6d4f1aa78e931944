/*
 * Runs cloud jobs by kind with one string argument. Kind 0 delegates deletion to the activity, and
 * kind 1 deletes the event on the server. Kind 2 deletes it, drops it from the shared in-memory
 * event list, zeroes cloudEventsAt and posts a PollTask. Any other kind fetches live 92 and 95
 * petrol prices for a province.
 */
package com.melrotec.menglong.energy;

import java.net.URLEncoder;

import org.json.JSONObject;

final class CloudTask implements Runnable {
    public final int kind;  final MainActivity activity;  final String uuid;
    public CloudTask(MainActivity activity, String uuid, int kind) { this.kind = kind; this.activity = activity; this.uuid = uuid; }
    @Override public final void run() {
        switch (kind) {

            case 0:
                activity.deleteCloudEvent(uuid); return;
            case 1:
                // Unlike in kind 2, exceptions here are not caught and reach whoever runs the
                // task.
                NetworkApi.deleteEvent(activity.cloudToken, uuid); return;
            case 2:
                // A failed server delete is ignored, and the local copy is removed anyway.
                try { NetworkApi.deleteEvent(activity.cloudToken, uuid); } catch (Throwable ignored) { }
                // The list is locked while it is walked backwards, so removing an entry never
                // shifts one not yet checked; every entry with a matching uuid is removed.
                synchronized (activity.cloudEvents) {
                    for (int i = activity.cloudEvents.size() - 1; i >= 0; i--) {
                        if (uuid.equals(activity.cloudEvents.get(i).optString("uuid"))) activity.cloudEvents.remove(i);
                    }
                }
                activity.cloudEventsAt = 0;
                activity.handler.post(new PollTask(activity, 3, 0));
                return;
            default: {
                // Here the string argument is a province name
                String province = uuid;
                try {
                    String json = NetworkApi.fetchText("https://api.qqsuu.cn/api/dm-oilprice?prov=" + URLEncoder.encode(province, "UTF-8"));
                    JSONObject data = new JSONObject(json).optJSONObject("data");
                    if (data == null) return;
                    double p92 = data.optDouble("p92", 0);
                    double p95 = data.optDouble("p95", 0);
                    // Nothing is stored without a positive 92 price, and a missing or zero 95
                    // price falls back to the 92 price.
                    if (p92 <= 0) return;
                    activity.liveProvince = province;
                    activity.livePrice = p92;
                    activity.livePrice95 = p95 > 0 ? p95 : p92;
                    // The four live fields are written only after every check has passed, so a
                    // failed fetch leaves the previous values in place.
                    activity.livePriceAt = System.currentTimeMillis();
                } catch (Throwable ignored) { }
            }
        }
    }
}
