/*
 * Draws one row of legend entries, each a filled colored dot followed by a caption, spaced evenly
 * across the width saved by onSizeChanged. Nothing is drawn until setShowItems has supplied both
 * lists.
 */
package com.valrovan.damingecg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class ShowMeanTipsView extends View {
    private Paint paintCycle = new Paint();
    int mWidth, mHeight;
    List<String> mColorList;
    List<String> mTipsList;

    public ShowMeanTipsView(Context context) {
        super(context);
    }

    public ShowMeanTipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowMeanTipsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Keeps both lists by reference and does not request a redraw. The captions list needs at
     * least as many entries as the colors list, because onDraw indexes both up to the color count.
     */
    public void setShowItems(List<String> colorList, List<String> tipsList) {
        mColorList = colorList;
        mTipsList = tipsList;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = getWidth();
        mHeight = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 按等宽分格排列：圆点 + 提示文字
        if (mColorList == null || mTipsList == null) {
            return;
        }
        int size = mColorList.size();
        // With a width of 900 and two entries, wid is 300, so captions start at x=300 and x=600,
        // and each dot is centered 40 pixels to the left of its caption.
        int wid = mWidth / (size + 1);

        paintCycle.setColor(Color.GRAY);

        for (int i = 0; i < size; i++) {
            // parseColor throws IllegalArgumentException for a string it cannot parse.
            paintCycle.setColor(Color.parseColor(mColorList.get(i)));
            paintCycle.setStyle(Paint.Style.FILL);
            int curWid = wid * (i + 1);
            canvas.drawCircle(curWid - 40, mHeight / 2, 25, paintCycle);
            paintCycle.setColor(Color.BLACK);
            paintCycle.setTextSize(35);
            canvas.drawText(mTipsList.get(i), curWid, (mHeight / 2) + 8, paintCycle);
        }
    }
}
