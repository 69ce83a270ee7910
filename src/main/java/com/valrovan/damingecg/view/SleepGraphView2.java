/*
 * Renders one SleepGraphData2 window: a totals line, three labelled horizontal bands, coloured
 * blocks placed by timestamp, and hour labels underneath. setData only stores the object and
 * invalidates. onDraw reads the start and end times, size, and each sample's time and status. All
 * x positions come from the one scale perMs, so blocks and hour labels line up.
 */
package com.valrovan.damingecg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.data.SleepGraphData2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Sleep graph of one time window: the deep and light totals on top, then three bands (awake,
 * light, deep) over a time axis, with one block per sampled minute in the band of its state.
 * Colours follow the sleep page's legend: light green, deep blue; awake is orange.
 */
public class SleepGraphView2 extends View {

    private static final int COLOR_DEEP = Color.parseColor("#0000FF");
    private static final int COLOR_LIGHT = Color.parseColor("#00FF00");
    private static final int COLOR_AWAKE = Color.parseColor("#FFA000");
    /** Hours between time-axis labels. */
    private static final int LABEL_HOURS = 3;

    private SleepGraphData2 data;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm", Locale.US);

    public SleepGraphView2(Context context) {
        super(context);
    }

    public SleepGraphView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Null shows "no sleep data". */
    public void setData(SleepGraphData2 data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float textSize = 12 * density;
        paint.setTextSize(textSize);
        paint.setColor(Color.DKGRAY);

        // Empty data or a window with no positive length shows sleep_none instead. The length
        // check also keeps perMs below from dividing by zero.
        if (data == null || data.size() == 0 || data.getEndTime() <= data.getStartTime()) {
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(getContext().getString(R.string.sleep_none), getWidth() / 2f,
                    getHeight() / 2f, paint);
            return;
        }

        String[] bands = {
                getContext().getString(R.string.sleep_awake),
                getContext().getString(R.string.sleep_light),
                getContext().getString(R.string.sleep_deep)};
        // The left margin fits the widest band name, since names are right-aligned just left of
        // the plot. The top leaves three text heights for the totals line.
        float left = getPaddingLeft() + 8 * density + Math.max(paint.measureText(bands[0]),
                Math.max(paint.measureText(bands[1]), paint.measureText(bands[2])));
        float right = getWidth() - getPaddingRight() - 8 * density;
        float top = getPaddingTop() + textSize * 3;
        float bottom = getHeight() - getPaddingBottom() - textSize * 2;
        if (right <= left || bottom <= top) {
            return;
        }

        // Totals.
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(bands[2] + " " + duration(data.getDeepMinutes()) + "    " + bands[1] + " "
                + duration(data.getLightMinutes()), getPaddingLeft() + 8 * density, textSize * 1.5f, paint);

        // Bands and their names.
        float bandHeight = (bottom - top) / 3;
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < 3; i++) {
            float y = top + bandHeight * i;
            paint.setColor(Color.LTGRAY);
            canvas.drawLine(left, y, right, y, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(bands[i], left - 4 * density, y + bandHeight / 2 + textSize / 3, paint);
        }
        canvas.drawLine(left, bottom, right, bottom, paint);

        // One block per sampled minute.
        long start = data.getStartTime();
        float perMs = (right - left) / (data.getEndTime() - start);
        // SleepGraphData2.MINUTE times perMs gives one sample's width in pixels, never narrower
        // than 1 px, so a long window still shows every sample.
        float minuteWidth = Math.max(1, SleepGraphData2.MINUTE * perMs);
        for (int i = 0; i < data.size(); i++) {
            long t = data.getTime(i);
            // Samples outside [start, end) are skipped, and min(right, ...) trims a block at the
            // right edge.
            if (t < start || t >= data.getEndTime()) {
                continue;
            }
            int band;
            int status = data.getStatus(i);
            // Any status that is neither deep nor light, unknown values included, is drawn as
            // awake in band 0.
            if (status == SleepGraphData2.STATUS_DEEP) {
                band = 2;
                paint.setColor(COLOR_DEEP);
            } else if (status == SleepGraphData2.STATUS_LIGHT) {
                band = 1;
                paint.setColor(COLOR_LIGHT);
            } else {
                band = 0;
                paint.setColor(COLOR_AWAKE);
            }
            // A 480 px plot over an 8 h window gives 1 px per minute, so a sample 2 h after start
            // lands 120 px right of left.
            float x = left + (t - start) * perMs;
            float y = top + bandHeight * band;
            canvas.drawRect(x, y + 2 * density, Math.min(right, x + minuteWidth), y + bandHeight - 2 * density, paint);
        }

        // Time axis: every LABEL_HOURS hours from the first whole hour.
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        Calendar tick = Calendar.getInstance();
        tick.setTimeInMillis(start);
        tick.set(Calendar.MINUTE, 0);
        tick.set(Calendar.SECOND, 0);
        tick.set(Calendar.MILLISECOND, 0);
        // Rounds up to the first whole hour at or after start, then on to an hour divisible by
        // LABEL_HOURS. A start of 22:40 gives 23:00, then 00:00.
        while (tick.getTimeInMillis() < start) {
            tick.add(Calendar.HOUR_OF_DAY, 1);
        }
        while (tick.get(Calendar.HOUR_OF_DAY) % LABEL_HOURS != 0) {
            tick.add(Calendar.HOUR_OF_DAY, 1);
        }
        // Labels go on up to and including the end time, using the device's default time zone.
        while (tick.getTimeInMillis() <= data.getEndTime()) {
            float x = left + (tick.getTimeInMillis() - start) * perMs;
            canvas.drawLine(x, bottom, x, bottom + 4 * density, paint);
            canvas.drawText(hourFormat.format(new Date(tick.getTimeInMillis())), x, bottom + textSize * 1.4f, paint);
            tick.add(Calendar.HOUR_OF_DAY, LABEL_HOURS);
        }
    }

    private String duration(int minutes) {
        String hour = getContext().getString(R.string.hour);
        String minute = getContext().getString(R.string.minute);
        if (minutes >= 60) {
            // 135 minutes gives 2, the hour string, 15, and the minute string; under 60 only the
            // minute form is used.
            return minutes / 60 + hour + minutes % 60 + minute;
        }
        return minutes + minute;
    }
}
