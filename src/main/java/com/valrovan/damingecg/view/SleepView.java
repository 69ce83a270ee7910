/*
 * Draws the chart in onDraw from three inputs: the width and height passed to the setters, which
 * start at zero and size every cell and label; the optional sample list from the constructor or
 * setDrawData; and the weekday preference files. Filled cells are painted first, then the hour
 * lines and labels over them, with the bottom 20 pixels kept for labels. Neither setter nor
 * setDrawData invalidates the view, so changes show on the next draw.
 */
package com.valrovan.damingecg.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.data.SlpData;
import com.valrovan.damingecg.utils.DateUtilSDF;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Overnight chart with 24 hour columns from 9:00 to 8:00. Each column is split into six 10-minute
 * cells, coloured by a status read from SharedPreferences, or from the samples given with
 * setDrawData when there are any.
 */
public class SleepView extends View {

    /**
     * 画笔
     */
    private Paint paint;
    /**
     * 绘制的数据
     */
    private List<SlpData> data;
    /**
     * 上下文
     */
    private Context context;
    private int width;
    private int height;
    private String TAG = "SleepView";

    public SleepView(Context context, List<SlpData> data) {
        super(context);
        this.context = context;
        this.data = data;
        paint = new Paint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(226, 238, 238));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        String date = DateUtilSDF.format(new Date(),
                "yyyyMMddHHmmss");
        String hour = date.substring(8, 12);
        int i = 0;
        int iStatus = 0;
        int time2 = 0;
        String strTime = hour.substring(0, 2);
        int time = Integer.parseInt(strTime);
        strTime = hour.substring(2, 4);
        time2 = Integer.parseInt(strTime);
        paint.setStrokeWidth(2.0f);
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        paint.setTextSize(14.0f);
        paint.setColor(Color.BLACK);
        canvas.drawText("-", width, height, paint);
        canvas.drawText("-", 0, height, paint);
        paint.setStrokeWidth(2.0f);
        int iDay = 0;
        Calendar cal = Calendar.getInstance();
        iDay = cal.get(Calendar.DAY_OF_WEEK);
        // Monday = 1 ... Sunday = 7
        if (iDay == 1) {
            iDay = 7;
        } else {
            iDay -= 1;
        }
        int iNow = 0;
        int k;
        // Preference files are named Slp1 to Slp7 for Monday to Sunday, so this opens today's
        // file, used for hours 9 to 23.
        SharedPreferences sp = context.getSharedPreferences("Slp" + iDay, Context.MODE_PRIVATE);
        // Samples ("yyyy-MM-dd HH:mm...") go to the cell of their hour and ten minutes under the
        // same key; a later one in a cell replaces an earlier one, as in the preferences.
        Map<String, Integer> cells = null;
        // A non-empty list replaces the preferences for every cell, and any cell it lacks reads as
        // 0, so that cell is left blank.
        if (data != null && !data.isEmpty()) {
            cells = new HashMap<String, Integer>();
            for (SlpData sample : data) {
                String t = sample.getTime();
                // Example: a time with hour 23 and minute 47 gives hour 23 and minute digit 4, key
                // SlpHour2340MtStatus, the cell for 23:40 to 23:49; parsing the hour drops any
                // leading zero to match the keys built in the loop below.
                cells.put("SlpHour" + Integer.parseInt(t.substring(11, 13)) + t.charAt(14) + "0MtStatus",
                        sample.getStatus());
            }
        }
        for (i = 0; i < 24; i++) {
            iNow = i + 9;
            if (iNow >= 24) {
                iNow -= 24;
                // Hours after midnight come from the next day's preferences
                sp = context.getSharedPreferences("Slp" + cal.get(Calendar.DAY_OF_WEEK), Context.MODE_PRIVATE);
            }
            for (k = 0; k < 6; k++) {
                // Column i covers hour i+9, and row k covers minutes k*10 to k*10+9 of it, stacked
                // upward from the label strip.
                String tag = "SlpHour" + iNow + Integer.toString(k) + "0MtStatus";
                iStatus = cells == null ? sp.getInt(tag, 0)
                        : (cells.containsKey(tag) ? cells.get(tag) : 0);
                Log.e(TAG, "onDraw: " + tag + " iStatus " + iStatus);
                // Only statuses 12 and 13 are painted; any other value, including the default 0,
                // leaves the cell blank.
                if (iStatus == 12) {
                    paint.setColor(getResources().getColor(R.color.light_blue));
                    paint.setStyle(Paint.Style.FILL);
                    // The width is split into 26 equal columns, of which the first 24 hold hours;
                    // with width 520, column i spans x from 20i to 20i+20. Each row is height/6
                    // tall, counted upward from 20 pixels above the bottom.
                    canvas.drawRect(i * width / (24 + 2), height - 20 - height * (k + 1) / 6,
                            (i + 1) * width / (24 + 2), height - 20 - height * k / 6, paint);
                } else if (iStatus == 13) {
                    paint.setColor(getResources().getColor(R.color.deep_green));
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(i * width / (24 + 2), height - 20 - height * (k + 1) / 6,
                            (i + 1) * width / (24 + 2), height - 20 - height * k / 6, paint);
                }
            }
        }
        for (i = 0; i < 25; i++) {
            paint.setStrokeWidth(1.0f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getResources().getColor(R.color.gray));
            paint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));
            // Line i sits on the right edge of column i, so the 25 lines close off columns 0 to
            // 24.
            canvas.drawRect(width / (24 + 2) * (i + 1), 0, width / (24 + 2) * (i + 1) + 1, height - 20, paint);
            paint.setPathEffect(null);
            paint.setTextSize(30);
            paint.setColor(Color.GRAY);
            // Every third line gets hour i+9 wrapped past 23, giving the labels 9, 12, 15, 18, 21,
            // 0, 3, 6 and 9.
            if ((i + 9) >= 24 && i % 3 == 0) {
                canvas.drawText(Integer.toString(i + 9 - 24), width / (24 + 2) * (i + 1), height, paint);
            } else if (i % 3 == 0) {
                canvas.drawText(Integer.toString(i + 9), width / (24 + 2) * (i + 1), height, paint);
            }
        }
    }

    /**
     * 设置要画的数据
     */
    public void setDrawData(List<SlpData> data) {
        this.data = data;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
