/*
 * Draws a white box with three shaded curves across thirds of its width, joining the four
 * heartRate values in turn. The width and height come from the constructor, not from layout.
 * onDraw reads heartRate[0] to heartRate[3], so the array needs at least four entries.
 */
package com.valrovan.damingecg.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

@SuppressLint({"DrawAllocation", "ViewConstructor"})
public class HeartRateAbberrance extends View {
    private int width;
    private int height;
    private int[] heartRate;

    public HeartRateAbberrance(Context context, int[] heartRate, int width , int height) {
        super(context);
        this.heartRate = heartRate;
        this.height = height;
        this.width = width;
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        RectF rectF = new RectF(0, 0, width, height);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(rectF, paint);
        //绘制心率曲线
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GREEN);
        Path path = new Path();
        // Each y is height / 80 * value in integer math; e.g. height 400 gives 5 px per unit, so
        // 60 lands at y 300. With a height under 80 the factor is 0 and every point sits on the
        // top edge.
        path.moveTo(0, height / 80 * heartRate[0]);
        // The control point is the middle of the third at y 0, which bends each curve toward the
        // top edge.
        path.quadTo((0 + width / 3) / 2, 0, width / 3, height / 80 * heartRate[1]);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        // The same path is extended down to the bottom edge and filled at alpha 5, lightly shading
        // the area under the curve.
        paint.setAlpha(5);
        path.lineTo(width / 3, height);
        path.lineTo(0, height);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAlpha(255);
        path.reset();
        path.moveTo(width / 3, height / 80 * heartRate[1]);
        path.quadTo((width / 3 * 2 + width / 3) / 2, 0, width / 3 * 2, height / 80 * heartRate[2]);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(5);
        path.lineTo(width / 3 * 2, height);
        path.lineTo(width / 3, height);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAlpha(255);
        path.reset();
        path.moveTo(width / 3 * 2, height / 80 * heartRate[2]);
        path.quadTo((width + width / 3 * 2) / 2, 0, width, height / 80 * heartRate[3]);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(5);
        path.lineTo(width, height);
        path.lineTo(width / 3 * 2, height);
        canvas.drawPath(path, paint);
    }
}
