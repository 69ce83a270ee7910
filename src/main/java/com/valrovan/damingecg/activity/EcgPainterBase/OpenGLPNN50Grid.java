/*
 * Builds and draws the background grid for a PNN50 chart with OpenGL ES 1.x, in the same way as
 * the ECG grid. Line endpoints are computed once into float arrays and copied into direct
 * native-order buffers. drawGrid then draws each line as one two-vertex segment, widening every
 * fifth line. Unlike the ECG grid, the cells are not square, because rows are spaced more tightly
 * than columns.
 */
package com.valrovan.damingecg.activity.EcgPainterBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class OpenGLPNN50Grid {

    public static final float CANVAS_WIDTH = 2f;
    public static final float START_X_VLINE = -3f;
    public static final float END_X_VLINE = 3f;
    public static final float START_Y_HLINE = -1.55f;
    public static final float END_Y_HLINE = 1.498781f;
    public static final float UNIT_SIZE = 0.10000001f;
    private static final int GRID_NUM_H = 60;

    private static final float SCALE = 3f;

    private FloatBuffer vertexBuffer_H;
    private FloatBuffer vertexBuffer_V;

    private float[] verticeHLines;
    private float[] verticeVLines;

    private int vNum;
    private int hNum;
    private float unitCellSize;

    public OpenGLPNN50Grid() {
        initParams();
        initBuffer();
    }

    /**
     * Each line takes six floats, its two x,y,z endpoints with z at 0. Sixty columns and fifty
     * rows of cells give 61 vertical and 51 horizontal lines.
     */
    private void initParams() {
        unitCellSize = UNIT_SIZE;
        vNum = GRID_NUM_H;
        hNum = 50;
        verticeVLines = new float[(vNum + 1) * 6];
        verticeHLines = new float[(hNum + 1) * 6];
        //建立
        float value = START_X_VLINE;
        // Starting at -3, 60 steps of 0.1 reach 3, so the last vertical line sits at END_X_VLINE.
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
            // Row spacing is UNIT_SIZE/1.64, about 0.06098, and the compound assignment narrows
            // the double result back to float. Fifty steps add about 3.0488 to -1.55, ending near
            // 1.49878 = END_Y_HLINE; changing 1.64 moves the top line away from that constant.
            value += unitCellSize / 1.64;
        }
    }

    /**
     * Direct native-order buffers are used, with position reset to 0, so that glVertexPointer
     * reads from the first vertex.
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

    /**
     * Both passes share one color, and each helper binds its own vertex buffer before drawing.
     */
    public void drawGrid(GL10 gl) {
        gl.glColor4f(0.9531250000f, 0.78125f, 0.718750000f, 1.0f);
        drawHLine(gl);
        drawVLine(gl);
    }

    private void drawVLine(GL10 gl) {
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer_V);
        gl.glLineWidth(1);
        byte[] indices = new byte[2];
        for (int i = 0; i < vNum + 1; i++) {
            // Segment i uses vertices 2i and 2i+1. GL reads the byte indices as unsigned, so 2n+1
            // must stay at or below 255; the largest index here is 121.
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

    private void drawHLine(GL10 gl) {
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer_H);
        gl.glLineWidth(1);
        byte[] indices = new byte[2];
        for (int i = 0; i < hNum + 1; i++) {
            indices[0] = (byte) (2 * i);
            indices[1] = (byte) (2 * i + 1);
            // Every fifth line is drawn 2 wide as a major division. The width is reset for each
            // segment because GL keeps the last value set.
            if (i % 5 == 0)
                gl.glLineWidth(2);
            else
                gl.glLineWidth(1);
            gl.glDrawElements(GL10.GL_LINE_STRIP, 2, GL10.GL_UNSIGNED_BYTE,
                    ByteBuffer.wrap(indices));
        }
    }

}
