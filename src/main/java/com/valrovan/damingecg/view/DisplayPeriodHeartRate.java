/*
 * Plots a day of values as a line chart over a grid. The grid has a left axis labelled 0 to 250 in
 * steps of 50, and 25 hourly vertical lines with a label every third hour. onSizeChanged splits
 * the view into 26 column units (mStartWidth) and 24 row units (mButtomHeight), and every draw
 * step places things with them. setDatas copies the list and color and asks for a redraw. onDraw
 * then draws the left axis, the bottom axis and finally the blue value line.
 */
package com.valrovan.damingecg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DisplayPeriodHeartRate extends View {
    private int mButtomHeight;
    private int mStartWidth;
    private int mEndWidth;
    private Paint mPaint;
    private int mWidth;
    private int mHeight;
    private List<Integer> mDatas=new ArrayList<>();
    private int paintColors;
    private int mTopHeight;

    public DisplayPeriodHeartRate(Context context) {
        this(context,null);
    }

    public DisplayPeriodHeartRate(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public DisplayPeriodHeartRate(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setDimension(int width, int heigth) {
    }

    public void setDatas(List<Integer> datas,int paintColors) {
        // Null or empty input returns early, so the chart keeps its previous data instead of being
        // cleared.
        if (datas == null|| datas.size()==0){
            return;
        }

        mDatas.clear();
        // The list is copied, so later changes to the caller's list don't reach the chart until
        // setDatas is called again.
        mDatas.addAll(datas);
        this.paintColors=paintColors;
        postInvalidate();

    }



    private void init() {
        mPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeWidth(1);
        mPaint.setColor(paintColors);
        setBackgroundColor(Color.parseColor("#F4F7FE"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDatas == null) {
            canvas.drawText("正在绘制页面", 100, 100, mPaint);
        } else {
            mPaint.setColor(paintColors);
            DrawLineLeft(canvas);
            drawLineAndTextButtom(canvas);
            drawTextTop(canvas);
        }
    }

    private void drawLineAndTextButtom(Canvas canvas) {
        // Labels are 4/5 of a column tall; each hour line runs from the baseline, two rows above
        // the bottom, up to 22 rows above the bottom.
        int textSize = mStartWidth * 4 / 5;
        int lineHeight = mHeight - mButtomHeight * 22;
        String text = "";
        for (int i = 0; i <= 24; i++) {
            mPaint.setTextSize(textSize);
            // i % 24 == 0 matches both 0 and 24, so both ends of the axis get the midnight label;
            // hours 1–11 become "1am"–"11am" and 13–23 become "1pm"–"11pm".
            if (i % 24 == 0) {
                text = "凌晨";
            } else if (i == 12) {
                text = "中午";
            } else if (i < 12) {
                text = Integer.toString(i) + "am";
            } else {
                text = Integer.toString(i - 12) + "pm";
            }
            mPaint.setColor(Color.parseColor("#6C7B8A"));
            mPaint.setStrokeWidth(1);
            // Hour i sits at column i + 2, leaving the first two columns for the value labels.
            canvas.drawLine((i + 2) * mStartWidth, mHeight - mButtomHeight * 2, (i + 2) * mStartWidth, lineHeight, mPaint);
            if (i % 3 == 0){
                int textX;
                // Each label starts one column left of its hour line: hour 0 at column 1, hour 24
                // at column 25.
                if (0 == i) {
                    textX=1;
                }else {
                    textX=i+1;
                }
                mPaint.setColor(Color.parseColor("#7A8FAC"));
                if (24==i){
                    textX=25;
                }
                canvas.drawText(text, textX * mStartWidth, mHeight - (mButtomHeight / 3), mPaint);
            }
        }

    }

    private void DrawLineLeft(Canvas canvas) {
        // The first grid line lies on the baseline and each later one is 5 rows higher; e.g.
        // height 480 gives 20 px rows and lines at y 440, 340, 240 and so on.
        int intervel = mButtomHeight;
        for (int i = 0; i < 6; i++) {
            String text = i * 50 + "";
            mPaint.setTextSize(mStartWidth);
            // The current paint color is saved and restored so the axis colors don't carry into
            // later drawing.
            int color = mPaint.getColor();
            if (i > 0) {
                intervel = mButtomHeight * 5;
            }
            int lineY = mHeight - mButtomHeight * 2 - i * intervel;
            mPaint.setColor(Color.parseColor("#7A8FAC"));
            mPaint.setStrokeWidth(1);
            canvas.drawText(text, mStartWidth / 10, lineY, mPaint);
            mPaint.setColor(Color.parseColor("#6C7B8A"));
            canvas.drawLine(2 * mStartWidth, lineY, mStartWidth * 26, lineY, mPaint);
            mPaint.setColor(color);
        }
    }

    private void drawTextTop(Canvas canvas) {
        drawLineChart(canvas, mDatas);
    }

    private void drawLineChart(Canvas canvas, List<Integer> datas) {
        int dataSize = datas.size();
        if (dataSize == 0 || dataSize == 1) {
            return;
        }
        // Each value adds one segment of four floats (start x, start y, stop x, stop y), the
        // layout drawLines expects.
        float points[] = new float[dataSize * 4];
        // baseline the values are measured from
        float baseY = mHeight - mButtomHeight * 2;
        float lastStartX = mStartWidth * 2;
        float lastStopY = mHeight - mButtomHeight * 2;
        for (int i = 0; i < datas.size(); i++) {
            float startY = lastStopY;
            float startX = lastStartX;
            float stopX = lastStartX + mStartWidth;
            // The first segment is vertical, rising from the baseline at column 2 to the first
            // value; each later segment moves one column right, so 25 values end at column 26.
            if (i == 0) {
                stopX = lastStartX;
            }
            // Values are scaled so that 240 spans the full view height; datas.get(i) * mHeight is
            // multiplied before the integer division, e.g. value 60 with height 480 gives 120 px
            // above the baseline.
            float stopY = baseY - datas.get(i) * mHeight / 240;
            addPoint(points, i, startX, startY, stopX, stopY);
            lastStopY = stopY;
            lastStartX = stopX;
        }
        mPaint.setStrokeWidth(5);
        mPaint.setColor(Color.parseColor("#299CFF"));
        mPaint.setPathEffect(new CornerPathEffect(50));
        canvas.drawLines(points, mPaint);

    }

    private void addPoint(float[] points, int i, float startX, float startY, float stopX, float stopY) {
        points[i * 4] = startX;
        points[i * 4 + 1] = startY;
        points[i * 4 + 2] = stopX;
        points[i * 4 + 3] = stopY;
    }

    private void drawBackGroudLines(Canvas canvas) {
        canvas.drawLine(0, 0, mWidth, 0, mPaint);
        canvas.drawLine(0, mHeight, mWidth, mHeight, mPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.e("TAG2", "onSizeChanged");
        mWidth = getWidth();
        mHeight = getHeight();
        // There are 26 columns (2 for labels, 24 for hours) and 24 rows; integer division leaves
        // any spare pixels unused at the right and bottom.
        mStartWidth = mWidth / 26;
        mButtomHeight = mHeight / 24;
    }
}
