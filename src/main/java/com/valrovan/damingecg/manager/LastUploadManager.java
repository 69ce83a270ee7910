/*
 * Writes a user's last acknowledged minute into last_upload through the shared upload database
 * helper, opening and closing the database around each call.
 */
package com.valrovan.damingecg.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.valrovan.damingecg.db.UploadInfoDBOpenHelper;

/**
 * Remembers, per user, the last batch of data the server acknowledged (table last_upload).
 */
public class LastUploadManager {

	private UploadInfoDBOpenHelper uploadInfoDBOpenHelper;

	public LastUploadManager(Context context) {
		// Only keeps the helper, so it may run in a field initializer before the context is ready.
		uploadInfoDBOpenHelper = new UploadInfoDBOpenHelper(context);
	}

	/**
	 * Stores minute (yyyyMMddHHmm) as uid's last uploaded minute, stamped with the local time now.
	 */
	public void setLastUpload(String uid, String minute) {
		SQLiteDatabase db = uploadInfoDBOpenHelper.getWritableDatabase();
		// When the new row clashes with a stored unique or primary key, SQLite deletes the old row
		// and inserts this one. The stored minute is therefore the latest call's, not the largest.
		db.execSQL("insert or replace into last_upload(uid, minute_data, crt_datetime)"
				+ " values(?, ?, datetime('now', 'localtime'))", new Object[]{uid, minute});
		// Closed after every write, so each call opens the database again.
		db.close();
	}
}
