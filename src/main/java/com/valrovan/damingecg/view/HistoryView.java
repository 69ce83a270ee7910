/*
 * Draws a weekly line chart: a y axis from 0 to 100 with dashed grid lines, seven day labels on
 * the x axis, and one point per Data entry joined by green segments above a light filled band.
 * SetInfo hands in the values, and onDraw maps each one through YCoord on every draw. All geometry
 * comes from public fields scaled from one dimension resource.
 */
package com.valrovan.damingecg.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.valrovan.damingecg.R;

public class HistoryView extends View {

    private float sys_scale = getResources().getDimension(R.dimen.historyscore_tb);
    public float XPoint = sys_scale * 4;             //原点横坐标
    public float YPoint = sys_scale * 22;             //原点纵坐标
    public float XScale = sys_scale * 4.5f;             //X轴每格长度
    public float YScale = sys_scale * 4.5f;             //Y轴每格长度
    public float XLength = sys_scale * 29;             //X轴长度
    public float YLength = sys_scale * 20;             //Y轴长度
    public String[] XLabel = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};       //横轴刻度
    public String[] YLabel = {"0", "25", "50", "75", "100",};          //纵轴刻度
    public String Title;                            //标题

    public int[] Data;        //数据

    public HistoryView(Context context, AttributeSet attrs) {

        super(context, attrs);

    }

    public HistoryView(Context context) {

        super(context);

    }

    //此函数设置数据
    public void SetInfo(int[] Data) {
        // Keeps the caller's array itself and does not call invalidate, so new values appear only
        // when the view next draws.
        this.Data = Data;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        //初试化画笔
        Paint mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(12);

        Paint mLine = new Paint();
        mLine.setAntiAlias(true);
        mLine.setColor(getResources().getColor(R.color.green));
        mLine.setStrokeWidth(3);
        mLine.setStyle(Paint.Style.FILL_AND_STROKE);

        //画Y轴虚轴
        Paint mLineY = new Paint();
        mLineY.setAntiAlias(true);
        mLineY.setStyle(Paint.Style.STROKE);
        mLineY.setColor(Color.GRAY);
        mLineY.setAlpha(60);
        mLineY.setPathEffect(new DashPathEffect(new float[]{5, 5, 5, 5}, 1));


        // With YScale 4.5 and YLength 20 units, i runs 0 to 4 (4 × 4.5 = 18 < 20), one row per
        // YLabel entry; the baseline gets a label but no dashed line.
        for (int i = 0; YScale * i < YLength; i++) {
            if (i > 0) {
                canvas.drawRect(XPoint, YPoint - YScale * i, XPoint + XLength, YPoint - YScale * i + 1, mLineY);
            }

            try {
                canvas.drawText(YLabel[i], XPoint - 22, YPoint - i * YScale + 5, mPaint);
            } catch (Exception e) {
            }

        }

        // With XScale 4.5 and XLength 29 units, i runs 0 to 6, one column per day. The label is
        // drawn first, so with a null or short Data the labels still appear and the catch drops
        // the rest of that step.
        for (int i = 0; XScale * i < XLength; i++) {
            //画刻度文字
            try {
                canvas.drawText(XLabel[i], XPoint + XScale * i - 10, YPoint + 20, mPaint);
                if (i > 0) {
                    if (YCoord(Data[i - 1]) != -999 && YCoord(Data[i]) != -999)
                        canvas.drawLine(XPoint + XScale * (i - 1), YCoord(Data[i - 1]), XPoint + XScale * i, YCoord(Data[i]), mLine);//画线

                }

                canvas.drawCircle(XPoint + XScale * i, YCoord(Data[i]), 5, mLine);
                //画区域
                Path path = new Path();
                // At i = 0 this reads Data[-1], which throws, so the filled band starts between
                // the first and second points.
                path.moveTo(XPoint + XScale * (i - 1), YCoord(Data[i - 1]));
                path.lineTo(XPoint + XScale * (i - 1), YPoint);
                path.lineTo(XPoint + XScale * i, YPoint);
                path.lineTo(XPoint + XScale * i, YCoord(Data[i]));
                path.close();
                Paint paint = new Paint();
                paint.setColor(Color.parseColor("#ddefd7"));
                paint.setAntiAlias(true);
                paint.setAlpha(60);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, paint);

            } catch (Exception e) {
            }

        }
    }

    /**
     * @param Y
     * @return 此函数由Y求得其在纵坐标上的像素
     */
    private int YCoord(int Y) {
        try {
            // YLabel[1] is the value of one grid step, 25, so a value of 25 sits one YScale above
            // YPoint and 100 reaches the top line; the result is truncated to whole pixels. If the
            // label cannot be parsed, the raw value itself is returned as the pixel.
            return (int) (YPoint - Y * YScale / (Integer.parseInt(YLabel[1])));
        } catch (Exception e) {
            return Y;
        }
    }
}
