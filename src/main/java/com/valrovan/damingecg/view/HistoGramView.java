/*
 * Draws a bar chart on a plain View from arrays handed to setParams, which keeps the references
 * and invalidates. onDraw fits a plot box inside the padding, draws the axes and y ticks, then one
 * bar per index. tickY maps a tick index to a pixel height. valueY maps a value to a height
 * through tickValue, which parses the y labels again on every call.
 */
package com.valrovan.damingecg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * Bar chart: one bar per x label, with the y labels as the axis ticks. The ticks are evenly
 * spaced and a value is placed between the two ticks around it, so uneven tick steps (for
 * example ..., 16000, 20000) still read right. The colours are: axis and text, bars, last bar.
 */
public class HistoGramView extends View {

    private String[] xLabels = new String[0];
    private String[] yLabels = new String[0];
    private int[] values = new int[0];
    private int axisColor = Color.BLACK;
    private int barColor = Color.BLUE;
    private int lastBarColor = Color.RED;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HistoGramView(Context context) {
        super(context);
    }

    public HistoGramView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param xLabels one label per bar
     * @param yLabels ascending tick values, as numbers in text
     * @param values  one value per bar
     * @param colors  axis and text, bars, last bar; missing entries keep their defaults
     */
    public void setParams(String[] xLabels, String[] yLabels, int[] values, List<Integer> colors) {
        this.xLabels = xLabels;
        this.yLabels = yLabels;
        this.values = values;
        if (colors != null) {
            if (colors.size() > 0) axisColor = colors.get(0);
            if (colors.size() > 1) barColor = colors.get(1);
            if (colors.size() > 2) lastBarColor = colors.get(2);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float textSize = 10 * density;
        paint.setTextSize(textSize);

        // The left margin is the width of six zeros at the text size, room for y labels. The
        // bottom margin leaves space for x labels drawn 1.3 text heights under the axis.
        float left = getPaddingLeft() + paint.measureText("000000");
        float right = getWidth() - getPaddingRight() - 4 * density;
        float top = getPaddingTop() + textSize;
        float bottom = getHeight() - getPaddingBottom() - textSize * 1.6f;
        // A view too small for these margins draws nothing, not even the axes.
        if (right <= left || bottom <= top) {
            return;
        }

        // Axes and ticks.
        paint.setColor(axisColor);
        paint.setStrokeWidth(density);
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);
        int ticks = yLabels.length;
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < ticks; i++) {
            float y = tickY(i, top, bottom);
            canvas.drawLine(left - 3 * density, y, left, y, paint);
            canvas.drawText(yLabels[i], left - 5 * density, y + textSize / 3, paint);
        }

        // Bars, each in the middle half of its slot.
        int n = Math.min(xLabels.length, values.length);
        if (n == 0) {
            return;
        }
        // With a plot 400 px wide and 5 bars, each slot is 80 px, and bar 0 spans left + 20 to
        // left + 60.
        float slot = (right - left) / n;
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < n; i++) {
            float cx = left + slot * (i + 0.5f);
            float y = valueY(values[i], top, bottom);
            paint.setColor(i == n - 1 ? lastBarColor : barColor);
            canvas.drawRect(cx - slot / 4, y, cx + slot / 4, bottom, paint);
            paint.setColor(axisColor);
            canvas.drawText(xLabels[i], cx, bottom + textSize * 1.3f, paint);
            if (values[i] > 0) {
                canvas.drawText(Integer.toString(values[i]), cx, y - 2 * density, paint);
            }
        }
    }

    private float tickY(int i, float top, float bottom) {
        if (yLabels.length < 2) {
            return bottom;
        }
        // Tick i sits at the fraction i / (count - 1) of the height, so the first tick is on the
        // axis and the last at top. With fewer than two labels, every tick falls on the axis.
        return bottom - (bottom - top) * i / (yLabels.length - 1);
    }

    /** Height of a value: linear between the two ticks around it, clamped to the axis. */
    private float valueY(int value, float top, float bottom) {
        int ticks = yLabels.length;
        if (ticks < 2) {
            return bottom;
        }
        float prev = tickValue(0);
        // Values at or under the first tick sit on the axis; values past the last tick are clamped
        // to top.
        if (value <= prev) {
            return bottom;
        }
        for (int i = 1; i < ticks; i++) {
            float next = tickValue(i);
            if (value <= next) {
                // Ticks 0, 4000, 8000, 16000, 20000 and value 12000 fall in the 8000..16000 step
                // with part 0.5, so the bar ends halfway between ticks 2 and 3. A repeated tick
                // value gives part 1 instead of dividing by zero.
                float part = next > prev ? (value - prev) / (next - prev) : 1;
                float y0 = tickY(i - 1, top, bottom);
                return y0 - (y0 - tickY(i, top, bottom)) * part;
            }
            prev = next;
        }
        return top;
    }

    private float tickValue(int i) {
        // A y label that is not a number throws NumberFormatException while drawing.
        return Float.parseFloat(yLabels[i]);
    }
}
