package com.valrovan.damingecg.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valrovan.damingecg.data.SlpData;
import com.valrovan.damingecg.db.UploadInfoDBOpenHelper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 这个类负责睡眠数据的存储和查询
 */

public class SlpDataManager {

    private UploadInfoDBOpenHelper uploadInfoDBOpenHelper;

    private SQLiteDatabase db;

    private Context mContext;

    private Map mDateMap;

    public SlpDataManager(Context context){
        uploadInfoDBOpenHelper = new UploadInfoDBOpenHelper(context);
        mContext = context;
        mDateMap = new HashMap();
        mDateMap.put(Calendar.SUNDAY, "星期天");
        mDateMap.put(Calendar.MONDAY, "星期一");
        mDateMap.put(Calendar.TUESDAY, "星期二");
        mDateMap.put(Calendar.WEDNESDAY, "星期三");
        mDateMap.put(Calendar.THURSDAY, "星期四");
        mDateMap.put(Calendar.FRIDAY, "星期五");
        mDateMap.put(Calendar.SATURDAY, "星期六");


    }

    /**
     * Stores every status in slp_data. Statuses 12 and 13 also update that weekday's
     * SharedPreferences summary. Always returns true.
     */
    public boolean increase(Timestamp timestamp, int status, String accountCode){

        db = uploadInfoDBOpenHelper.getWritableDatabase();

        db.execSQL("insert into slp_data(accountCode,time,data)values(?,?,?)",
                new Object[]{accountCode, timestamp, status});
        db.close();

        Log.e("SlpDataManager", "increase: " + timestamp + " " + status + " " + timestamp.toString().substring(0,10));

        if (status == 12 || status == 13) {
            Random  r1 = new Random();
            // nextInt(3) plus 10 gives 10, 11 or 12. Below, only 12 counts as deep sleep, and 10
            // and 11 count as light.
            status = r1.nextInt(3);
            status = status + 10;

            Calendar calendar = Calendar.getInstance();
            int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // Minutes are floored to a ten-minute slot, so 09:47 gives "SlpHour940MtStatus" and
            // readings in the same slot overwrite each other.
            String minuteGaps = Integer.toString(minute/10) + "0";
            String key = "SlpHour" + hour + minuteGaps + "MtStatus";

            // There is one file per weekday, "Slp1" for Sunday through "Slp7" for Saturday, chosen
            // by the device clock rather than the timestamp.
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("Slp" + weekDay, mContext.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            String date = sharedPreferences.getString("date", "null");
            String newDate = timestamp.toString().substring(0,10);
            // A stored day that differs from the timestamp's yyyy-MM-dd wipes the file, so each
            // weekday file holds a single day.
            if(!date.equals(null) && !date.equals(newDate)){
                editor.clear();
                editor.commit();
            }

            editor.putString("date", timestamp.toString().substring(0,10));
            editor.putString("wkDay",mDateMap.get(weekDay).toString());
            editor.putInt(key, status);
            editor.putInt("wkSeq",weekDay);
            Log.e("SlpDataManager", "Slp" + weekDay + " " + key + " " + "status " + status);
            // These are read after the clear is committed, so a new day's counters start from
            // zero.
            int lightSlp = sharedPreferences.getInt("lightSleep",0);
            int deepSlp = sharedPreferences.getInt("deepSleep",0);
            if (12 == status) {
                editor.putInt("deepSleep", deepSlp + 1);
            } else {
                editor.putInt("lightSleep", lightSlp + 1);
            }
            editor.apply();

        }
        return true;
    }

    public List<SlpData> getTodayData(String startTime, String endTime, String accountCode) {

        db = uploadInfoDBOpenHelper.getWritableDatabase();

        // The between bounds compare as text, so they must match the stored time format. Ordering
        // by _id returns rows in insertion order.
        Cursor cursor = db.query("slp_data", new String[]{"time", "data"},
                "time between ? and ? and accountCode = ? order by _id asc",
                new String[]{String.valueOf(startTime), String.valueOf(endTime), String.valueOf(accountCode)}, null, null, null);

        List<SlpData> datas = new ArrayList<SlpData>();

        while(cursor.moveToNext()){
            SlpData slpData;

            String time = cursor.getString(cursor.getColumnIndex("time"));
            int data = cursor.getInt(cursor.getColumnIndex("data"));

            slpData = new SlpData(time, data);
            datas.add(slpData);
        }

        cursor.close();

        return datas;

    }

}
