/*
 * Runnable for work posted to the executor or to activity.handler, with taskId choosing the branch
 * and target cast to the type that branch needs. Several ids chain: 2 uploads a charge record and
 * schedules 1 after 600 ms, 7 deletes a fuel event in the cloud and schedules 6 after 900 ms, and
 * 9 schedules 8 after 800 ms. Each of 1, 6 and 8 unwraps the earlier task's target and posts
 * PollTask(activity, 3, 0) to the handler. Any id above 9 restores from the cloud.
 */
package com.melrotec.menglong.energy;

import org.json.JSONObject;

/*
Background and delayed tasks; the task id selects the work done on the target object.
*/
final class DeferredTask implements Runnable {

    public final int taskId;

    final Object target;

    public DeferredTask(Object target, int taskId) {
        this.taskId = taskId;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0:
                try {
                    JSONObject body = new JSONObject();
                    body.put("vehicleType", ((SettingsInputHandler)target).activity.fuelVehicle ? "fuel" : "phev");
                    if (NetworkApi.uploadVehicle(body, ((SettingsInputHandler)target).activity.cloudToken))
                        return;
                } catch (Throwable ignored) { }
                // A failed upload leaves the cloud's old type, which the next account fetch brings back.
                ((SettingsInputHandler)target).activity.postStatus("车辆类型未能同步到云端，请稍后重新选择");
                return;
            case 1: {
                // The target here is the task that scheduled this one, so its own target yields
                // the ChargePriceInputHandler.
                DeferredTask task = (DeferredTask)target;
                ((ChargePriceInputHandler)task.target).activity.handler.post(new PollTask(((ChargePriceInputHandler)task.target).activity, 3, 0));
                return;
            }
            case 2: {
                ChargePriceInputHandler callback = (ChargePriceInputHandler)target;
                callback.activity.uploadCharge(callback.chargeId);
                callback.activity.handler.postDelayed(new DeferredTask(this, 1), 600L);
                return;
            }
            case 3:
                ((SettingsInputHandler)target).activity.openMainPage(3);
                return;
            case 4: {
                CloudTaskRunnable runnable = (CloudTaskRunnable)target;
                if (runnable.activity.uiBuilt) {
                    MainActivity a = runnable.activity;
                    if (a.settingsRoot == null)
                        a.buildUi();
                }
                return;
            }
            case 5:
                ((CloudTaskRunnable)target).activity.maybeShowLicenseNotice();
                return;
            case 6: {
                DeferredTask task = (DeferredTask)target;
                ((DeleteFuelListener)task.target).activity.handler.post(new PollTask(((DeleteFuelListener)task.target).activity, 3, 0));
                return;
            }
            case 7: {
                DeleteFuelListener listener = (DeleteFuelListener)target;
                MainActivity a = listener.activity;
                // Deletion runs only with a non-empty token, and a delete that fails or lacks ok
                // in the reply is queued for later. With no token nothing is queued, yet the
                // follow-up task is still scheduled.
                if (a.cloudToken != null && a.cloudToken.length() > 0) {
                    // The event uuid is built as fuel-fuelId-refId; for example, fuelId 5 and
                    // refId 12 give fuel-5-12.
                    String uuid = "fuel-" + listener.fuelId + "-" + listener.refId;
                    if (!NetworkApi.deleteEvent(a.cloudToken, uuid))
                        a.queueCloudDelete(uuid);
                }
                a.handler.postDelayed(new DeferredTask(this, 6), 900L);
                return;
            }
            case 8: {
                DeferredTask task = (DeferredTask)target;
                ((SaveFuelRecordListener)task.target).activity.handler.post(new PollTask(((SaveFuelRecordListener)task.target).activity, 3, 0));
                return;
            }
            case 9:
                ((SaveFuelRecordListener)target).activity.handler.postDelayed(new DeferredTask(this, 8), 800L);
                return;
            default:
                ((CloudRestoreAction)target).activity.restoreFromCloud();
                return;
        }
    }

}
