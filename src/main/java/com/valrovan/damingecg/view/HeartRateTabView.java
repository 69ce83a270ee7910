/*
 * Draws a half-dial heart rate gauge: numbered labels, a red-yellow-green gradient band, tick
 * marks, an inner blue arc, a needle, and the value with "BPM". setMinValue and setMaxValue must
 * be called before setValue. setValue posts a message whose handler turns the value into angle
 * using those bounds, then invalidates. All drawing happens in draw, with the canvas shifted up 70
 * px, and each pass derives positions from the current width and height.
 */
package com.valrovan.damingecg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class HeartRateTabView extends View {
    //在这里创建自定义的view
    Context context;
    /**
     * angle is the needle position in 180ths of its sweep; start_radian and end_radian are canvas
     * degrees for the band, inner arc, ticks and labels, 0 to 180 by default.
     */
    int angle = 0;
    int start_radian =0;
    int end_radian =180;
    int c_angle1;
    private int maxvalue;
    private int minvalue;
    private int value;

    /**
     * Maps value to angle, the needle's share of the sweep in 180ths: min gives 0, max gives 180,
     * otherwise 180 × value / max. For example, max 200 and value 80 give 72.
     */
    Handler handler2 =new  Handler(){

        @Override
        public void handleMessage(Message msg) {
            if(value ==minvalue )
                angle =0;
            else if(value ==maxvalue )
                angle=180;
            else {
                Log.i("jia","0.5=======");
                double valueDouble=value;
                double maxDouble =maxvalue ;
                // Doubles keep the fraction; if max is 0 and value matches neither bound, share is
                // infinite or NaN and the int cast saturates or yields 0.
                double share =  valueDouble / maxDouble;
                angle= (int) (180*share);
                Log.i("jbl",angle+"========angle");
            }

            invalidate();
            super.handleMessage(msg);
        }
    };
    public HeartRateTabView(Context context) {
        super(context);
        this.context=context;
    }
    public HeartRateTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
    }
    public HeartRateTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
    }
    private int[] clrary = new int[6];
    private void initColorList(){
        clrary[0] = Color.RED;
        clrary[1] = Color.YELLOW;
        clrary[2] = Color.GREEN;
        clrary[3] = Color.YELLOW;
        clrary[4] = Color.RED;
    }
    public void setValue(int value)
    {
        this.value =value;
        // angle briefly holds the raw value; the posted message replaces it with the scaled angle
        // before the redraw it requests.
        angle = value;
        handler2.sendEmptyMessage(0);
    }
    public void setMaxValue(int maxvalue)
    {
        this.maxvalue =maxvalue;
    }
    public void setMinValue(int minvalue)
    {
        this.minvalue =minvalue;
    }
    public void setColors(int[] clrary)
    {
        // c_angle1 becomes the first band's share of 180, (clrary[1] - clrary[0]) / (max - min) ×
        // 180; e.g. bounds 60 and 100 over a 40–200 range give 45. It needs min and max set first
        // and clrary with at least two entries.
        double iDouble =  clrary[1]-clrary[0] ;
        double xDouble =  maxvalue -minvalue ;
        Log.i("jbl","iDouble:"+iDouble);
        Log.i("jbl","xDouble:"+xDouble);

        double k =iDouble/xDouble;
        Log.i("jbl","k:"+k);
        double f =   k*180;
        c_angle1=(int) f;
        Log.i("jbl",f+"=========c_angle1");
    }
    public void setStartRadian(int radian)
    {
        this.start_radian =radian;
    }
    public void setEndRadian(int radian)
    {
        // The argument is a sweep length added to the current start, so setStartRadian must come
        // first; e.g. start 150 plus 240 gives an end of 390.
        this.end_radian =start_radian +radian;
    }
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // All positions below are drawn 70 px higher than they are computed.
        canvas.translate(0, -70);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        int height=getHeight();
        int width=getWidth();
        getPaddingLeft();
        paint.setColor(Color.BLACK);
        int x1 =width /2-20;
        // The pivot (x0, y1) is at the horizontal centre, 100 px above the bottom; radius is a
        // third of the width.
        int y1 =height-100;
        int radius =width /3;
        int x0 =x1 +20;
        int x2 =radius -20;
        int x3=x1+23;
        paint.setStyle(Style.STROKE); //设置为空心
        // Labels step half of a sixth of the sweep; the default 180-degree sweep gives 15-degree
        // steps and 13 labels reading 0, 15, …, 180. The sweep must be at least 12 degrees so the
        // integer step is at least 1.
        int sum =(end_radian -start_radian )/6;
        Log.i("jbl",maxvalue +"=========max");
        paint.setTextSize(24);
        int a = -1;
        for (int i = start_radian ;i<=end_radian ;i = (int) (i + sum / 2.0))
        {
            a++;
            double ix = i * Math.PI / 180;
            int x = (int) (x1 + 10 + ( radius + 30) * Math.cos(ix));
            // Labels below 250 degrees move left 8 px (12 px for the second label), and the others
            // move right 6 px.
            if (i < 250) {       //改变坐标轴绘制各位置
                x = x-8;                   //坐标轴字的起始位置
                if (a == 1) {
                    x = x - 4;
                }
            }
            else {
                x = x + 6;
            }
            int y = (int) (y1 + (radius + 20) * Math.sin(ix));

            canvas.drawText(a*15+"", x, y, paint);
        }
        paint.setColor(Color.WHITE);
        // SweepGradient positions are fractions of a full turn around the pivot, starting at 3
        // o'clock, so the colors sit at fixed canvas angles whatever start_radian is.
        paint.setShader(new SweepGradient(x0, y1, new int[] { Color.RED,
                Color.YELLOW, Color.GREEN,
                Color.YELLOW, Color.RED },
                new float[] { 0.564f,  0.638f, 0.787f, 0.861f, 1.083f }));


        paint.setStrokeWidth(40);
        // The band's oval is centred horizontally on x0 and is 10 px shorter than it is wide.
        RectF oval2 = new RectF(x1 - radius+20, y1-radius+10, x1
                + radius+20, y1 + radius);
        canvas.drawArc(oval2, start_radian , (end_radian -start_radian ), false, paint);
        paint.setStrokeWidth(5);

        Paint paint2 = new Paint();
        Paint paint3=new Paint();
        paint3.setStrokeWidth(3); //线宽
        paint3.setTextSize(40);
        paint3.setColor(Color.BLACK);
        paint2.setStyle(Style.STROKE); //设置为空心
        paint2.setColor(Color.BLACK);

        // A tick every 20 degrees runs from radius x2 + 5 to x2 + 10 around (x3, y1), which is 3
        // px right of the pivot.
        for (int i = start_radian ;i<=end_radian ;i+=20)
        {
            double innerRadius=x2+5;
            double radians = i * Math.PI / 180;
            double innerDy = innerRadius * Math.sin(radians);
            double innerX=  x3 + innerRadius * Math.cos(radians);
            int x4 = (int) innerX;
            int y4 = (int) (y1 + innerDy);

            double outerRadius =x2+10;
            double outerY = y1+outerRadius * Math.sin(radians);
            int x6 = (int) (x3 + outerRadius* Math.cos(radians));
            int y6 = (int) (outerY);

            canvas.drawLine(x4,y4, x6, y6, paint2); //第上刻度线

        }

        Log.e("HeartRateView",  "draw:"+angle);

        // Angle 0–180 maps to 150–390 canvas degrees, a 240-degree clockwise sweep from lower left
        // over the top; e.g. angle 90 gives 270, pointing straight up. The needle is radius - 70
        // px long.
        int needleDegrees = angle*4/3+150;
        int needleLength = x2-50;
        double needleX = x0 + needleLength * Math.cos(needleDegrees * Math.PI / 180);
        double needleY = y1 + needleLength * Math.sin(needleDegrees * Math.PI / 180);
        int x5 =(int) needleX;
        int y5 =(int) needleY;
        paint2.setColor(Color.BLUE);        //画中心室圆
        paint2.setStrokeWidth(2);
        RectF rectF = new RectF(x0 - radius/2, y1 - radius/2, x0+ radius/2 , y1
                + radius/2 );
        canvas.drawArc(rectF, start_radian , (end_radian -start_radian ), false, paint2);
        setPaintColor(paint2,angle);

        paint2.setStrokeWidth(6);
        paint2.setStyle(Style.FILL);
        canvas.drawLine(x0, y1, x5, y5, paint2);        //画指针
        canvas.drawCircle(x0,y1,5,paint2);              //画中心点
        paint2.setTextSize(60);          //画文字
        String res = Integer.toString(value);
        // The value is shifted left by length × 65 / 2 in integer math, e.g. 97 px for "120", so
        // it ends near x0 and "BPM" starts just right of it.
        float x9 = x0 - res.length()*65/2;
        canvas.drawText(res,x9,y1+100,paint2 );
        canvas.drawText("BPM", x0+5 , y1+100, paint3);
    }
    private void setPaintColor( Paint paint, int angle) {
        paint.setColor(Color.GREEN);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        Log.d("jia", "onDraw========执锟斤拷");
        super.onDraw(canvas);
    }
}
