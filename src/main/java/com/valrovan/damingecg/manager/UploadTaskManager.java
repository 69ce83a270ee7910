/*
 * Queues and lists per-user upload minutes in upload_task. addUploadTask turns the minute string
 * into an SQLite datetime and inserts a row. fetchUploadTaskByUser reads back that user's rows in
 * insertion order. Each call opens the database through the helper and closes it before returning.
 */
package com.valrovan.damingecg.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrovan.damingecg.data.UploadTaskInfo;
import com.valrovan.damingecg.db.UploadInfoDBOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The minutes of stored data waiting in upload_task until BatchUploadTaskManager takes them into
 * a batch.
 */
public class UploadTaskManager {

	private UploadInfoDBOpenHelper uploadInfoDBOpenHelper;

	public UploadTaskManager(Context context) {
		// Only keeps the helper, so it may run in a field initializer before the context is ready.
		uploadInfoDBOpenHelper = new UploadInfoDBOpenHelper(context);
	}

	/**
	 * Records one stored minute (yyyyMMddHHmm) of uid. crt_datetime is that minute's local time, so
	 * the minute is batched once it is ten minutes old.
	 */
	public void addUploadTask(String uid, String minuteData) {
		// minuteData needs at least 12 characters, or substring throws. YYYYMMDDhhmm becomes
		// "YYYY-MM-DD hh:mm:00".
		String crtDatetime = minuteData.substring(0, 4) + "-" + minuteData.substring(4, 6) + "-"
				+ minuteData.substring(6, 8) + " " + minuteData.substring(8, 10) + ":"
				+ minuteData.substring(10, 12) + ":00";
		SQLiteDatabase db = uploadInfoDBOpenHelper.getWritableDatabase();
		// datetime(?) yields NULL for an impossible value such as month 13 rather than failing.
		// Nothing checks for duplicates, so adding the same minute twice gives two rows.
		db.execSQL("insert into upload_task(uid, minute_data, crt_datetime) values(?, ?, datetime(?))",
				new Object[]{uid, minuteData, crtDatetime});
		db.close();
	}

	/**
	 * The minutes of uid not yet in a batch, oldest first.
	 */
	public List<UploadTaskInfo> fetchUploadTaskByUser(String uid) {
		List<UploadTaskInfo> list = new ArrayList<UploadTaskInfo>();
		// The database and cursor are closed in finally, so the returned list holds copied values
		// rather than a live cursor.
		SQLiteDatabase db = uploadInfoDBOpenHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("upload_task", new String[]{"_id", "minute_data", "uid"}, "uid=?",
					new String[]{uid}, null, null, "_id asc");
			while (cursor.moveToNext()) {
				// Columns are read by position in the projection's order: id, minute, then uid.
				list.add(new UploadTaskInfo(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		return list;
	}
}
