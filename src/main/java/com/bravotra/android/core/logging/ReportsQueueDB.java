/*
 * Keeps a SQLite queue of report rows, one per session, whose logs and crashes columns hold JSON
 * arrays as text. Callers call open() before any insert, query, delete or append, because those
 * all go through the handle open() stores; close() drops it. createReportItem adds a row and
 * returns its id. The log and crash appenders then read that row's array, add one object and write
 * the whole array back. The static Try helpers wrap cursor calls so that a cursor that throws
 * reads as empty.
 */
package com.bravotra.android.core.logging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The analytics queue: a row per session, with its event logs and crashes as JSON arrays.
 */
public class ReportsQueueDB extends SQLiteOpenHelper {

    private static final String DB_NAME = "bravotra_reports.db";
    /**
     * Raising DB_VERSION makes onUpgrade run, which drops the table, and with it every queued row,
     * before recreating it.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE = "reports";
    private static final String KEY_ROWID = "_id";
    private static final String KEY_LOGS = "logs_array";
    private static final String KEY_CRASHES = "crashes_array";

    private SQLiteDatabase mDb = null;

    public ReportsQueueDB(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT row ids are never reused, so ordering by _id in fetchAllReportItems gives
        // insertion order.
        db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "report_session_GUID TEXT, report_session_START_TIME TEXT, report_session_UTC INTEGER, "
                + "report_session_APP_ID TEXT, report_session_APP_NAME TEXT, report_session_APP_VER TEXT, "
                + "report_session_SDK_VER TEXT, report_session_UA TEXT, report_session_PLATFORM TEXT, "
                + KEY_LOGS + " TEXT, " + KEY_CRASHES + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public ReportsQueueDB open() {
        mDb = getWritableDatabase();
        return this;
    }

    @Override
    public synchronized void close() {
        mDb = null;
        super.close();
    }

    public long createReportItem(sReportsFlatItem item) {
        ContentValues values = new ContentValues();
        values.put("report_session_GUID", item.sessionGUID);
        values.put("report_session_START_TIME", item.sessionStartTime);
        values.put("report_session_UTC", item.sessionUTC);
        values.put("report_session_APP_ID", item.sessionAppID);
        values.put("report_session_APP_NAME", item.sessionAppName);
        values.put("report_session_APP_VER", item.sessionAppVer);
        values.put("report_session_SDK_VER", item.sessionSdkVer);
        values.put("report_session_UA", item.sessionUserAgent);
        values.put("report_session_PLATFORM", item.sessionPlatform);
        values.put(KEY_LOGS, item.jsonArrayLogs);
        values.put(KEY_CRASHES, item.jsonArrayCrashes);
        // Returns the new row id, or -1 when SQLite's insert fails; this id is the rowID that
        // later appends and deletes take.
        return mDb.insert(TABLE, null, values);
    }

    public Cursor fetchAllReportItems() {
        return mDb.query(TABLE, null, null, null, null, null, KEY_ROWID);
    }

    public boolean deleteMessageItem(long rowID) {
        // True only when a row with that id existed and was removed.
        return mDb.delete(TABLE, KEY_ROWID + "=?", new String[]{String.valueOf(rowID)}) > 0;
    }

    public boolean addLogItemToMessage(long rowID, JSONObject logItem) throws JSONException {
        return appendToArray(rowID, KEY_LOGS, logItem);
    }

    public boolean addCrashItemToMessage(long rowID, JSONObject crashItem) throws JSONException {
        return appendToArray(rowID, KEY_CRASHES, crashItem);
    }

    private boolean appendToArray(long rowID, String column, JSONObject item) throws JSONException {
        String[] args = new String[]{String.valueOf(rowID)};
        Cursor c = mDb.query(TABLE, new String[]{column}, KEY_ROWID + "=?", args, null, null, null);
        try {
            // An unknown row id returns false without writing anything.
            if (!c.moveToFirst()) return false;
            String stored = c.getString(0);
            // Null or empty text starts a fresh array. For example, stored [{"a":1}] plus item
            // {"b":2} writes back [{"a":1},{"b":2}]. Text that is not a JSON array throws
            // JSONException to the caller.
            JSONArray array = new JSONArray(stored == null || stored.length() == 0 ? "[]" : stored);
            array.put(item);
            ContentValues values = new ContentValues();
            values.put(column, array.toString());
            return mDb.update(TABLE, values, KEY_ROWID + "=?", args) > 0;
        } finally {
            // Runs on every path, including the early false return and a thrown JSONException.
            c.close();
        }
    }

    public static int TryGetCount(Cursor c) {
        try {
            // Any exception is reported as a count of 0, so callers treat a broken cursor as
            // empty.
            return c.getCount();
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean TryMoveToFirst(Cursor c) {
        try {
            // A throwing cursor reads as having no first row, so the caller's loop never starts.
            return c.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean TryMoveToNext(Cursor c) {
        try {
            // A throw ends iteration just as an exhausted cursor would.
            return c.moveToNext();
        } catch (Exception e) {
            return false;
        }
    }
}
