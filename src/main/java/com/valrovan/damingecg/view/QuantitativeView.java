/*
 * Draws a circular dial that depends on the time of day. First it draws a grey circle bitmap. On
 * top of that come two pie wedges whose angles are chosen from the current hour, then an overlay
 * bitmap, then one of twelve time bitmaps picked by the current two-hour slot. Each onDraw
 * refreshes the calendar before anything reads the hour, then calls setTime_12, set_angles and
 * set_real_sweepAngle in that order, because the drawing reads the fields they set. The wedge size
 * scales with the width of the first bitmap.
 */
package com.valrovan.damingecg.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.valrovan.damingecg.R;

import java.util.Calendar;

//人体呼吸心跳评估
public class QuantitativeView extends View {
    private Context context;
    /**
     * The inset of the wedges from the bitmap edge; each draw recomputes it as 18/720 of the
     * bitmap width.
     */
    private float back_gauge = 18;
    private float startAngle;
    private float sweepAngle;
    /**
     * The sweep of the second, covering wedge, which is 5 degrees shorter than sweepAngle.
     */
    private float real_sweepAngle;
    private int mWidth;
    private Bitmap quantitative_circle_01;
    private Bitmap quantitative_circle_02;
    private Bitmap timeBitmap;
    private Calendar calendar;

    /**
     * A two-hour slot index from 0 to 11, used as the index into time_dramable.
     */
    private int time_12;
    private int[] time_dramable = {
            R.drawable.time_01, R.drawable.time_02, R.drawable.time_03,
            R.drawable.time_04, R.drawable.time_05, R.drawable.time_06,
            R.drawable.time_07, R.drawable.time_08, R.drawable.time_09,
            R.drawable.time_10, R.drawable.time_11, R.drawable.time_12};

    public QuantitativeView(Context context) {
        this(context, null);
    }

    /**
     * Also used when the view is inflated from a layout; loads the circle bitmaps.
     */
    public QuantitativeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        quantitative_circle_01 = BitmapFactory.decodeResource(context.getResources(), R.drawable.breath_assess_grey1);
        quantitative_circle_02 = BitmapFactory
                .decodeResource(context.getResources(),
                        R.drawable.breath_assess_03);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Must be refreshed before setTime_12 and set_angles, which both read the hour from it.
        calendar = Calendar.getInstance();

        setTime_12();
        // The second wedge starts at the same angle but ends 5 degrees sooner, so a 5-degree strip
        // of annulus_01 stays visible at the far end. For example, between 9:00 and 14:59 the
        // first wedge covers 225 to 315 degrees and the second covers 225 to 310.
        set_angles(startAngle, sweepAngle);
        set_real_sweepAngle(sweepAngle - 5);

        Paint p = new Paint();
        p.setAntiAlias(true);
        try {
            canvas.drawBitmap(quantitative_circle_01, 0, 0, p);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mWidth = quantitative_circle_01.getWidth();
        // For example, a 720 px wide bitmap gives an inset of 18 px, and a 360 px one gives 9 px.
        back_gauge = ((float) (mWidth * 18)) / 720;
        p.setColor(getResources().getColor(R.color.annulus_01));
        // The width is used for both sides of the bounds, so the wedges sit inside a square of the
        // bitmap's width whatever its height is.
        canvas.drawArc(new RectF(back_gauge, back_gauge, mWidth - back_gauge, mWidth - back_gauge), startAngle,
                sweepAngle, true, p);
        p.setColor(getResources().getColor(R.color.annulus_02));
        canvas.drawArc(new RectF(back_gauge, back_gauge, mWidth - back_gauge, mWidth - back_gauge), startAngle,
                real_sweepAngle, true, p);
        try {
            canvas.drawBitmap(quantitative_circle_02, 0, 0, p);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Decodes the time bitmap again on every draw.
        set_draw_bitmap();
        try {
            canvas.drawBitmap(timeBitmap, 0, 0, p);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each onDraw overwrites this with sweepAngle minus 5, so a value set from outside lasts only
     * until the next draw.
     */
    public float set_real_sweepAngle(float sweepAngle) {
        this.real_sweepAngle = sweepAngle;
        return real_sweepAngle;
    }

    private void set_angles(float startAngle, float sweepAngle) {
        // Hours 9 to 14 give a 90-degree wedge from 225, hours 15 to 20 give a 90-degree wedge
        // from 315, and every other hour gives a 180-degree wedge from 45.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        if (hour >= 9 && hour < 15) {
            startAngle = 225;
            sweepAngle = 90;
        } else if (hour >= 15 && hour < 21) {
            startAngle = 315;
            sweepAngle = 90;
        } else {
            startAngle = 45;
            sweepAngle = 180;
        }
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
    }

    //获取当前时间段
    private int setTime_12() {

        // Two-hour slots start at odd hours; for example, 14:00 gives 7 and selects
        // time_dramable[7]. Hours 23 and 0 fall to slot 0, so every hour maps into 0..11.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour >= 1 && hour < 3) {
            time_12 = 1;
        } else if (hour >= 3 && hour < 5) {
            time_12 = 2;
        } else if (hour >= 5 && hour < 7) {
            time_12 = 3;
        } else if (hour >= 7 && hour < 9) {
            time_12 = 4;
        } else if (hour >= 9 && hour < 11) {
            time_12 = 5;
        } else if (hour >= 11 && hour < 13) {
            time_12 = 6;
        } else if (hour >= 13 && hour < 15) {
            time_12 = 7;
        } else if (hour >= 15 && hour < 17) {
            time_12 = 8;
        } else if (hour >= 17 && hour < 19) {
            time_12 = 9;
        } else if (hour >= 19 && hour < 21) {
            time_12 = 10;
        } else if (hour >= 21 && hour < 23) {
            time_12 = 11;
        } else {
            time_12 = 0;
        }
        return time_12;
    }

    //获取bitmap
    private void set_draw_bitmap() {

        // time_12 is always between 0 and 11, so this loop always finds a match and sets
        // timeBitmap.
        for (int i = 0; i < time_dramable.length; i++) {
            if (i == time_12) {
                timeBitmap = BitmapFactory.decodeResource(context.getResources(), time_dramable[i]);
                return;
            }
        }
    }

    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}
