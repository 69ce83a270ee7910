package com.valrovan.damingecg.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.valrovan.damingecg.R;

/**  
* <p>Title:ANSView </p>
* <p>Description: 显示血氧添加信号的View层</p>
* <p>说明：大小与屏幕相同，居中显示图片</p>
*/  
public class ANSView extends View {
	public float current_x;
	public float current_y;
	
	private Bitmap coord;
	private float bitmap_width;
	private float bitmap_height;
	
	public ANSView(Context context) {
		super(context);
		
		//获取ANS的图片框x
		coord = BitmapFactory.decodeResource(context.getResources(), R.drawable.sign_06_07);
		bitmap_width = coord.getWidth();
		bitmap_height = coord.getHeight();
		
		//设置焦点，窗口转向Touch的View
		setFocusable(true);
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// The image is centred on current_x, current_y; the point itself is left as the caller set it.
		super.onDraw(canvas);
		
		//初始化画笔
		Paint paint = new Paint();
		
		//使图片中心对准当前坐标
		//绘制图片
		canvas.drawBitmap(coord, current_x - bitmap_width / 2, current_y - bitmap_height / 2, paint);
	}
}
