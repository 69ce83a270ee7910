/*
 * Custom view that draws a step ring. It paints a light grey full circle, an orange arc that
 * spreads progress against a target over 300 degrees, the step count in the centre and calories
 * below it. SetProcessValue supplies progress, target, calories and stroke width. onSizeChanged
 * derives the radius from the smaller side, and onDraw builds the arc rectangle on its first run
 * and then paints everything.
 */
package com.valrovan.damingecg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.valrovan.damingecg.data.CycleBarParam;

public class stepCounterCycleView extends View {

    private float mStrokeWidth = 30;//圆弧的宽度
    /**
     * Half the stroke width, used as the offset of the centred texts.
     */
    private float mHalfStrokeWidth = mStrokeWidth / 2;
    /**
     * Default radius used when measuring for wrap_content; onSizeChanged replaces it once a real
     * size is known.
     */
    private float mRadius = 200;//圆弧的半径
    private Paint mBackPaint;//画整个圆弧的画笔
    private Paint mFrontPaint;//画当前进度的画笔
    private Paint mTextPaint; // 画字笔
    private RectF mRect;

    private int mCalories;

    private int mTargetProgress = 90;//目标进度
    private int mMax = 10000;//总进度
    private int mProgress = 0;//当前进度

    private int mWidth;//View宽度

    private int mHeight;//View高度

    private String mTitle;//View中心的文字
    private CycleBarParam mCycleBarParam = new CycleBarParam();

    public stepCounterCycleView(Context context) {
        super(context);
        init();
    }

    public stepCounterCycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public stepCounterCycleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        //画整个圆弧的画笔
        mBackPaint = new Paint();
        mBackPaint.setColor(Color.LTGRAY);
        mBackPaint.setAntiAlias(true);
        mBackPaint.setStyle(Paint.Style.STROKE);
        mBackPaint.setStrokeWidth(mStrokeWidth);

        //画当前进度的画笔
        mFrontPaint = new Paint();
        mFrontPaint.setColor(Color.rgb(0xFF, 0x97, 0x00));
        mFrontPaint.setAntiAlias(false);
        mFrontPaint.setStyle(Paint.Style.STROKE);
        mFrontPaint.setStrokeWidth(mStrokeWidth);

        //画中心文字的画笔
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.GREEN);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(0x50);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTarget(int percent) {
        this.mTargetProgress = percent;
    }
    /**
     * The new arcWidth feeds measuring and the text offsets, while the paints keep the stroke
     * width set in init. mTicks is reset so that the next draw requests one extra redraw.
     */
    public void SetProcessValue(int arcColor, int backColor, int textColor, int Progress, int target, int arcWidth, int cal) {
        mBackPaint.setColor(Color.LTGRAY);
        mFrontPaint.setColor(Color.rgb(0xFF, 0x97, 0x00));
        mTextPaint.setColor(textColor);

        mStrokeWidth = arcWidth;
        mHalfStrokeWidth = mStrokeWidth / 2;

        mProgress = Progress;
        mTargetProgress = target;
        mCalories = cal;
        mTitle = "步";
        mTicks = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Exact sizes are kept as given. AT_MOST and UNSPECIFIED specs fall back to the diameter
        // plus stroke from getRealSize.
        mWidth = getRealSize(widthMeasureSpec);
        mHeight = getRealSize(heightMeasureSpec);

        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mWidth = getWidth();
        mHeight = getHeight();

        // The radius is two fifths of the smaller side, computed in int: a 500 by 403 view gives
        // 403 * 2 / 5 = 161.
        if (mWidth > mHeight) {
            mRadius = mHeight * 2 / 5;
        } else {
            mRadius = mWidth * 2 / 5;
        }
    }
    int mTicks = 0;
    @Override
    protected void onDraw(Canvas canvas) {
        //画步数文字和圆弧，进度圆弧总范围为300度
        initRect();
        mTextPaint.setTextSize(100);
        mTextPaint.setColor(Color.BLACK);
        canvas.drawText(mProgress + "步", mWidth / 2 + mHalfStrokeWidth, mHeight / 2 + mHalfStrokeWidth / 1, mTextPaint);
        canvas.drawCircle(mWidth / 2, mHeight / 2, mRadius, mBackPaint);
        // The cast makes this a float division. 4500 steps toward 9000 gives 0.5 * 300 = 150
        // degrees, drawn clockwise from 120 degrees at the lower left. A full target ends at 60
        // degrees, on the lower right.
        float range = (float) mProgress / mTargetProgress * 300;
        Log.e("Cycle", "onDraw: " + mProgress + " " + mTargetProgress);
        canvas.drawArc(mRect, 120, range, false, mFrontPaint);

        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextSize(40);
        // Integer division shows whole thousands of mCalories: 2500 gives 2千卡.
        canvas.drawText(mCalories / 1000 + "千卡", mWidth / 2 + mHalfStrokeWidth, mHeight / 2 + mRadius / 3, mTextPaint);
        // mTicks catches up to mProgress in one step, so each rise in progress triggers exactly
        // one extra invalidate.
        if (mTicks < mProgress) {
            mTicks = mProgress;
            invalidate();
        }
    }

    public int getRealSize(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.UNSPECIFIED) {
            // With the defaults of radius 200 and stroke 30, this gives 430 pixels.
            size = (int) (mRadius * 2 + mStrokeWidth);
        }
        return size;
    }

    private void initRect() {
        if (mRect == null) {
            mRect = new RectF();
            int diameter = (int) (mRadius * 2);//矩形的直径
            int left = (mWidth - diameter) / 2;//距左边的距离
            int top = (mHeight - diameter) / 2;//距上边的距离
            mRect.set(left, top, left + diameter, top + diameter);
        }
    }
}
