/*
 * Keeps all vehicle energy data in energy.db at schema version 6. Charge sessions and trips are
 * inserted with their end columns copied from the start values and updated while in progress. They
 * are closed by writing end_ts, which makes them eligible for upload. Upload picks rows with
 * synced unset and end_ts present, at most 20 per call, and markSynced sets synced=1 after
 * success. Fuel rows are picked by synced=0 alone. Edits to price or fuel reset synced to 0 so the
 * row is uploaded again. Backfill inserts start at synced=1.
 */
package com.melrotec.menglong.energy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite 数据库封装。四张表：
 *   samples  —— 采集的数据点
 *   charges  —— 充电会话（起止SOC、电价）
 *   trips    —— 行程（起止ODO、能耗）
 *   fuels    —— 加油记录
 */
public final class EnergyDatabase extends SQLiteOpenHelper {

    public EnergyDatabase(Context ctx) {
        // Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, so
        // every schema change needs a matching step there.
        super(ctx, "energy.db", null, 6);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only for a brand-new database and must build the same final schema the upgrade
        // chain produces, including synced, price and grade.
        db.execSQL("CREATE TABLE samples (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "ts INTEGER, odo REAL, soc REAL, fuel REAL, speed REAL, charging INTEGER)");
        db.execSQL("CREATE TABLE charges (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "start_ts INTEGER, end_ts INTEGER, start_soc REAL, end_soc REAL,"
                + "start_odo REAL, end_odo REAL, kwh REAL, price REAL DEFAULT 0, synced INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE trips (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "start_ts INTEGER, end_ts INTEGER, start_odo REAL, end_odo REAL,"
                + "distance REAL, trip_odo REAL, avg_fuel REAL, avg_ev REAL, synced INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE fuels (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "ts INTEGER, liters REAL, cost REAL, percent_delta REAL, odo REAL, grade TEXT DEFAULT '92',"
                + "synced INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are separate ifs rather than else-ifs, so an old database runs every later
        // step in order. For example, oldVersion 3 runs the <4, <5 and <6 steps.
        if (oldVersion < 3) {
            // trips / charges 补一个 synced 列
            db.execSQL("ALTER TABLE trips ADD COLUMN synced INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE charges ADD COLUMN synced INTEGER DEFAULT 0");
        }
        // This create leaves out grade on purpose; if it included it, the <6 ALTER that follows
        // would fail with a duplicate column.
        if (oldVersion < 4) {
            // 补建 fuels 表（grade 列由后面的升级步骤补上）
            db.execSQL("CREATE TABLE IF NOT EXISTS fuels (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "ts INTEGER, liters REAL, cost REAL, percent_delta REAL, odo REAL,"
                    + "synced INTEGER DEFAULT 0)");
        }
        if (oldVersion < 5) {
            // Existing charge rows get price 0.
            db.execSQL("ALTER TABLE charges ADD COLUMN price REAL DEFAULT 0");
        }
        if (oldVersion < 6) {
            // Existing fuel rows get grade '92', the same value onCreate and insertFuel use.
            db.execSQL("ALTER TABLE fuels ADD COLUMN grade TEXT DEFAULT '92'");
        }
    }

    // ---------- 采样 ----------
    public void insertSample(long ts, double odo, double soc, double fuel,
                             double speed, int charging) {
        ContentValues cv = new ContentValues();
        cv.put("ts", ts);
        cv.put("odo", odo);
        cv.put("soc", soc);
        cv.put("fuel", fuel);
        cv.put("speed", speed);
        cv.put("charging", charging);
        getWritableDatabase().insert("samples", null, cv);
    }

    public double[] getLatestSample() {
        // Newest is chosen by id, meaning insertion order, not by ts. The timestamp comes back as
        // a double, and the method returns null when samples is empty.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT ts, odo, soc FROM samples ORDER BY id DESC LIMIT 1", null);
        try {
            return c.moveToFirst() ? new double[]{c.getDouble(0), c.getDouble(1), c.getDouble(2)} : null;
        } finally { c.close(); }
    }

    // ---------- 充电 ----------
    /** 开始一次充电会话；返回会话ID */
    public long startCharge(long ts, double soc, double odo) {
        // end_soc and end_odo start equal to the start values, so a session that never receives an
        // update still has consistent end data. end_ts stays null, which keeps the session out of
        // the upload queue while it is open. The returned id is -1 if the insert fails.
        ContentValues cv = new ContentValues();
        cv.put("start_ts", ts);
        cv.put("start_soc", soc);
        cv.put("start_odo", odo);
        cv.put("end_soc", soc);
        cv.put("end_odo", odo);
        return getWritableDatabase().insert("charges", null, cv);
    }

    public void updateChargeEnd(long id, double soc, double odo) {
        // Only moves the end readings; the session stays open until endCharge writes end_ts.
        ContentValues cv = new ContentValues();
        cv.put("end_soc", soc);
        cv.put("end_odo", odo);
        getWritableDatabase().update("charges", cv, "id=?", new String[]{String.valueOf(id)});
    }

    /** 结束充电：写入结束时间 */
    public void endCharge(long id, long endTs) {
        ContentValues cv = new ContentValues();
        // Once end_ts is set, the row is returned by getUnsyncedChargeIds if synced is still
        // unset.
        cv.put("end_ts", endTs);
        getWritableDatabase().update("charges", cv, "id=?", new String[]{String.valueOf(id)});
    }

    public void updateChargePrice(long id, double price) {
        ContentValues cv = new ContentValues();
        cv.put("price", price);
        cv.put("synced", 0);  // 改价后需重新同步
        getWritableDatabase().update("charges", cv, "id=?", new String[]{String.valueOf(id)});
    }

    /** 取服务端尚未同步的充电ID（已结束的会话） */
    public long[] getUnsyncedChargeIds() {
        return queryUnsyncedIds("charges");
    }

    // ---------- 行程 ----------
    /** 开始行程；返回行程ID */
    public long startTrip(long ts, double odo, double tripOdoBase, double avgFuel, double avgEv) {
        // end_odo mirrors the start value, and distance stays null until endTrip computes it.
        ContentValues cv = new ContentValues();
        cv.put("start_ts", ts);
        cv.put("start_odo", odo);
        cv.put("end_odo", odo);
        cv.put("trip_odo", tripOdoBase);
        cv.put("avg_fuel", avgFuel);
        cv.put("avg_ev", avgEv);
        return getWritableDatabase().insert("trips", null, cv);
    }

    /** 更新进行中行程的最新里程与能耗 */
    public void updateTrip(long id, double endOdo, double tripOdo, double avgFuel, double avgEv) {
        // Does not touch distance or end_ts; those are written only by endTrip.
        ContentValues cv = new ContentValues();
        cv.put("end_odo", endOdo);
        cv.put("trip_odo", tripOdo);
        cv.put("avg_fuel", avgFuel);
        cv.put("avg_ev", avgEv);
        getWritableDatabase().update("trips", cv, "id=?", new String[]{String.valueOf(id)});
    }

    public void endTrip(long id, long endTs, double endOdo) {
        // startOdo defaults to endOdo, so a missing trip row yields distance 0. For example, start
        // 1200.5 and end 1235.0 give 34.5, while a lower end reading is clamped to 0.
        double startOdo = endOdo;
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT start_odo FROM trips WHERE id=?", new String[]{String.valueOf(id)});
        try { if (c.moveToFirst()) startOdo = c.getDouble(0); } finally { c.close(); }
        ContentValues cv = new ContentValues();
        cv.put("end_ts", endTs);
        cv.put("end_odo", endOdo);
        cv.put("distance", Math.max(0, endOdo - startOdo));
        getWritableDatabase().update("trips", cv, "id=?", new String[]{String.valueOf(id)});
    }

    /** 最近N条充电，按时间倒序 */
    public Cursor getRecentCharges(int n) {
        // n is concatenated into the SQL, and the caller owns and must close the returned cursor.
        // Open sessions are included as well.
        return getReadableDatabase().rawQuery(
                "SELECT id, start_ts, end_ts, start_soc, end_soc, price FROM charges"
                        + " ORDER BY start_ts DESC LIMIT " + n, null);
    }

    /**
     * 单条行程完整数据。
     * 返回 double[5] = {start_ts, end_ts, distance, avg_fuel, avg_ev}，未查到返回 null。
     */
    public double[] getTrip(long id) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT start_ts, end_ts, distance, avg_fuel, avg_ev FROM trips WHERE id=?",
                new String[]{String.valueOf(id)});
        try {
            if (!c.moveToFirst()) return null;
            return new double[]{c.getDouble(0), c.getDouble(1), c.getDouble(2),
                    c.getDouble(3), c.getDouble(4)};
        } finally { c.close(); }
    }

    /**
     * 单条充电完整数据。
     * 返回 double[5] = {start_ts, end_ts, start_soc, end_soc, price}，未查到返回 null。
     */
    public double[] getCharge(long id) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT start_ts, end_ts, start_soc, end_soc, price FROM charges WHERE id=?",
                new String[]{String.valueOf(id)});
        try {
            if (!c.moveToFirst()) return null;
            return new double[]{c.getDouble(0), c.getDouble(1), c.getDouble(2),
                    c.getDouble(3), c.getDouble(4)};
        } finally { c.close(); }
    }

    /** 表的总行数 */
    public int countRows(String table) {
        // The table name is concatenated into the SQL, so it must be one of the four known tables;
        // an empty result gives 0.
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null);
        try { return c.moveToFirst() ? c.getInt(0) : 0; } finally { c.close(); }
    }

    /** 插入一条已结束的充电（end_ts 预置、标记已同步，不会被上传） */
    public void insertCharge(long startTs, long endTs, double startSoc, double endSoc) {
        // Odometer values are zeroed. Because end_ts is set, a later updateChargePrice that resets
        // synced to 0 would put this row into the upload queue.
        ContentValues cv = new ContentValues();
        cv.put("start_ts", startTs);
        cv.put("end_ts", endTs);
        cv.put("start_soc", startSoc);
        cv.put("end_soc", endSoc);
        cv.put("start_odo", 0);
        cv.put("end_odo", 0);
        cv.put("synced", 1); // 标记已同步，避免被上传
        getWritableDatabase().insert("charges", null, cv);
    }

    /** 插入一条已结束的行程（end_ts 预置、标记已同步，不会被上传） */
    public void insertTrip(long startTs, long endTs, double distance,
                           double avgFuel, double avgEv) {
        // end_odo is set to distance with start_odo 0, so end minus start equals the stored
        // distance.
        ContentValues cv = new ContentValues();
        cv.put("start_ts", startTs);
        cv.put("end_ts", endTs);
        cv.put("start_odo", 0);
        cv.put("end_odo", distance);
        cv.put("distance", distance);
        cv.put("avg_fuel", avgFuel);
        cv.put("avg_ev", avgEv);
        cv.put("synced", 1); // 标记已同步，避免被上传
        getWritableDatabase().insert("trips", null, cv);
    }

    /** 取服务端尚未同步的行程ID（已结束的行程，end_ts 非空） */
    public long[] getUnsyncedTripIds() {
        return queryUnsyncedIds("trips");
    }

    /** 标记行程已成功同步到服务端 */
    public void markTripSynced(long id) {
        markSynced("trips", id);
    }

    /** 标记充电会话已成功同步到服务端 */
    public void markChargeSynced(long id) {
        markSynced("charges", id);
    }

    /** 标记加油记录已成功同步到服务端 */
    public void markFuelSynced(long id) {
        markSynced("fuels", id);
    }

    // ---------- 加油 ----------
    /**
     * 插入一条待同步的加油记录；grade 为 null 时记为 "92"。
     * @param liters       加油升数
     * @param cost         花费
     * @param percentDelta 剩油百分比变化
     * @param odo          当前累计里程
     */
    public long insertFuel(long ts, double liters, double cost,
                           double percentDelta, double odo, String grade) {
        ContentValues cv = new ContentValues();
        cv.put("ts", ts);
        cv.put("liters", liters);
        cv.put("cost", cost);
        cv.put("percent_delta", percentDelta);
        cv.put("odo", odo);
        cv.put("grade", grade == null ? "92" : grade);
        cv.put("synced", 0);
        return getWritableDatabase().insert("fuels", null, cv);
    }

    public Cursor getRecentFuels(int n) {
        // Newest by ts; the caller closes the cursor, and column 5 (grade) is a string.
        return getReadableDatabase().rawQuery(
                "SELECT id, ts, liters, cost, percent_delta, grade FROM fuels"
                        + " ORDER BY ts DESC LIMIT " + n, null);
    }

    /**
     * 单条加油完整数据。
     * 返回 double[5] = {ts, liters, cost, percentDelta, odo}，未查到返回 null。
     */
    public double[] getFuel(long id) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT ts, liters, cost, percent_delta, odo, grade FROM fuels WHERE id=?",
                new String[]{String.valueOf(id)});
        try {
            if (!c.moveToFirst()) return null;
            // Only the first five columns are packed as doubles; grade at index 5 is not part of
            // the result.
            return new double[]{c.getDouble(0), c.getDouble(1), c.getDouble(2),
                    c.getDouble(3), c.getDouble(4)};
        } finally { c.close(); }
    }

    /** 编辑加油记录（升数/花费/标号）；改后置 synced=0 等待重新上传 */
    public void updateFuel(long id, double liters, double cost, String grade) {
        ContentValues cv = new ContentValues();
        cv.put("liters", liters);
        cv.put("cost", cost);
        // A null grade keeps the stored grade, unlike insertFuel, which turns null into "92".
        if (grade != null) cv.put("grade", grade);
        cv.put("synced", 0);
        getWritableDatabase().update("fuels", cv, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * 插入一条只有升数与花费的加油记录。
     * odo / percent_delta 留 0；synced=1 标记无需上传。
     */
    public void insertBasicFuel(long ts, double liters, double cost) {
        // grade is not set here, so the column default '92' applies, and the insert result is
        // discarded.
        ContentValues cv = new ContentValues();
        cv.put("ts", ts);
        cv.put("liters", liters);
        cv.put("cost", cost);
        cv.put("percent_delta", 0);
        cv.put("odo", 0);
        cv.put("synced", 1); // 标记已同步，避免被上传
        getWritableDatabase().insert("fuels", null, cv);
    }

    /** 取服务端尚未同步的加油ID */
    public long[] getUnsyncedFuelIds() {
        List<Long> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id FROM fuels WHERE synced=0 ORDER BY id", null);
        try {
            while (c.moveToNext()) list.add(c.getLong(0));
        } finally { c.close(); }
        long[] ids = new long[list.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = list.get(i);
        return ids;
    }

    // ---------- 同步公共 ----------
    /** 取服务端尚未同步的已结束记录ID（table 必须含 synced 列） */
    private long[] queryUnsyncedIds(String table) {
        // The oldest rows come first, at most 20 per call. With 25 pending rows, the first call
        // returns 20; after those are marked synced, the next call returns 5. Rows where synced is
        // NULL also count as pending.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id FROM " + table
                        + " WHERE end_ts IS NOT NULL AND (synced IS NULL OR synced = 0)"
                        + " ORDER BY id LIMIT 20", null);
        // The array is sized from the cursor's row count before iterating, so every row fills
        // exactly one slot.
        long[] ids = new long[c.getCount()];
        try {
            int i = 0;
            while (c.moveToNext()) ids[i++] = c.getLong(0);
        } finally { c.close(); }
        return ids;
    }

    /**
     * Used only after a successful upload. An id that matches no row updates nothing.
     */
    private void markSynced(String table, long id) {
        ContentValues cv = new ContentValues();
        cv.put("synced", 1);
        getWritableDatabase().update(table, cv, "id=?", new String[]{String.valueOf(id)});
    }
}
