/*
 * Merges a user's per-minute upload_task rows into one batch_upload_task row and deletes rows from
 * both tables, using the SQLite database from UploadInfoDBOpenHelper.
 * fetchOneBatchUploadTaskByUser opens a connection into the shared db field and runs
 * createOneBatchUploadTask, then getOneBatchUploadTask, in one transaction before closing it. The
 * two private helpers only work while that connection is open. deleteUploadTask and
 * deleteBatchUploadTask each open and close their own connection.
 */
package com.valrovan.damingecg.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrovan.damingecg.data.BatchUploadTaskInfo;
import com.valrovan.damingecg.db.UploadInfoDBOpenHelper;
import com.valrovan.damingecg.utils.DateUtilSDF;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BatchUploadTaskManager {

	private UploadInfoDBOpenHelper uploadInfoDBOpenHelper;
	private SQLiteDatabase db;
	
	/**
	 * Used as the SQL LIMIT on the upload_task rows merged into one batch, so a value of 0 never
	 * creates a batch.
	 */
	private int mMinuteDataNumPerBatch;

	public BatchUploadTaskManager(Context context, int minuteDataNumPerBatch) {

		uploadInfoDBOpenHelper = new UploadInfoDBOpenHelper(context);

		mMinuteDataNumPerBatch = minuteDataNumPerBatch;
	}

	/**
	 * Returns the newest batch row for uid after trying to build one. It returns null when no
	 * batch exists or any step throws. A throw skips setTransactionSuccessful, so endTransaction
	 * rolls back both the insert and the deletes.
	 */
	public BatchUploadTaskInfo fetchOneBatchUploadTaskByUser(String uid){

		db = uploadInfoDBOpenHelper.getWritableDatabase();

        db.beginTransaction();
        BatchUploadTaskInfo batchUploadTaskInfo = null;
        
        try {
	        this.createOneBatchUploadTask(uid);
	        batchUploadTaskInfo = this.getOneBatchUploadTask(uid);
			
	        this.db.setTransactionSuccessful();
			
		} catch (Exception e) {
			return null;
		}finally{
			
            this.db.endTransaction();
			
            this.db.close();
            // Cleared after closing so the helpers, which read this field, fail fast instead of
            // using a closed connection.
            this.db = null;
		}
        
        return batchUploadTaskInfo;
	}
	
	// 数据库由调用方在事务结束后关闭
	private BatchUploadTaskInfo getOneBatchUploadTask(String uid) {
		
		BatchUploadTaskInfo batchUploadTaskInfo = null;
		
		Cursor cursor = null;
		
		try {
			
			cursor = db.query("batch_upload_task", new String[]{"_id", "uid", "minute_datas", "strftime('%Y%m%d%H%M',crt_datetime) as minute"}, "uid=? order by crt_datetime desc limit 1", new String[]{uid}, null, null, null);
			
			// Only the first row is read, which is the one with the latest crt_datetime; no row
			// gives null.
			if(cursor.moveToNext()){
				
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				String userId = cursor.getString(cursor.getColumnIndex("uid"));
				String minuteDatas = cursor.getString(cursor.getColumnIndex("minute_datas"));
				String minute = cursor.getString(cursor.getColumnIndex("minute"));
				
				batchUploadTaskInfo = new BatchUploadTaskInfo(id, userId, minuteDatas, minute);
						
			}
			
		}finally {
			
			if(cursor != null){
				cursor.close();
			}
		}
		
		return batchUploadTaskInfo;
	}
	
	public void deleteUploadTask(String uid, String minuteData){
		
		db = uploadInfoDBOpenHelper.getWritableDatabase();
		
		db.execSQL("delete from upload_task where uid = ? and minute_data = ?",
						new Object[]{uid, minuteData});
		db.close();
	}
	
	// 数据库由调用方在事务结束后关闭
	private BatchUploadTaskInfo createOneBatchUploadTask(String uid) throws Exception{
		
		Cursor cursor = null;
		
		try {

			//批量任务中要包含的健康数据分钟时间
			String minuteDatas = "";
			//批量任务中要包含的健康数据分钟记录id
			List<Integer> uploadTaskIds = new ArrayList<Integer>();
			
			boolean first = true;
			
			String minuteData = "";
			
			Date startTime = new Date();
	    	String startTimeString = DateUtilSDF.format(startTime, "yyyy-MM-dd HH:mm:ss");
	    	//只取当前时间10分钟之前的upload_task
	    	String whereClause = "uid=? and crt_datetime < "
	    			+ "datetime('" + startTimeString + "', '-" + 10 + " minute')";
	    	
			//按照_id降序取minute_data
			String limitClause = " order by _id desc limit " + mMinuteDataNumPerBatch;

			// query() puts the selection after WHERE, so the appended ORDER BY and LIMIT become
			// part of the statement. With a limit of 5, the five highest-_id rows older than ten
			// minutes are taken.
			whereClause += limitClause;

			boolean hasValue = false;
			
			cursor = db.query("upload_task", new String[]{"_id", "minute_data"}, whereClause,
					new String[]{uid}, null, null, null);
			
			while(cursor.moveToNext()){

				hasValue = true; 
				
				uploadTaskIds.add(cursor.getInt(cursor.getColumnIndex("_id")));
				minuteData = cursor.getString(cursor.getColumnIndex("minute_data"));
				// Adds a comma before every value except the first, so rows A, B and C give
				// "A,B,C".
				if(first){
					//如果是第一单元
					first = false;
				}else{
					//如果是后续单元
					minuteDatas += (",");
				}
				
				minuteDatas += (minuteData);
			}
			
			//说明取到了数据
			if(hasValue){
				// After the loop, minuteData holds the last row read, which is the lowest _id in
				// the batch. Its first twelve characters are split 4-2-2 and 2-2 into "xxxx-xx-xx
				// xx:xx:00". A shorter value throws, and the caller then rolls back.
				String crtDattime = minuteData.substring(0,4) + "-" + minuteData.substring(4, 6) + "-" + minuteData.substring(6, 8) + " " +
						minuteData.substring(8, 10) + ":" + minuteData.substring(10, 12) + ":00";
				
				String insertSql = "insert into batch_upload_task("
						+ "uid," + "minute_datas"
						+ ", crt_datetime) values(?, ?, datetime('"+crtDattime+"'))";
				
				db.execSQL(insertSql, new Object[]{
						uid, minuteDatas
				});

				for(int i = 0; i < uploadTaskIds.size(); i++){
					
					// The merged rows are deleted inside the same transaction, so they cannot be
					// selected into a second batch.
					db.execSQL("delete from upload_task where _id=?", new Object[]{Integer.toString(uploadTaskIds.get(i))});
					
				}
			}
			
		}finally {
			
			if(cursor != null){
				cursor.close();
			}
		}
		
		// Always returns null; the caller reads the batch back with getOneBatchUploadTask.
		return null;

	}



	public void deleteBatchUploadTask(String id, int isTest) {
		db = uploadInfoDBOpenHelper.getWritableDatabase();
		
		db.execSQL("delete from batch_upload_task where _id = ?",
				new Object[]{id});
		db.close();
	}
}
