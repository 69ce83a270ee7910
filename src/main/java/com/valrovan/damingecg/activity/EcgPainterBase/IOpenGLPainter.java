/*
 * Contract for objects that render their content into an OpenGL ES 1.x scene.
 */
package com.valrovan.damingecg.activity.EcgPainterBase;

import javax.microedition.khronos.opengles.GL10;

public interface IOpenGLPainter {

    public void DrawScene(GL10 gl);
}
