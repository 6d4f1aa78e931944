/*
 * Dispatches upload, delete and re-sync jobs by kind, with arg holding a record id or, for kind 3,
 * a start timestamp. Kinds 0 to 2 and 4 delegate to the activity. Kind 3 batches finished trips
 * into one event array, marks the sent trips as synced only when the post succeeds, and then
 * always posts a PollTask of kind 3. Any other kind replaces a fuel record's cloud event.
 */
package com.melrotec.menglong.energy;

import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONArray;

final class UploadTask implements Runnable {
    public final int kind;  final MainActivity activity;  final long arg;
    public UploadTask(MainActivity activity, long arg, int kind) { this.kind = kind; this.activity = activity; this.arg = arg; }
    @Override public final void run() {
        switch (kind) {

            case 0:
                activity.uploadTrip(arg); return;
            case 1:
                activity.uploadCharge(arg); return;
            case 2:
                activity.uploadFuel(arg); return;
            case 3: {
                // Batch-upload finished trips started at or after the given timestamp
                Cursor c = activity.db.getReadableDatabase().rawQuery(
                        "SELECT id FROM trips WHERE end_ts IS NOT NULL AND start_ts >= ? ORDER BY start_ts ASC LIMIT 500",
                        new String[] { String.valueOf(arg) });
                // The array is sized from the cursor's row count, which the query caps at 500, so
                // n never runs past its end.
                long[] ids = new long[c.getCount()];
                int n = 0;
                try {
                    while (c.moveToNext()) ids[n++] = c.getLong(0);
                } finally { c.close(); }
                JSONArray batch = new JSONArray();
                ArrayList<Long> used = new ArrayList<>();
                for (int i = 0; i < ids.length; i++) {
                    long trip = ids[i];
                    try {
                        double[] t = activity.db.getTrip(trip);
                        // Unreadable trips and trips under 0.2 km are skipped and never marked
                        // synced; t[0] is the start, t[1] the end, t[2] the distance in km, and
                        // t[3] and t[4] are per-100 km liters and kWh.
                        if (t == null || t[2] < 0.2) continue;
                        // The uuid is built only from the trip id and start value, so the same
                        // trip always yields the same uuid (MainActivity.tripEvent, shared with
                        // single uploads).
                        batch.put(activity.tripEvent(trip, t));
                        used.add(trip);
                        // At most 100 trips go into one post, and the remaining ids stay unsynced.
                        if (batch.length() >= 100) break;
                    } catch (Throwable ignored) { }
                }
                if (batch.length() > 0 && activity.postEventArray(batch)) {
                    for (long id : used) activity.db.markTripSynced(id);
                }
                activity.handler.post(new PollTask(activity, 3, 0));
                return;
            }
            case 4:
                activity.deleteTrip(arg); return;
            default:
                try {
                    double[] fuel = activity.db.getFuel(arg);
                    if (fuel != null && activity.cloudToken != null && activity.cloudToken.length() > 0) {
                        // Deletes the cloud event whose uuid is fuel-<id>-<first field> and then
                        // uploads the local record again; nothing happens without a fuel record
                        // and a non-empty token.
                        NetworkApi.deleteEvent(activity.cloudToken, "fuel-" + arg + "-" + (long) fuel[0]);
                        activity.uploadFuel(arg);
                    }
                } catch (Throwable ignored) { }
        }
    }
}
