/*
 * Stores and queries per-user heart-rate warnings in warning_hte. addWarning inserts one row
 * stamped with the local time of insertion. getWarnings and getWarningCount select a user's rows
 * for one calendar day by matching the start of minute_data against that day formatted as
 * yyyyMMdd. Every call opens the database through the helper and closes it before returning.
 */
package com.valrovan.damingecg.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrovan.damingecg.data.WarningHteInfo;
import com.valrovan.damingecg.db.UploadInfoDBOpenHelper;
import com.valrovan.damingecg.utils.DateUtilSDF;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Heart rates outside the user's limits (table warning_hte), written by DataStorageService and
 * read per day by the heart-rate screens.
 */
public class WarningHteManager {

	private UploadInfoDBOpenHelper uploadInfoDBOpenHelper;

	public WarningHteManager(Context context) {
		// Only keeps the helper, so it may run in a field initializer before the context is ready.
		uploadInfoDBOpenHelper = new UploadInfoDBOpenHelper(context);
	}

	/**
	 * Records one warning of uid at minuteData (yyyyMMddHHmmss).
	 */
	public void addWarning(String uid, String minuteData, int heartRate) {
		SQLiteDatabase db = uploadInfoDBOpenHelper.getWritableDatabase();
		// minute_data is stored as given. The per-day queries find only values that begin with the
		// day's eight yyyyMMdd digits.
		db.execSQL("insert into warning_hte(uid, minute_data, heart_rate, crt_datetime)"
				+ " values(?, ?, ?, datetime('now', 'localtime'))", new Object[]{uid, minuteData, heartRate});
		db.close();
	}

	/**
	 * The warnings of uid on the day of date, oldest first.
	 */
	public List<WarningHteInfo> getWarnings(Date date, String uid) {
		List<WarningHteInfo> list = new ArrayList<WarningHteInfo>();
		SQLiteDatabase db = uploadInfoDBOpenHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			// yyyyMMddHHmmss starts with the day, so a prefix match picks that day's rows.
			cursor = db.query("warning_hte", new String[]{"_id", "minute_data", "heart_rate"},
					"uid=? and minute_data like ?", new String[]{uid, DateUtilSDF.format(date, "yyyyMMdd") + "%"},
					null, null, "minute_data asc");
			while (cursor.moveToNext()) {
				// Columns are read by position: id, minute, then heart rate as an int.
				list.add(new WarningHteInfo(cursor.getInt(0), cursor.getString(1), cursor.getInt(2)));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		return list;
	}

	/**
	 * How many warnings uid has on the day of date.
	 */
	public int getWarningCount(Date date, String uid) {
		SQLiteDatabase db = uploadInfoDBOpenHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			// Uses the same day pattern as getWarnings, so the count equals the size of that list
			// for the same arguments.
			cursor = db.rawQuery("select count(*) from warning_hte where uid=? and minute_data like ?",
					new String[]{uid, DateUtilSDF.format(date, "yyyyMMdd") + "%"});
			// count(*) always returns one row; the 0 covers an empty cursor anyway. The value is
			// read before finally closes the cursor and the database.
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
	}
}
