/*
 * Draws one ECG strip with OpenGL ES 1.x, only when asked. drawECG rescales a batch of raw samples
 * into the Y slots of a fixed vertex array and requests a render. The renderer thread then calls
 * DrawScene, which clears the screen, draws the grid, the line strip and an optional green marker,
 * and can capture the frame. The vertical scale comes from the first batch of at least 85 samples.
 * It is kept until a later batch moves beyond it by more than a quarter of that range. The
 * CanvasReadyCallback is told when drawing starts, is asked whether to capture or stop, and
 * receives the millivolt scale when drawing stops.
 */
package com.valrovan.damingecg.activity.EcgPainterBase;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class PNN50SurfaceView extends GLSurfaceView implements IOpenGLPainter {

	/**
	 * 每个单位电压: 0.02mV / 1700 = 0.0000117647059 mV
	 */
	private static final float VOLTAGE_PER_ECG = 0.0000117647059f;

	private OpenGLPNN50Grid grid = new OpenGLPNN50Grid();

	public final static int MAX_POINT = 750;

	// 当前点的X坐标值
	float currX = -3.0f;
	// 增长值
	float deltaX = 0.010000001f;

	/**
	 * Samples are mapped into the vertical band between min_y and max_y, which is about 1.5244 GL
	 * units tall.
	 */
	float max_y = 0.73658574f;

	float min_y = -0.7878047f;

	int pointNumber = 0;

	/**
	 * X and Z are written once in initVertexArray, and each drawECG call rewrites only the Y of
	 * the first num vertices.
	 */
	float[] vertexArray = new float[MAX_POINT * 3]; // x, y, z
	
	float[] highlightPointVert = new float[3];
	int highlightPointPosition = 169;

	boolean normalized = false;

	// 每一次绘制均需要重新计算最大最小值
	float maxY;
	float minY;

	/**
	 * These are set only by the first normalizing batch, so every later batch is compared against
	 * that first range.
	 */
	float prevMaxY;
	float prevMinY;

	/**
	 * 绘制ECG结束后的其它回调
	 */
	public static interface CanvasReadyCallback {
		/**
		 * 当绘制完成之后调用该方法
		 */
		public void notifyCanvasReady();

		/**
		 * 判断是否要截取图像
		 * @return
		 */
		public boolean getCapture();
		/**
		 * 完成图像展示之后的回调
		 * @param bitmap
		 */
		public void onCaptured(Bitmap bitmap);

		/**
		 * 判断是否应该停止绘制
		 * @return
		 */
		public boolean stopPainting();

		/**
		 * 当绘制结束之后
		 * @param eachMV
		 *            电压值 -〉 纵坐标系点数
		 */
		public void onPaintingStopped(float eachMV);

	}

	CanvasReadyCallback callback = null;

	public PNN50SurfaceView(Context context) {
		super(context);
		// 设置一个对GLSurfaceView View的渲染的渲染器(renderer)
		setRenderer(new OpenGLRenderer(this));
		// 仅当绘图数据发生改变时才绘制View
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		// setRenderMode must follow setRenderer, because GLSurfaceView needs a renderer thread
		// before the render mode can be changed.
		this.initVertexArray();
	}

	public PNN50SurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setRenderer(new OpenGLRenderer(this));
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		// 初始化
		this.initVertexArray();
	}

	@Override
	public void DrawScene(GL10 gl) {
		gl.glClearColor(1, 1, 1, 0);
		// 清楚屏幕和深度缓存
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		// Point to our buffers
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertexArray.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(vertexArray);
		vertexBuffer.position(0);

		gl.glLoadIdentity(); // 重置上面的当前的模型观察矩阵
		// Moving the scene 4 units into the screen places it inside the projection's 0.1 to 100
		// depth range.
		gl.glTranslatef(0.0f, 0.0f, -4); // 右移0.0f，向里-4.0f
		// Enable the vertex state
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// 绘制背景格子
		this.grid.drawGrid(gl);
		// 获取点的颜色
		gl.glColor4f(0, 0, 0, 1);
		// 绘制ECG波形线
		gl.glLineWidth(2.0f);
		// 指定点指针
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		// 使用点类型和点的个数的绘制顶点

		gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, pointNumber);

		// The marker is drawn only once the strip reaches slot highlightPointPosition, which
		// initVertexArray sets to 350.
		if(normalized && pointNumber > this.highlightPointPosition)
			this.drawHighlightPoint(gl);
		
		// The pixels are read right after drawing, before the frame is swapped, so the capture
		// holds the grid, the line and the marker.
		if(this.callback != null && this.callback.getCapture()) {
			this.callback.onCaptured(savePixels(0, 0, this.getWidth(), this.getHeight(), gl));
		}

		// Disable the vertex state
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

	}

	private void initVertexArray() {
		// X starts at 3.2 and drops by 0.128 per slot, so slot 0 is rightmost, slot 25 sits near
		// 0.0 and slot 50 near -3.2; samples run from right to left.
		currX = 3.2f;
		deltaX = 0.12799999f;
		for (int i = 0; i < MAX_POINT; i++) {
			vertexArray[i * 3] = currX;
			currX -= deltaX;
			vertexArray[i * 3 + 2] = 0;
		}
		highlightPointPosition = 350;
		// The marker's X is fixed here, at about 3.2 - 350 × 0.128 = -41.6, and only its Y changes
		// on each frame.
		highlightPointVert[0] = vertexArray[highlightPointPosition * 3];
		highlightPointVert[2] = vertexArray[highlightPointPosition * 3 + 2];
		
		pointNumber = 0;
		normalized = false;
	}

	public void setCallback(CanvasReadyCallback callback) {
		this.callback = callback;
	}

	/**
	 * 绘制ECG首先需要进行归一化处理，也就是让原始点在[-1.0, 1.0]范围内进行显示；
	 * 其次，所有的ECG原始点应该处于同时的位置，X坐标应该处于统一坐标，只有Y坐标随着不同的时间点而变化
	 */
	public void drawECG(final float[] values, int num) {

		// values must hold at least num entries, and num must be at most MAX_POINT (750), because
		// each sample fills one vertexArray slot.
		if (num == 0)
			return;

		float currBaseY = 0;
		float currHeadY = 0;

		// Before normalization, a batch shorter than 85 samples is dropped without drawing.
		if (!this.normalized && num >= 85) { // 第一次展示动态心电图，第一次绘图

			if (this.callback != null) { // 第一段心电图绘制开始，通知其
				this.callback.notifyCanvasReady();
			}

			this.maxY = values[0];
			this.minY = values[0];
			for (int i = 1; i < num; i++) {
				if (values[i] > this.maxY)
					this.maxY = values[i];
				if (values[i] < this.minY)
					this.minY = values[i];
			}
			currBaseY = this.maxY;
			currHeadY = this.minY;

			prevMaxY = this.maxY;
			prevMinY = this.minY;
			this.normalized = true;

		} else if (this.normalized) {
										
			// 首次绘制结束之后，在此进行计算
			this.maxY = values[0];
			this.minY = values[0];
			for (int i = 1; i < num; i++) {
				if (values[i] > this.maxY)
					this.maxY = values[i];
				if (values[i] < this.minY)
					this.minY = values[i];
			}
			currBaseY = this.maxY;
			currHeadY = this.minY;

			// The first range is reused unless the max or the min moves more than 25% of it in
			// either direction. With 0..100, a batch spanning 10..120 shifts by at most 20, so
			// 0..100 is kept. A batch spanning 0..130 shifts by 30, so 0..130 is used.
			if (!((this.maxY - prevMaxY) > 0.25f * (prevMaxY - prevMinY))
					&& !((prevMinY - this.minY) > 0.25f * (prevMaxY - prevMinY))
					&& !((prevMaxY - this.maxY) > 0.25f * (prevMaxY - prevMinY))
					&& !((this.minY - prevMinY) > 0.25f * (prevMaxY - prevMinY))) {
				// 最大最小值变化不大时，沿用上一次的最大值和最小值
				this.maxY = this.prevMaxY; 
				this.minY = this.prevMinY;
			}
		}

		if (this.normalized) {
			float exists = this.max_y - this.min_y;
			float range = this.maxY - this.minY;
			// 计算每个MV对应的纵坐标点数
			float eachMV = 0.0f;
			// A flat batch cannot be scaled, so every point is placed at the middle of the band,
			// about -0.0256.
			if (Float.compare(range, 0.0f) == 0) { // 获取到的波形为直线
				for (int i = 0; i < num; i++) {
					vertexArray[i * 3 + 1] = this.min_y + (0.5f * exists);
				}
			} else {
				for (int i = 0; i < num; i++) {
					// With minY 0 and maxY 100, a sample of 50 maps to -0.7878 + 1.5244 × 0.5 ≈
					// -0.0256.
					vertexArray[i * 3 + 1] = this.min_y + ((exists / range) * (values[i] - this.minY));
				}
				// 注意下面的所有计算都是对于当前屏幕最高数据的计算，而不考虑之前已经存在的屏幕数据
				float pixel = (this.min_y + ((exists / range) * (currBaseY - this.minY)))
						- (this.min_y + ((exists / range) * (currHeadY - this.minY)));
				if (Float.compare(pixel, 0.0f) != 0) { // 不等于0
					// The height is converted into grid units, and eachMV stays 0 when the batch
					// is flat or the height rounds to 0.
					eachMV = PNN50SurfaceView.VOLTAGE_PER_ECG / (pixel / OpenGLECGGrid.UNIT_SIZE);
				}
			}
			this.pointNumber = num;

			// Once stopping is signalled, the callback receives the scale and no further render is
			// requested.
			if (this.callback != null && this.callback.stopPainting()) {
				// 只有当采样信号完毕以后才调用该回调
				this.callback.onPaintingStopped(eachMV);
			} else
				this.requestRender();
		}

	}

	/**
	 * After a reset, the next drawECG call again needs at least 85 samples before it draws.
	 */
	public void reset() {
		this.pointNumber = 0;
		this.normalized = false;
		this.requestRender();
	}

	public static Bitmap savePixels(int x, int y, int w, int h, GL10 gl) {
		int b[] = new int[w * h];
        int bt[] = new int[w * h];
        IntBuffer ib = IntBuffer.wrap(b);
        ib.position(0);
        gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

        // OpenGL的像素为RGBA且上下颠倒，转换为Android的ARGB并翻转
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                int pix = b[i * w + j];
                // Swapping the lowest and third bytes turns the 0xAABBGGRR that RGBA bytes form in
                // a little-endian int into ARGB 0xAARRGGBB.
                int pb = (pix >> 16) & 0xff;
                int pr = (pix << 16) & 0x00ff0000;
                int pix1 = (pix & 0xff00ff00) | pr | pb;
                // OpenGL rows start at the bottom, so row i is written to row h-i-1 to make the
                // bitmap's top row come first.
                bt[(h - i - 1) * w + j] = pix1;
            }
        }


		return Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
	}

	private void drawHighlightPoint(GL10 gl) {
		// The marker takes the current Y of its slot, so it follows the waveform from frame to
		// frame.
		this.highlightPointVert[1] = this.vertexArray[highlightPointPosition * 3 + 1];
		ByteBuffer vbb = ByteBuffer.allocateDirect(highlightPointVert.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(this.highlightPointVert);
		vertexBuffer.position(0);
		
		gl.glColor4f(0.0f, 1.0f, 0.0f, 1.0f);
		gl.glPointSize(9.0f);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glDrawArrays(GL10.GL_POINTS, 0, 1);
	}
	
	/**
	 * A capture happens only if the callback's getCapture returns true when this render runs.
	 */
	public void redrawForCapture() {
		this.requestRender();
	}
	
}
