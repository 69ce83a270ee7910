/*
 * Draws a ring gauge whose arc and centred number count up by one per frame until they reach a
 * target value. SetProcessValue sets colours and the start and target values, and onMeasure sizes
 * the view through getRealSize. onSizeChanged derives the radius from the final size, and initRect
 * builds the arc's bounding square on the first draw. onDraw paints, advances mProgress and calls
 * invalidate to request the next frame.
 */
package com.valrovan.damingecg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.valrovan.damingecg.data.CycleBarParam;

import java.util.ArrayList;

public class CycleProcessBarView extends View {

	/**
	 * 画笔
	 */
	private Paint mFrontPaint;// 前画笔
	private Paint mBackPaint;// 背景画笔
	private Paint mTextPaint;// 文字画笔

	/**
	 * 边框
	 */
	private float mStrokeWidth = 30;// 圆环宽度
	private float mHalfStrokeWidth = mStrokeWidth / 2;// 圆环宽度的一半
	private String mTitle;// 提示文字
	/**
	 * The default radius only matters until onSizeChanged runs; getRealSize uses it, so a
	 * wrap-content view asks for 30 + 2 * 200 = 430 pixels per side.
	 */
	private float mRadius = 200;// 圆的半径

	/**
	 * 进度
	 */
	private int mProgress = 0;// 当前进度
	private int mTargetProgress = 90;// 目标进度
	/**
	 * The full value maps to 300 degrees of arc, so a progress of 50 draws 150 degrees.
	 */
	private int mMax = 100; // 进度最大值

	/**
	 * 控件宽高
	 */
	private int mWidth;
	private int mHeight;
	private RectF mRect;// 圆环外接矩形
	
	/**
	 * 设置进度条参数类
	 */
	private CycleBarParam mCycleBarParam = new CycleBarParam();

	String pStartColor = "#4E9C11";// 起始颜色
	String pEndColor = "#4E9CA1";// 终点颜色

	public CycleProcessBarView(Context context) {
		super(context);
		init();
	}

	public CycleProcessBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CycleProcessBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * 初始化画笔与进度条
	 */
	private void init() {
		mBackPaint = new Paint();
		mBackPaint.setColor(Color.WHITE);
		mBackPaint.setAntiAlias(true);
		mBackPaint.setStyle(Paint.Style.STROKE);
		mBackPaint.setStrokeWidth(mStrokeWidth);

		mFrontPaint = new Paint();
		mFrontPaint.setColor(Color.GREEN);
		mFrontPaint.setAntiAlias(false);
		mFrontPaint.setStyle(Paint.Style.STROKE);
		mFrontPaint.setStrokeWidth(mStrokeWidth);

		mTextPaint = new Paint();
		mTextPaint.setColor(Color.GREEN);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(75);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * @Title: SetProcessValue
	 * @param @param backColor 背景颜色
	 * @param @param frontColor 进度条颜色
	 * @param @param textColor 文字颜色
	 * @param @param mProgress 开始进度
	 * @param @param mTargetProgress 结束进度
	 * @param @param borderWidth 进度条框宽度
	 * @return void
	 */
	public void SetProcessValue(int backColor, int frontColor, int textColor,
			int mProgress, int mTargetProgress, int borderWidth) {
		this.mBackPaint.setColor(backColor);
		this.mFrontPaint.setColor(frontColor);
		this.mTextPaint.setColor(textColor);
		this.mStrokeWidth = borderWidth;
		this.mHalfStrokeWidth = mStrokeWidth/2;
		this.mProgress = mProgress;
		this.mTargetProgress = mTargetProgress;
		mTitle = "分";
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		mWidth = getRealSize(widthMeasureSpec);
		mHeight = getRealSize(heightMeasureSpec);

		setMeasuredDimension(mWidth, mHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		mWidth = getWidth();
		mHeight = getHeight();
		if (mWidth > mHeight) {
			// Half the shorter side minus 15, using integer division: a 430 by 500 view gets 215 -
			// 15 = 200.
			mRadius = mHeight / 2 - 15;
		} else {
			mRadius = mWidth / 2 - 15;
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// mRect is built only once, so later size changes do not move the arc's square.
		initRect();
		
		int startColor = Integer.parseInt(pStartColor.replace("#", ""), 16);
		int endColor = Integer.parseInt(pEndColor.replace("#", ""), 16);
		// The colours are plain RGB ints. The difference 0xA1 - 0x11 = 144, divided by 90, gives a
		// step of 1. A target of 0 (a zero score) divides by 1 instead.
		int colorStep = (endColor - startColor) / Math.max(mTargetProgress, 1);
		String strColor = "#"+Integer.toHexString(colorStep * mProgress + startColor);

		ArrayList<Integer> mColorList = new ArrayList<Integer>();
		int[] mColors = new int[6];
		for (int i = 0; i < 10; i++) {
			String str = "#"+Integer.toHexString(startColor + colorStep * i);
			mColorList.add(Color.parseColor(str));
			if (i >= 5) {
				mColors[i - 5] = Color.parseColor(str);
			}
		}
		SweepGradient sweepGradient = new SweepGradient(mWidth / 2, mHeight / 2, mColors, null);
		Log.e("StrColor...", strColor);

		mBackPaint.setColor(Color.parseColor("#00FF00"));
		canvas.drawCircle(mWidth / 2, mHeight / 2, mRadius, mBackPaint);
		// The arc starts at 135 degrees, lower left. A full value ends at 435, that is 75 degrees,
		// lower right, which leaves a 60-degree gap at the bottom.
		float angle =(float) mProgress / mMax * 300;
		canvas.drawArc(mRect, 135, angle, false, mFrontPaint);		
		canvas.drawText((String.valueOf(mProgress) + mTitle), mWidth / 2
				- mHalfStrokeWidth+10, mHeight / 2+20, mTextPaint);

		// Each frame draws one step more and requests another, so going from 0 to 90 takes 90
		// redraws; the animation stops once mProgress equals the target.
		if (mProgress < mTargetProgress) {
			mProgress++;
			invalidate();
		} else if (mTargetProgress < mProgress) {
			//目标进度小于当前进度时，用背景画笔覆盖目标进度对应的圆弧
			float targetAngle = (float) mTargetProgress / mMax * 300;
			canvas.drawArc(mRect, 120, targetAngle, false, mBackPaint);
			// This branch calls no invalidate, so it moves on only when something else redraws the
			// view.
			mTargetProgress++;
		}
	}

	/**
	 * @Title: getRealSize
	 * @param @param measureSpec 传入的宽或高
	 * @param @return
	 * @return int
	 */
	public int getRealSize(int measureSpec) {
		int mWrapsize = (int) (mStrokeWidth + mRadius * 2);// 最小长度
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);

		switch (mode) {
		// EXACTLY keeps the parent's size; AT_MOST and UNSPECIFIED both take the ring's own size,
		// even when the parent's limit is smaller.
		case MeasureSpec.EXACTLY:
			// exactly模式，尺寸大小为size
			break;
		case MeasureSpec.AT_MOST:
		case MeasureSpec.UNSPECIFIED:
			// 不是固定长度就是最小长度。
			size = mWrapsize;
			break;
		}
		return size;
	}

	/**
	 * @Title: initRect
	 * @return void
	 */
	private void initRect() {
		if (mRect == null) {
			mRect = new RectF();
			// 获取直径长度
			int radius = (int) (mRadius * 2);
			// 获取左上角坐标
			int left = (mWidth - radius) / 2;
			int top = (mHeight - radius) / 2;
			// 设置矩形长度。
			mRect.set(left, top, left + radius, top + radius);
		}
	}
}
