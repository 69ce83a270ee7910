/*
 * Draws one red arc stroke on a dial where each unit of time covers 15 degrees, so 24 units fill
 * the circle; the constructor with times and sizes supplies every value onDraw uses.
 */
package com.valrovan.damingecg.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.valrovan.damingecg.R;

/**  
* <p>Title:AssessmentView </p>
* <p>Description: 绘制部位的View</p>
*/  
public class AssessmentView extends View {
	RectF arcRect;
	float startTime;
	float endTime;
	
	float maxWidth;
	float maxHeight;
	float borderWidth;
	
	public AssessmentView(Context context) {
		super(context);
	}
	
	public AssessmentView(Context context, float startTime, float endTime, float maxWidth, float maxHeight, float borderWidth){
		super(context);
		this.startTime = startTime;
		this.endTime = endTime;
		
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.borderWidth = borderWidth;
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Paint paint = new Paint();
		/*绘制遮罩区域*/
		paint.setAntiAlias(true);
		paint.setStrokeWidth(borderWidth / 2);	
		arcRect = new RectF(14 + borderWidth / 2, 12 + borderWidth / 2, maxWidth + 6, maxHeight + 10);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(getResources().getColor(R.color.red));
		// The -360 is one full turn and changes nothing. A start of 18 begins at 0 degrees, the
		// three o'clock position, and a start of 20 with an end of 23 begins at 30 degrees and
		// sweeps 45 degrees clockwise.
		canvas.drawArc(arcRect, -360 + (startTime - 18) * 15, 15 * (endTime - startTime), false, paint);
	}
}
