/*
 * Runs one job chosen by mode on behalf of MainActivity. The jobs are update checks, account and
 * license refresh, pulling cloud events and fuel prices, uploading unsynced records, restoring
 * local history from the cloud, and a few plain UI actions. Network cases do not touch views; they
 * write results into activity fields and post a ResultDispatcher, DeferredTask, PollTask or
 * RestoreResultRunnable to activity.handler to continue. cloudEvents and the province price maps
 * are changed only inside synchronized blocks on the collection itself. Mode 8 always clears
 * activity.syncing when it ends.
 */
package com.melrotec.menglong.energy;

import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.content.Context.MODE_PRIVATE;

final class CloudTaskRunnable implements Runnable {
    final MainActivity activity;
    public final int mode;

    public CloudTaskRunnable(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 1: {
                // fetch version JSON over HTTP
                try {
                    // A versionName containing "test" selects the test update feed, and
                    // ResultDispatcher applies the same test to suppress its "up to date" toast.
                    boolean isTest = activity.versionName.contains("test");
                    String updateUrl = isTest
                        ? "https://updates.example/car-test-version.json"
                        : "https://cloud-api.example/api/v1/update?platform=car";
                    String body = NetworkApi.fetchText(updateUrl);
                    JSONObject d = new JSONObject(body);
                    // 若返回中带 latest 字段则取其内容
                    JSONObject latest = d.optJSONObject("latest");
                    // When the response wraps the data in a "latest" object, that object is used;
                    // otherwise the top level is read directly.
                    if (latest != null) d = latest;
                    // ResultDispatcher casts its target back to CloudTaskRunnable to reach the
                    // activity, so this instance must be passed; mode 0 carries the JSON, mode 1
                    // the exception.
                    activity.handler.post(new ResultDispatcher(this, d, 0));
                } catch (Exception e) {
                    activity.handler.post(new ResultDispatcher(this, e, 1));
                }
                return;
            }
            case 0: {
                activity.openMainPage(3);
                return;
            }
            case 2: {
                // 拉取账号信息与车型
                JSONObject resp = NetworkApi.fetchJson("/v1/me", activity.cloudToken);
                if (resp != null && resp.optBoolean("ok")) {
                    // Only the exact string "fuel" marks a fuel vehicle; a missing field defaults
                    // to "phev", and any other value such as "ev" is handled the same way.
                    String vt = resp.optString("vehicleType", "phev");
                    boolean isFuel = "fuel".equals(vt);
                    String accName = resp.optString("username", "");
                    // An empty username leaves the stored account name untouched.
                    if (accName.length() > 0) {
                        activity.accountName = accName;
                        activity.getSharedPreferences("energy", MODE_PRIVATE)
                            .edit().putString("account_name", accName).apply();
                    }
                    // DeferredTask mode 4 is posted only when the vehicle type actually changed,
                    // so repeated polls with the same answer cause no UI work.
                    if (isFuel != activity.fuelVehicle) {
                        activity.fuelVehicle = isFuel;
                        activity.getSharedPreferences("energy", MODE_PRIVATE)
                            .edit().putString("vehicle_type", isFuel ? "fuel" : "phev").apply();
                        activity.handler.post(new DeferredTask(this, 4));
                    }
                }
                return;
            }
            case 3: {
                JSONObject licResp = NetworkApi.fetchJson("/v1/license", activity.cloudToken);
                if (licResp != null && licResp.optBoolean("ok")) {
                    JSONObject lic = licResp.optJSONObject("license");
                    boolean active = lic != null && lic.optBoolean("active", false);
                    long expMs = lic != null ? activity.parseIso(lic.optString("expiresAt", "")) : 0;
                    long graceMs = lic != null ? activity.parseIso(lic.optString("graceUntil", "")) : 0;
                    long now = System.currentTimeMillis();
                    // Access is blocked unless the license is active or a grace period is flagged
                    // and still in the future; a graceActive flag with a past graceUntil still
                    // blocks.
                    boolean blocked = !(active || (lic != null && lic.optBoolean("graceActive", false) && graceMs > now));
                    // Days are rounded up: an expiry 36 hours away gives ceil(1.5) = 2, and one 12
                    // hours past gives ceil(-0.5) = 0; a non-positive timestamp gives 0 directly.
                    int daysLeft = expMs > 0 ? (int) Math.ceil((expMs - now) / 86400000.0) : 0;
                    int graceDays = graceMs > 0 ? (int) Math.ceil((graceMs - now) / 86400000.0) : 0;
                    activity.licenseActive = active;
                    activity.licenseDaysLeft = daysLeft;
                    activity.licenseGraceDays = graceDays;
                    activity.licenseBlocked = blocked;
                    // All four license fields are written before DeferredTask mode 5 is posted, so
                    // it reads a consistent set.
                    activity.handler.post(new DeferredTask(this, 5));
                }
                return;
            }
            case 4: {
                activity.showBlockedDialog();
                return;
            }
            case 5: {
                activity.checkUpdate();
                return;
            }
            case 6: {
                activity.showBlockedDialog();
                return;
            }
            case 7: {
                new AlertDialog.Builder(activity)
                    .setTitle("配对失效")
                    .setMessage("车机与账号的绑定已失效，数据无法上传。\n请在设置里重新填写配对码。")
                    .setPositiveButton("去设置", new DialogButtonClickListener(this, 0))
                    .setNegativeButton("稍后", null)
                    .show();
                return;
            }
            case 13: {
                // pull cloud events
                try {
                    JSONObject resp = NetworkApi.fetchJson("/v1/events?limit=200", activity.cloudToken);
                    if (resp != null && resp.optBoolean("ok")) {
                        JSONArray evts = resp.optJSONArray("events");
                        List<JSONObject> list = new ArrayList<>();
                        // Null entries are dropped while building a separate list, so the lock
                        // below is held only for the swap.
                        if (evts != null) for (int i = 0; i < evts.length(); i++) { JSONObject e = evts.optJSONObject(i); if (e != null) list.add(e); }
                        // Clear and refill happen under the lock readers use, so no reader sees
                        // the emptied list between the two calls; at most 200 events are
                        // requested.
                        synchronized (activity.cloudEvents) {
                            activity.cloudEvents.clear();
                            activity.cloudEvents.addAll(list);
                        }
                        activity.handler.post(new PollTask(activity, 3, 0));
                    }
                } catch (Throwable ignored) {}
                return;
            }
            case 8: {
                // 补传未同步的行程、充电、加油记录，某类遇到上传失败即停止该类
                try {
                    // Pending deletes are retried before uploads. Each category stops at its first
                    // failed upload, leaving the rest for a later pass, but the next category is
                    // still tried.
                    activity.retryPendingDeletes();
                    for (long id : activity.db.getUnsyncedTripIds()) if (!activity.uploadTrip(id)) break;
                    for (long id : activity.db.getUnsyncedChargeIds()) if (!activity.uploadCharge(id)) break;
                    for (long id : activity.db.getUnsyncedFuelIds()) if (!activity.uploadFuel(id)) break;
                } finally {
                    // Cleared even when an upload throws, so this pass never leaves the flag set.
                    activity.syncing.set(false);
                }
                return;
            }
            case 9: {
                activity.showFuelPage();
                return;
            }
            case 10: {
                activity.maybeShowOnboarding();
                return;
            }
            case 11: {
                activity.mainScroll.scrollTo(0, 0);
                return;
            }
            case 12: {
                activity.applyAllFonts();
                return;
            }
            case 16: {
                // 拉取各省 92/95 油价（不带 token）
                JSONObject price = NetworkApi.fetchJson("/v1/fuel-prices", null);
                if (price != null && price.optBoolean("ok")) {
                    JSONObject prices = price.optJSONObject("prices");
                    if (prices != null) {
                        Iterator<String> keys = prices.keys();
                        while (keys.hasNext()) {
                            String p = keys.next();
                            JSONObject o = prices.optJSONObject(p);
                            if (o == null) continue;
                            // Entries are merged: provinces absent from the response keep their
                            // old prices, and a zero or missing p92 or p95 leaves that grade's
                            // entry as it was.
                            double p92 = o.optDouble("p92", 0);
                            double p95 = o.optDouble("p95", 0);
                            // Each map is locked separately, so a reader may briefly see a new 92
                            // price next to an old 95 price.
                            if (p92 > 0) synchronized (activity.provincePrices) { activity.provincePrices.put(p, p92); }
                            if (p95 > 0) synchronized (activity.provincePrices95) { activity.provincePrices95.put(p, p95); }
                        }
                    }
                }
                return;
            }
            case 14: {
                // 从云端拉取事件，清除本地已同步数据后回填
                String info = "";
                int count = 0;
                int imported = 0;
                JSONArray evts;
                try {
                    // Up to 500 events are requested; a null or non-ok response throws, so the
                    // shared catch posts the failure with both counts at 0.
                    JSONObject resp = NetworkApi.fetchJson("/v1/events?limit=500", activity.cloudToken);
                    if (resp == null) { info = "网络无返回"; throw new Exception(info); }
                    else if (!resp.optBoolean("ok")) { info = "接口报错 " + resp.optJSONObject("error"); throw new Exception(info); }
                    evts = resp.optJSONArray("events");
                    count = evts != null ? evts.length() : 0;
                } catch (Throwable e) {
                    // info is still empty here when the failure came from the fetch itself or from
                    // JSON parsing rather than from the two checks above.
                    activity.handler.post(new RestoreResultRunnable(this, info, 0, 0));
                    return;
                }
                try {
                    // 清除本地所有已同步数据
                    activity.db.getWritableDatabase().delete("charges", "synced=1", null);
                    activity.db.getWritableDatabase().delete("trips", "synced=1", null);
                    activity.db.getWritableDatabase().delete("fuels", "synced=1", null);
                    // 从云端事件回填，任一条出错即停止
                    if (evts != null) {
                        for (int i = 0; i < evts.length(); i++) {
                            JSONObject e = evts.optJSONObject(i); if (e == null) continue;
                            String type = e.optString("type"); long ms = activity.parseIso(e.optString("startAt"));
                            long endMs = ms;
                            { String se = e.optString("endAt",""); if (se.length()>=19) endMs = activity.parseIso(se); }
                            // Events whose start does not parse to a positive time are skipped and
                            // not counted in imported.
                            if (ms <= 0) continue;
                            if ("charge".equals(type)) {
                                activity.db.insertCharge(ms, endMs, e.optDouble("socStart", 0), e.optDouble("socEnd", 0)); imported++;
                            } else if ("trip".equals(type)) {
                                double dist = e.optDouble("distanceKm", 0), kwh = e.optDouble("kwh", 0), liters = e.optDouble("liters", 0);
                                // Per-100 km figures come from the totals: 50 km with 7.5 kWh and
                                // 3 L gives 15 kWh and 6 L per 100 km; zero distance gives 0 for
                                // both instead of dividing by zero.
                                double kwhPer100 = dist > 0 ? kwh/dist*100 : 0, lPer100 = dist > 0 ? liters/dist*100 : 0;
                                activity.db.insertTrip(ms, endMs, dist, lPer100, kwhPer100); imported++;
                            } else if ("fuel".equals(type)) {
                                // Types other than charge, trip and fuel are skipped, so count,
                                // which covers every event, can exceed imported.
                                activity.db.insertBasicFuel(ms, e.optDouble("liters", 0), e.optDouble("cost", 0)); imported++;
                            }
                        }
                    }
                } catch (Throwable ignored) {}
                // Reached even when an insert failed, so imported reports how many rows were
                // written before the loop stopped.
                activity.handler.post(new RestoreResultRunnable(this, info, count, imported));
                return;
            }
            case 15: {
                activity.moveTaskToBack(true);
                return;
            }
            // Modes not listed above read the static price file; unlike mode 16, this clears
            // provincePrices first, replacing every province, and records the file's "updated"
            // string.
            default: {
                try {
                    String body = NetworkApi.fetchText("https://cloud-static.example/fuel-prices.json");
                    JSONObject d = new JSONObject(body);
                    JSONObject prices = d.optJSONObject("prices");
                    if (prices != null) {
                        synchronized (activity.provincePrices) {
                            activity.provincePrices.clear();
                            Iterator<String> it = prices.keys();
                            // A province whose value is not a number is stored as 0.
                            while (it.hasNext()) { String k = it.next(); activity.provincePrices.put(k, prices.optDouble(k, 0)); }
                        }
                        activity.priceUpdated = d.optString("updated");
                    }
                } catch (Throwable ignored) { }
                return;
            }
        }
    }
}
