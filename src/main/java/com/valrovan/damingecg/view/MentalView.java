/*
 * Paints a three-by-three grid of coloured squares at the view's top-left corner, each labelled in
 * white with a mood word, the centre one 优. setGridSize fixes the cell size, and onDraw, through
 * initdata, turns it into the nine rectangles each time it draws, so setGridSize must be called
 * before the grid has any area. Only the one-argument constructor exists, so the view is created
 * in code rather than inflated from a layout.
 */
package com.valrovan.damingecg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * 九宫格
 */
public class MentalView extends View {
    private int gridWidth = 0, gridHeight = 0;
    private float a1_x = 0, a1_y = 0;
    private float textsize = 30;
    private float length_width1 = 0, length_width2 = 0, length_width3 = 0;
    private float length_height_a = 0, length_height_b = 0, length_height_c = 0;
    /**
     * Despite the names, each *_width and *_height field holds a right or bottom edge, since
     * onDraw passes them straight to drawRect as right and bottom.
     */
    private float a1_width = 0, a1_height = 0, a2_x = 0, a2_y = 0, a2_width = 0, a2_height = 0,
            a3_x = 0, a3_y = 0, a3_width = 0, a3_height = 0,
            b1_x = 0, b1_y = 0, b1_width = 0, b1_height = 0,
            b2_x = 0, b2_y = 0, b2_width = 0, b2_height = 0,
            b3_x = 0, b3_y = 0, b3_width = 0, b3_height = 0,
            c1_x = 0, c1_y = 0, c1_width = 0, c1_height = 0,
            c2_x = 0, c2_y = 0, c2_width = 0, c2_height = 0,
            c3_x = 0, c3_y = 0, c3_width = 0, c3_height = 0;

    /**
     * Shared by all nine rectangles and the labels; its colour is changed before each rectangle
     * and set to white last for the text.
     */
    Paint paint = new Paint();

    public MentalView(Context context) {
        super(context);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Recomputed on every draw from a1_x and a1_y, which stay 0 so the grid sits at the
        // top-left. Until setGridSize runs, all lengths are 0 and the cells have no area.
        initdata();
        paint.setColor(Color.RED);
        canvas.drawRect(a1_x, a1_y, a1_width, a1_height, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(a2_x, a2_y, a2_width, a2_height, paint);
        paint.setColor(Color.CYAN);
        canvas.drawRect(a3_x, a3_y, a3_width, a3_height, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(b1_x, b1_y, b1_width, b1_height, paint);
        paint.setColor(Color.GRAY);
        canvas.drawRect(b2_x, b2_y, b2_width, b2_height, paint);
        paint.setColor(Color.GREEN);
        canvas.drawRect(b3_x, b3_y, b3_width, b3_height, paint);
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(c1_x, c1_y, c1_width, c1_height, paint);
        paint.setColor(Color.MAGENTA);
        canvas.drawRect(c2_x, c2_y, c2_width, c2_height, paint);
        paint.setColor(Color.YELLOW);
        canvas.drawRect(c3_x, c3_y, c3_width, c3_height, paint);

        // Labels come after all nine rectangles so they are painted on top of the cells.
        paint.setTextSize(textsize);
        paint.setColor(Color.WHITE);
        // x starts one text size left of the cell centre, centring a label about two glyphs wide;
        // y is the baseline, half a text size below the centre. With 100 px cells and size 30,
        // a1's label starts at 20 and its baseline is at 65.
        canvas.drawText("紧张", a1_x + length_width1 / 2 - textsize, a1_y + (length_height_a + textsize) / 2, paint);
        canvas.drawText("良", a2_x + length_width2 / 2 - textsize, a2_y + (length_height_a + textsize) / 2, paint);
        canvas.drawText("暴躁", a3_x + length_width3 / 2 - textsize, a3_y + (length_height_a + textsize) / 2, paint);
        canvas.drawText("良", b1_x + length_width1 / 2 - textsize, b1_y + (length_height_b + textsize) / 2, paint);
        // Rows reuse the top row's a2_x and a3_x; initdata gives a2_x, b2_x and c2_x the same
        // value, so the columns still line up.
        canvas.drawText("优", a2_x + length_width2 / 2 - textsize, b2_y + (length_height_b + textsize) / 2, paint);
        canvas.drawText("良", a3_x + length_width3 / 2 - textsize, b3_y + (length_height_b + textsize) / 2, paint);
        canvas.drawText("抑郁", a1_x + length_width1 / 2 - textsize, c1_y + (length_height_c + textsize) / 2, paint);
        canvas.drawText("良", a2_x + length_width2 / 2 - textsize, c2_y + (length_height_c + textsize) / 2, paint);
        canvas.drawText("慵懒", a3_x + length_width3 / 2 - textsize, c3_y + (length_height_c + textsize) / 2, paint);
    }

    public void setGridSize(int gridWidth, float textsize,
                                float org_x, float org_y, float height) {
        this.gridWidth = gridWidth;
        // Height is taken from gridWidth, so the grid is always square. Cells use int division:
        // 100 gives 33 px cells and a 99 px grid.
        this.gridHeight = gridWidth;
        this.length_height_a = this.gridWidth / 3;
        this.length_height_b = this.length_height_a;
        this.length_height_c = this.length_height_a;
        this.length_width1 = this.gridHeight / 3;
        this.length_width2 = this.length_width1;
        this.length_width3 = this.length_width1;

    }

    //初始化参数
    private void initdata() {
        // Builds the grid row by row: each cell's left edge is the previous cell's right edge, and
        // each row's top is the row above's bottom, all chained from a1_x and a1_y. With 30 px
        // cells, a2 spans 30 to 60 across and c3 ends at 90, 90.
        this.a1_width = this.a1_x + this.length_width1;
        this.a1_height = this.a1_y + this.length_height_a;
        this.a2_x = this.a1_width;
        this.a2_y = this.a1_y;
        this.a2_width = this.a2_x + this.length_width2;
        this.a2_height = this.a1_height;
        this.a3_x = this.a2_width;
        this.a3_y = this.a1_y;
        this.a3_width = this.a3_x + this.length_width3;
        this.a3_height = this.a1_height;
        this.b1_x = this.a1_x;
        // Row b starts where row a ends.
        this.b1_y = this.a1_height;
        this.b1_width = this.a1_width;
        this.b1_height = this.b1_y + this.length_height_b;
        this.b2_x = this.b1_width;
        this.b2_y = this.b1_y;
        this.b2_width = this.a2_width;
        this.b2_height = this.b1_height;
        this.b3_x = this.b2_width;
        this.b3_y = this.b1_y;
        this.b3_width = this.a3_width;
        this.b3_height = this.b1_height;
        this.c1_x = this.b1_x;
        this.c1_y = this.b1_height;
        this.c1_width = this.a1_width;
        this.c1_height = this.c1_y + this.length_height_c;
        this.c2_x = this.c1_width;
        this.c2_y = this.c1_y;
        this.c2_width = this.a2_width;
        this.c2_height = this.c1_height;
        this.c3_x = this.c2_width;
        this.c3_y = this.c1_y;
        this.c3_width = this.a3_width;
        this.c3_height = this.c1_height;
    }
}
