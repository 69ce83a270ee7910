package com.valrovan.damingecg.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valrovan.damingecg.data.SlpData;
import com.valrovan.damingecg.db.UploadInfoDBOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
     * Stores every status in slp_data, one row a minute: a minute already stored for the account is
     * left as it is, so each row and each count below is one minute. Statuses 12 (deep) and 13
     * (light) also update that weekday's SharedPreferences summary and the sleep sections. Always
     * returns true.
     */
    public boolean increase(Timestamp timestamp, int status, String accountCode){

        db = uploadInfoDBOpenHelper.getWritableDatabase();

        Cursor stored = db.rawQuery("select 1 from slp_data where accountCode = ? and time = ?",
                new String[]{String.valueOf(accountCode), timestamp.toString()});
        boolean again = stored.moveToFirst();
        stored.close();
        if (again) {
            db.close();
            return true;
        }
        db.execSQL("insert into slp_data(accountCode,time,data)values(?,?,?)",
                new Object[]{accountCode, timestamp, status});
        db.close();

        Log.e("SlpDataManager", "increase: " + timestamp + " " + status + " " + timestamp.toString().substring(0,10));

        if (status == 12 || status == 13) {
            addToSection(timestamp);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(timestamp);
            int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // Minutes are floored to a ten-minute slot, so 09:47 gives "SlpHour940MtStatus" and
            // readings in the same slot overwrite each other.
            String minuteGaps = Integer.toString(minute/10) + "0";
            String key = "SlpHour" + hour + minuteGaps + "MtStatus";

            // There is one file per weekday, "Slp1" for Sunday through "Slp7" for Saturday, chosen
            // by the timestamp, as are the hour and minute above.
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("Slp" + weekDay, Context.MODE_PRIVATE);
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
            // zero. Each call is a new minute (see above), so the counters are minutes.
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

    /** A sleep minute this long or less after a section's end still belongs to that section. */
    private static final long SECTION_GAP = 30 * 60 * 1000L;
    private static final long MINUTE = 60 * 1000L;
    private static final long DAY = 24 * 60 * MINUTE;

    /**
     * Adds a sleep minute to the sections in "sleepData_llx"/"sleepList" that SleepQualityDialog and
     * SleepNewAdapter show: id, beginDate and endDate ("yyyy-MM-dd HH:mm", the end is the minute
     * after the last sleep minute) and effectiveDate (its sleep minutes). A minute within
     * SECTION_GAP of the last section's end extends it; a later one opens a new section. Sections
     * that ended a day before the minute are dropped.
     */
    private void addToSection(Timestamp timestamp) {
        SharedPreferences sp = mContext.getSharedPreferences("sleepData_llx", Context.MODE_PRIVATE);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        try {
            long minute = format.parse(format.format(timestamp)).getTime();
            JSONArray old = new JSONArray(sp.getString("sleepList", "[]"));
            JSONArray list = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                JSONObject section = old.getJSONObject(i);
                if (format.parse(section.getString("endDate")).getTime() > minute - DAY) {
                    list.put(section.put("id", String.valueOf(list.length() + 1)));
                }
            }
            JSONObject last = list.length() > 0 ? list.getJSONObject(list.length() - 1) : null;
            long end = last == null ? 0 : format.parse(last.getString("endDate")).getTime();
            if (last != null && minute <= end + SECTION_GAP) {
                last.put("endDate", format.format(new Date(Math.max(end, minute + MINUTE))));
                last.put("effectiveDate", String.valueOf(Integer.parseInt(last.getString("effectiveDate")) + 1));
            } else {
                list.put(new JSONObject().put("id", String.valueOf(list.length() + 1))
                        .put("beginDate", format.format(new Date(minute)))
                        .put("endDate", format.format(new Date(minute + MINUTE)))
                        .put("effectiveDate", "1"));
            }
            sp.edit().putString("sleepList", list.toString()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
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
