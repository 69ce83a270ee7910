/*
 * Horizontal LinearLayout that paints a white bar along its bottom edge after its children are
 * drawn. setOffset stores the position and offset and invalidates; dispatchDraw turns them into
 * pixels.
 */
package com.valrovan.damingecg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A row of tabs (its children) over a ViewPager, with a white block under the current tab that
 * follows the pager's scroll (listener/ViewPagerListener calls setOffset).
 */
public class Indicator extends LinearLayout {

    /** Height of the block in px. */
    private static final int BLOCK_HEIGHT = 6;

    private Paint mPaint;
    private int mPosition;
    private float mOffset;

    public Indicator(Context context) {
        this(context, null);
    }

    public Indicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // A LinearLayout draws nothing of its own unless told to.
        setWillNotDraw(false);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Moves the block to the tab of the left visible page, plus positionOffset (0 to 1) of a tab
     * width toward the next one.
     */
    public void setOffset(int position, float positionOffset) {
        mPosition = position;
        mOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing after super.dispatchDraw puts the block over the children, not under them.
        super.dispatchDraw(canvas);
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        // One tab width per child: with 4 tabs on 1080 px, position 1 and offset 0.5 put the block
        // at 405..675.
        float width = getWidth() / (float) count;
        // Tabs are taken as equal width, the view width divided by the child count, whatever the
        // children's own widths are.
        float left = (mPosition + mOffset) * width;
        canvas.drawRect(left, getHeight() - BLOCK_HEIGHT, left + width, getHeight(), mPaint);
    }
}
