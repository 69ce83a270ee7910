/*
 * Draws a ring progress gauge: a gray full circle, a green arc that grows clockwise from the top,
 * and a percentage number in the middle. Before the first draw, a pre-draw listener starts a
 * background DrawThread. The thread steps arc_value and text_value together and calls
 * postInvalidate after each step, so onDraw reads those shared fields as they change.
 * set_breath_value must be called before that first pre-draw pass, because it sets how many steps
 * the thread runs.
 */
package com.valrovan.damingecg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.valrovan.damingecg.R;

public class DialogArcView extends View {
    private Paint paint;
    private RectF rectF;

    private float arc_value;
    private int text_value;
    private int breath_value;
    /**
     * Every size in this view is a multiple of tb, read from the historyscore_tb dimension when
     * the view is built.
     */
    private float tb = getResources().getDimension(R.dimen.historyscore_tb);
    private float circle_width = 1f*tb;
    public void set_breath_value(int breath_value) {
        this.breath_value = breath_value;
    }

    public DialogArcView(Context context) {
        super(context);
        paint=new Paint();
        paint.setAntiAlias(true);

        rectF=new RectF();
        // The oval is inset 0.5 tb from the 14 tb square so half of the 1 tb stroke stays inside;
        // e.g. tb = 10 px gives an oval from 5 to 130 px in a 140 px view.
        rectF.set(0.5f*tb,0.5f*tb,13f*tb,13f*tb);
        setLayoutParams(new ViewGroup.LayoutParams((int)(14f*tb), (int)(14f*tb)));
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Returning false skips this one draw pass; removing the listener keeps later
                // passes from starting another thread.
                new DrawThread();
                getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
            });
    }
    class DrawThread implements Runnable{
        private Thread thread;
        private int state;
        private int count;
        public DrawThread(){
            thread=new Thread(this);
            thread.start();
        }
        @Override
        public void run() {
            // State 0 waits 200 ms once; state 1 then adds 3.6 degrees every 15 ms, so 100 steps
            // fill the 360-degree ring and show 100. As a do-while, a breath_value of 0 still runs
            // the 200 ms wait once and then ends with no green arc.
            do {
                switch (state) {
                    case 0:
                        try {
                            Thread.sleep(200);
                            state=1;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        try {
                            Thread.sleep(15);
                            arc_value+=3.6f;
                            text_value++;
                            count++;
                            postInvalidate();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }while(count<breath_value);
        }
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStrokeWidth(circle_width);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(R.color.gray));
        // Both arcs start at -90 degrees, the top of the oval, so the green sweep of arc_value is
        // laid over the gray circle from there.
        canvas.drawArc(rectF,-90,360,true,paint);
        paint.setColor(getResources().getColor(R.color.green));
        canvas.drawArc(rectF,-90,arc_value, false,paint);
        paint.setColor(getResources().getColor(R.color.background));
        paint.setStrokeWidth(0.1f*tb);

        paint.setTextSize(6f*tb);
        paint.setStyle(Paint.Style.FILL);
        // The number and the "%" share the 8.5 tb baseline; the number starts at a fixed 3.2 tb
        // without measuring, so its centring depends on how many digits it has.
        canvas.drawText(text_value+"",3.2f*tb,8.5f*tb,paint);
        paint.setTextSize(3f*tb);
        canvas.drawText("%",9.5f*tb,8.5f*tb,paint);
    }
}
