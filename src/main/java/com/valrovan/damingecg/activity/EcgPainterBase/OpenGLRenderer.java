/*
 * Connects an IOpenGLPainter to GLSurfaceView's renderer callbacks. When the surface is created it
 * sets the clear colour, smooth shading and depth testing. Whenever the size changes it rebuilds a
 * 45-degree perspective projection. On each frame it passes the GL context to the painter's
 * DrawScene. The painter is fixed at construction, and a null painter leaves frames undrawn.
 */
package com.valrovan.damingecg.activity.EcgPainterBase;

import android.annotation.SuppressLint;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressLint("NewApi")
public class OpenGLRenderer implements GLSurfaceView.Renderer {

	private final IOpenGLPainter openGLPainter;

	public OpenGLRenderer(IOpenGLPainter openGLPainter) {
		this.openGLPainter = openGLPainter;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glClearColor(0, 0, 0, .5f); // 背景色
		gl.glShadeModel(GL10.GL_SMOOTH); // 设置阴影平滑模式
		gl.glClearDepthf(1.0f); // 设置深度缓存
		gl.glEnable(GL10.GL_DEPTH_TEST); // 允许深度测试
		gl.glDepthFunc(GL10.GL_LEQUAL); // 深度测试类型
		// 透视校正精度调成最好
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (openGLPainter != null) {
			openGLPainter.DrawScene(gl);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height); 										// 设置画布大小，同surfaceView
		gl.glMatrixMode(GL10.GL_PROJECTION); 									// 投影矩阵
		gl.glLoadIdentity();
		// The aspect ratio follows the surface so shapes keep their proportions, and geometry
		// between 0.1 and 100 units in front of the eye is kept.
		GLU.gluPerspective(gl, 45, (float) width / height, 0.1f, 100.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW); 									// 模型矩阵
		// Later drawing code starts from an identity modelview and applies its own translation.
		gl.glLoadIdentity(); // 重新初始化矩阵
	}

}
