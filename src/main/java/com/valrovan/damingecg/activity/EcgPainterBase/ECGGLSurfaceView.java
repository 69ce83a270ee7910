/*
 * Draws an ECG trace over a grid with OpenGL ES. drawECG sets or keeps a baseline, then
 * layoutPoints turns the kept batch into x,y vertices while holding the lock on vertexArray.
 * DrawScene, run by OpenGLRenderer on the GL thread, copies those vertices into a buffer under the
 * same lock and draws the grid and a line strip. The gain and speed setters lay the last batch out
 * again and ask for a frame, and reset forces a new baseline. The callback learns when drawing
 * starts, can pause repaints and can take a frame capture.
 */
package com.valrovan.damingecg.activity.EcgPainterBase;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws an ECG trace on ECG paper (OpenGLECGGrid, one small cell = 1 mm) at a fixed gain and
 * speed. Index 0 of each batch is the newest sample and sits at the right edge; older samples
 * run to the left. It repaints only when a batch arrives or a capture is asked for.
 */
public class ECGGLSurfaceView extends GLSurfaceView implements IOpenGLPainter {

	/** mV of one sample unit, the same factor the record replay uses for its amplitudes. */
	public static final float MV_PER_UNIT = 0.006f;

	/** Samples across the grid at the slow speed (setSpeedOnce) and the fast one (setSpeedTwice). */
	public static final int POINTS_SPEED_ONCE = 1500;
	public static final int POINTS_SPEED_TWICE = 750;

	/**
	 * Both arrays are sized for the slow speed, the widest one; at the fast speed at most 751
	 * points are laid out.
	 */
	public static final int MAX_POINT = POINTS_SPEED_ONCE;

	/** A batch shorter than this cannot set the first baseline. */
	private static final int MIN_FIRST_BATCH = 85;

	private static final float GRID_WIDTH = OpenGLECGGrid.END_X_VLINE - OpenGLECGGrid.START_X_VLINE;
	/**
	 * A sample equal to baseline lands on this line, midway between the top and bottom grid lines.
	 */
	private static final float CENTER_Y = (OpenGLECGGrid.START_Y_HLINE + OpenGLECGGrid.END_Y_HLINE) / 2;

	private final OpenGLECGGrid grid = new OpenGLECGGrid();

	/** x, y, z per point; rebuilt from values on every batch. */
	private final float[] vertexArray = new float[MAX_POINT * 3];
	private int pointNumber = 0;

	/** Gain in mm per mV: 5 or 10. */
	private float mmPerMv = 10;
	/** Points that span the grid width at the current speed. */
	private int pointsAcross = POINTS_SPEED_TWICE;

	/**
	 * False until a batch of at least 85 samples sets the baseline, and again after reset.
	 */
	private boolean normalized = false;
	/** The sample value drawn on the grid's centre line. */
	private float baseline;
	/**
	 * The top and bottom of the batch that last set the baseline; drawECG measures each new batch
	 * against them.
	 */
	private float prevMaxY;
	private float prevMinY;

	/** Last batch, kept so a gain or speed switch can redraw it. */
	private final float[] lastValues = new float[MAX_POINT];
	private int lastNum = 0;

	/**
	 * 绘制ECG结束后的其它回调
	 */
	public static interface CanvasReadyCallback {
		/** Called once, when the first batch sets the baseline. */
		public void notifyCanvasReady();

		/** True when the next frame should be captured. */
		public boolean getCapture();

		/** The captured frame, read on the GL thread. */
		public void onCaptured(Bitmap bitmap);

		/** True while the caller has paused the trace. */
		public boolean stopPainting();

		/**
		 * Called instead of a repaint while paused.
		 * @param eachMV mV of one small grid cell at the current gain
		 */
		public void onPaintingStopped(float eachMV);
	}

	/**
	 * Null means no pause, no capture and no notifications; every use checks for it.
	 */
	private CanvasReadyCallback callback = null;

	public ECGGLSurfaceView(Context context) {
		super(context);
		init();
	}

	public ECGGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setRenderer(new OpenGLRenderer(this));
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public void setCallback(CanvasReadyCallback callback) {
		this.callback = callback;
	}

	@Override
	public void DrawScene(GL10 gl) {
		gl.glClearColor(1, 1, 1, 0);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		FloatBuffer vertexBuffer;
		int count;
		synchronized (vertexArray) {
			count = pointNumber;
			// The buffer is a new direct one in native byte order on every frame, with 4 bytes per
			// float and 3 floats per point. Copying under the lock keeps the GL thread from
			// reading vertices that layoutPoints is halfway through rewriting.
			ByteBuffer vbb = ByteBuffer.allocateDirect(count * 3 * 4);
			vbb.order(ByteOrder.nativeOrder());
			vertexBuffer = vbb.asFloatBuffer();
			vertexBuffer.put(vertexArray, 0, count * 3);
			vertexBuffer.position(0);
		}

		gl.glLoadIdentity();
		gl.glTranslatef(0.0f, 0.0f, -4);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		grid.drawGrid(gl);
		// A line strip needs at least two points, so with 0 or 1 only the grid is drawn.
		if (count > 1) {
			gl.glColor4f(0, 0, 0, 1);
			gl.glLineWidth(2.0f);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, count);
		}
		// The capture is asked for after the grid and trace have been drawn in this frame.
		if (callback != null && callback.getCapture()) {
			callback.onCaptured(PNN50SurfaceView.savePixels(0, 0, getWidth(), getHeight(), gl));
		}
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	/**
	 * Draws values[0..num-1], newest first. The baseline is the middle of the first batch of at
	 * least 85 samples; it moves to the middle of a later batch only when that batch's top or
	 * bottom has moved more than a quarter of the kept range, so the trace does not jump with
	 * every beat. Heights follow the gain, not the batch range: 1 mV is 10 (or 5) cells.
	 */
	public void drawECG(final float[] values, int num) {
		if (num <= 0)
			return;
		// Longer input is cut to its first 1500 entries, which are the newest ones.
		num = Math.min(num, MAX_POINT);

		float max = values[0];
		float min = values[0];
		for (int i = 1; i < num; i++) {
			if (values[i] > max)
				max = values[i];
			if (values[i] < min)
				min = values[i];
		}

		// Before a baseline exists, a short batch is ignored entirely: nothing is stored, laid out
		// or drawn, and the callback is not told.
		if (!normalized) {
			if (num < MIN_FIRST_BATCH)
				return;
			setBaseline(max, min);
			normalized = true;
			if (callback != null)
				callback.notifyCanvasReady();
		} else {
			// Example: if the kept range is 200 to 600, quarter is 100. A batch whose max is 720
			// has moved 120, so the baseline moves to that batch's middle. A batch with max 650
			// and min 250 keeps the baseline. If the kept range is flat, quarter is 0 and any
			// change moves the baseline.
			float quarter = 0.25f * (prevMaxY - prevMinY);
			if (Math.abs(max - prevMaxY) > quarter || Math.abs(min - prevMinY) > quarter)
				setBaseline(max, min);
		}

		System.arraycopy(values, 0, lastValues, 0, num);
		lastNum = num;
		layoutPoints();

		// While paused, the vertices are still updated but no frame is requested, so a later
		// capture or resume shows the newest data. The callback receives the mV per 1 mm cell: 0.1
		// at 10 mm/mV and 0.2 at 5.
		if (callback != null && callback.stopPainting()) {
			callback.onPaintingStopped(1f / mmPerMv);
		} else {
			requestRender();
		}
	}

	private void setBaseline(float max, float min) {
		baseline = (max + min) / 2;
		prevMaxY = max;
		prevMinY = min;
	}

	/** Turns lastValues into vertices; points past the grid's left edge are left out. */
	private void layoutPoints() {
		// The grid width is split into pointsAcross steps, so pointsAcross+1 points reach exactly
		// from the right edge to the left edge.
		float deltaX = GRID_WIDTH / pointsAcross;
		// At 10 mm/mV one unit is 0.06 mm. A swing of 500 units is 3 mV, which spans 30 cells of
		// UNIT_SIZE each.
		float yPerUnit = MV_PER_UNIT * mmPerMv * OpenGLECGGrid.UNIT_SIZE;
		int count = Math.min(lastNum, pointsAcross + 1);
		synchronized (vertexArray) {
			for (int i = 0; i < count; i++) {
				// The height depends only on the distance from the baseline, so values far from it
				// are clamped flat at the paper's edge by the next step.
				float y = CENTER_Y + (lastValues[i] - baseline) * yPerUnit;
				// Kept on the paper.
				y = Math.max(OpenGLECGGrid.START_Y_HLINE, Math.min(OpenGLECGGrid.END_Y_HLINE, y));
				vertexArray[i * 3] = OpenGLECGGrid.END_X_VLINE - i * deltaX;
				vertexArray[i * 3 + 1] = y;
				vertexArray[i * 3 + 2] = 0;
			}
			pointNumber = count;
		}
	}

	/** Clears the trace; the next batch of at least 85 samples sets a new baseline. */
	public void reset() {
		synchronized (vertexArray) {
			pointNumber = 0;
		}
		// With lastNum at 0, a gain or speed switch after reset lays out nothing until new data
		// arrives.
		lastNum = 0;
		normalized = false;
		requestRender();
	}

	/** Repaints once so that the callback's getCapture is asked on the GL thread. */
	public void redrawForCapture() {
		requestRender();
	}

	/** Gain 5 mm/mV. */
	public void setAPLOnce() {
		setGain(5);
	}

	/** Gain 10 mm/mV. */
	public void setAPLTwice() {
		setGain(10);
	}

	/** Slow speed: 1500 samples across the grid. */
	public void setSpeedOnce() {
		setPointsAcross(POINTS_SPEED_ONCE);
	}

	/** Fast speed: 750 samples across the grid. */
	public void setSpeedTwice() {
		setPointsAcross(POINTS_SPEED_TWICE);
	}

	/**
	 * Lays out the kept batch at once and requests a frame, even while the callback reports
	 * paused.
	 */
	private void setGain(float mmPerMv) {
		this.mmPerMv = mmPerMv;
		layoutPoints();
		requestRender();
	}

	private void setPointsAcross(int points) {
		pointsAcross = points;
		layoutPoints();
		requestRender();
	}
}
