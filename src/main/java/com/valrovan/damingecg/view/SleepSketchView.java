/*
 * Draws two concentric ring gauges whose 270-degree tracks start at the top and run clockwise,
 * filled in proportion to a sleep time and a breath average, with two guide lines and fixed
 * labels. Every position is a multiple of one dimension resource, so the geometry is fixed at
 * construction and only the two values change between draws.
 */
package com.valrovan.damingecg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.MainLayoutActivity;
import com.valrovan.damingecg.base.BaseApplication;

public class SleepSketchView extends View {
    private float unit;
    private float circleWidth;
    private RectF innerRect, outerRect, spareRect, spareRect2;
    private Paint paint;
    Context context;
    
    private float sleepTime; //睡眠时间
    private float breathAverage;
    private int turnOverTimes;
    
    public SleepSketchView(Context context, float sleepTime , float breathAverage, int turnOverTimes) {
        super(context);
        this.context = context;
        this.sleepTime = sleepTime;
        this.breathAverage = breathAverage;
        this.turnOverTimes = turnOverTimes;
        
        // Every coordinate and size below is a multiple of this unit, so changing the resource
        // scales the whole drawing.
        unit = getResources().getDimension(R.dimen.historyscore_tb);
        circleWidth = unit * 1.4f;
        
        paint = new Paint();
        paint.setAntiAlias(true);
        
        outerRect = new RectF();
        spareRect = new RectF();
        innerRect = new RectF();
        spareRect2 = new RectF();
        
        // Both rectangles are centred near (5.8, 5.85) units, the point the guide lines in onDraw
        // run to.
        outerRect.set(unit * 0.8f, unit * 0.9f, unit * 10.8f, unit * 10.8f);
        innerRect.set(unit * 2.2f, unit * 2.3f, unit * 9.4f, unit * 9.4f);
        
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.END_OF);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.setLayoutParams(p);
    }
    
    /**
     * Stores the new values without invalidating, so they appear only on the next onDraw;
     * turnOverTimes stays as given to the constructor.
     */
    public void setSleepTime(float sleepTime,float breathAverage) {
        this.sleepTime = sleepTime;
        this.breathAverage=breathAverage;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        paint.setStrokeWidth(circleWidth * 0.1f);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        
        paint.setStrokeWidth(circleWidth);
        // setColor also resets the alpha to that of the colour, which is why each setAlpha follows
        // its setColor.
        paint.setColor(getResources().getColor(R.color.white));
        paint.setAlpha(204);
        canvas.drawArc(outerRect, -90, 270, false, paint);
        paint.setColor(getResources().getColor(R.color.deep_green));
        paint.setAlpha(255);
        // The sweep is 33 degrees per unit of sleepTime, so 8 gives 264 of the 270-degree track
        // and values above about 8.18 run past the track's end; the inner arc below scales
        // breathAverage the same way.
        canvas.drawArc(outerRect, -90, sleepTime * 33, false, paint);
        
        paint.setColor(getResources().getColor(R.color.sleep_circle));
        paint.setAlpha(0);
        canvas.drawArc(innerRect, -90, 270, false, paint);
        paint.setColor(getResources().getColor(R.color.green));
        paint.setAlpha(255);
        canvas.drawArc(innerRect, -90, breathAverage * 33, false, paint);
        
        paint.setColor(getResources().getColor(R.color.sleep_circle));
        paint.setAlpha(204);
        paint.setStrokeWidth(unit * 0.2f);
        // The vertical line runs from the top edge down to the ring centre, marking where both
        // arcs start at -90 degrees; the horizontal one runs from the left edge to the centre,
        // marking the 180-degree end of the tracks.
        canvas.drawLine(5.8f * unit, 0, 5.8f * unit, 5.75f * unit, paint);
        canvas.drawLine(0, 5.8f * unit, 5.9f * unit, 5.8f * unit, paint);
        
        if(MainLayoutActivity.currentLanguage == 2){
            paint.setTextSize(0.8f * unit);
        } else{
            paint.setTextSize(1.0f * unit);
        }
        
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.black));
        
        canvas.drawText(BaseApplication.resource.getString(R.string.deep_sleep_time), 0.6f * unit, 1.3f * unit, paint);
        canvas.drawText( BaseApplication.resource.getString(R.string.shallow_sleep_time), 0.6f * unit, 2.7f * unit, paint);
        
        // The two hour labels use one fixed size whatever the language.
        paint.setTextSize(0.8f * unit);
        canvas.drawText("8h", 0, 5.5f * unit, paint);
        canvas.drawText("8h", 1.85f * unit, 5.5f * unit, paint);
    }

}
