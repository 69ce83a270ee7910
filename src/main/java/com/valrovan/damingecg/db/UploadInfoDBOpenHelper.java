/*
 * Declares the SQLite schema behind the upload queue: single minutes waiting to be sent, the
 * batches they are grouped into, per-minute sleep states, out-of-range heart rates, and each
 * user's last uploaded minute. SQLiteOpenHelper opens upload_info.db on first use and calls
 * onCreate only when the file does not yet exist.
 */
package com.valrovan.damingecg.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of data waiting for upload, heart-rate warnings and sleep states. Times in
 * crt_datetime are local "yyyy-MM-dd HH:mm:ss" text, as BatchUploadTaskManager compares them with
 * datetime().
 */
public class UploadInfoDBOpenHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "upload_info.db";
    /**
     * Android compares this number with the one stored in the file. Because onCreate runs only for
     * a new file, edits to the statements below reach only fresh installs while the number stays
     * 1.
     */
    private static final int DB_VERSION = 1;

    public UploadInfoDBOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Every table keys its rows by an autoincrement _id except last_upload. Its uid primary key
     * allows one row per user, so a second plain insert for the same uid fails.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per stored minute (yyyyMMddHHmm) of a user, until it joins a batch.
        db.execSQL("create table upload_task(_id integer primary key autoincrement, uid text,"
                + " minute_data text, crt_datetime datetime)");
        // Comma-separated minutes sent together; crt_datetime is the oldest minute's time.
        db.execSQL("create table batch_upload_task(_id integer primary key autoincrement, uid text,"
                + " minute_datas text, crt_datetime datetime)");
        // Sleep status per minute; time is the Timestamp text SlpDataManager binds.
        db.execSQL("create table slp_data(_id integer primary key autoincrement, accountCode text,"
                + " time text, data integer)");
        // Heart rates outside the user's limits; minute_data is yyyyMMddHHmmss.
        db.execSQL("create table warning_hte(_id integer primary key autoincrement, uid text,"
                + " minute_data text, heart_rate integer, crt_datetime datetime)");
        // The last minute each user's data reached the server.
        db.execSQL("create table last_upload(uid text primary key, minute_data text,"
                + " crt_datetime datetime)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
