/*
 * Builds and draws a fixed, square-cell background grid for an ECG trace as OpenGL ES 1.x lines.
 * The constructor computes the two endpoints of every vertical and horizontal line, then copies
 * them into direct native-order buffers. drawGrid points GL at each buffer in turn and draws one
 * two-vertex segment per line, widening every fifth one. The geometry never changes after
 * construction, so drawGrid can run every frame without rebuilding anything.
 */
package com.valrovan.damingecg.activity.EcgPainterBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class OpenGLECGGrid {

    public static final float CANVAS_WIDTH = 1.6f;
    public static final float START_X_VLINE = -3.2f;
    public static final float END_X_VLINE = 3.2f;
    public static final float START_Y_HLINE = -1.5793333f;
    public static final float END_Y_HLINE = 1.8340001f;
    public static final int V_CELL_NUM = 50;
    public static final float UNIT_SIZE = 0.08533333f;
    public static final int GRID_NUM_H = 75;

    private static final float SCALE = 4f;

    private FloatBuffer vertexBuffer_H;
    private FloatBuffer vertexBuffer_V;

    private byte[] line1 = {0, 1};
    private byte[] line2 = {2, 3};
    private byte[] line3 = {4, 5, 9, 8};
    private byte[] line4 = {8, 9};
    private byte[] line5 = {10, 11};

    private float[] verticeHLines;
    private float[] verticeVLines;

    private int vNum;
    private int hNum;
    private float unitCellSize;

    public OpenGLECGGrid() {
        initParams();
        initBuffer();
    }

    /**
     * Each line takes six floats, the x,y,z of its start and then of its end, with z always 0. A
     * grid of 75 columns and 40 rows of cells needs one more line than cells in each direction.
     */
    private void initParams() {
        unitCellSize = UNIT_SIZE;
        vNum = GRID_NUM_H;
        hNum = 40;
        verticeVLines = new float[(vNum + 1) * 6];
        verticeHLines = new float[(hNum + 1) * 6];
        // 建立
        float value = START_X_VLINE;
        // Starting at -3.2, 75 steps of 0.0853333 bring x to about 3.2 = END_X_VLINE, so the last
        // vertical line lands on the right edge.
        for (int i = 0; i < vNum + 1; i++) {
            // start point
            verticeVLines[i * 6 + 0] = value;
            verticeVLines[i * 6 + 1] = END_Y_HLINE;
            verticeVLines[i * 6 + 2] = 0;
            // end point
            verticeVLines[i * 6 + 3] = value;
            verticeVLines[i * 6 + 4] = START_Y_HLINE;
            verticeVLines[i * 6 + 5] = 0;
            value += unitCellSize;
        }
        // Rows use the same spacing: 40 steps add about 3.4133 to -1.5793, ending near 1.834 =
        // END_Y_HLINE.
        value = START_Y_HLINE;
        for (int i = 0; i < hNum + 1; i++) {
            // start point
            verticeHLines[i * 6 + 0] = START_X_VLINE;
            verticeHLines[i * 6 + 1] = value;
            verticeHLines[i * 6 + 2] = 0;
            // end point
            verticeHLines[i * 6 + 3] = END_X_VLINE;
            verticeHLines[i * 6 + 4] = value;
            verticeHLines[i * 6 + 5] = 0;
            value += unitCellSize;
        }
    }

    /**
     * glVertexPointer reads from direct buffers in native byte order; resetting position to 0
     * makes GL start at the first vertex.
     */
    private void initBuffer() {
        // a float is 4 bytes, therefore we multiply the number of
        // vertices with 4.
        ByteBuffer vbbH = ByteBuffer.allocateDirect(verticeHLines.length * 4);
        vbbH.order(ByteOrder.nativeOrder());
        vertexBuffer_H = vbbH.asFloatBuffer();
        vertexBuffer_H.put(verticeHLines);
        vertexBuffer_H.position(0);

        ByteBuffer vbbV = ByteBuffer.allocateDirect(verticeVLines.length * 4);
        vbbV.order(ByteOrder.nativeOrder());
        vertexBuffer_V = vbbV.asFloatBuffer();
        vertexBuffer_V.put(verticeVLines);
        vertexBuffer_V.position(0);
    }

    public void drawGrid(GL10 gl) {
        gl.glColor4f(0.9531250000f, 0.78125f, 0.718750000f, 1.0f);
        drawHLines(gl);
        drawVLines(gl);
    }

    private void drawBackgound(GL10 gl) {
        gl.glColor4f(0.5625f, 0.53515625f, 0.51171875f, 1.0f);
    }

    private void drawHLines(GL10 gl) {
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer_H);
        gl.glLineWidth(1);
        byte[] indices = new byte[2];
        for (int i = 0; i < hNum + 1; i++) {
            indices[0] = (byte) (2 * i);
            indices[1] = (byte) (2 * i + 1);
            if (i % 5 == 0)
                gl.glLineWidth(2);
            else
                gl.glLineWidth(1);
            gl.glDrawElements(GL10.GL_LINE_STRIP, 2, GL10.GL_UNSIGNED_BYTE,
                    ByteBuffer.wrap(indices));
        }

    }

    private void drawVLines(GL10 gl) {
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer_V);
        gl.glLineWidth(1);
        byte[] indices = new byte[2];
        for (int i = 0; i < vNum + 1; i++) {
            // Line i owns vertices 2i and 2i+1. The byte cast wraps above 127, but GL reads the
            // indices as unsigned bytes, so values up to 255 work; the largest here is 151.
            indices[0] = (byte) (2 * i);
            indices[1] = (byte) (2 * i + 1);
            if (i % 5 == 0)
                gl.glLineWidth(2);
            else
                gl.glLineWidth(1);
            gl.glDrawElements(GL10.GL_LINE_STRIP, 2, GL10.GL_UNSIGNED_BYTE,
                    ByteBuffer.wrap(indices));
        }
    }

}
