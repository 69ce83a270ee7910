/*
 * Draws a line chart of integer readings on a light background, with gray grid lines, a bottom
 * axis carrying date labels and ticks, and the readings as labeled dots joined by an orange
 * polyline. onSizeChanged derives the step sizes from the view size. setDatas copies in the values
 * and labels and schedules a redraw. onDraw paints the grid, then the axis, then the chart, so
 * each later layer covers the earlier ones.
 */
package com.valrovan.damingecg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 血压趋势图表，
 * 尺寸参数在 onSizeChanged 中计算，
 * 通过 {@link #setDatas(List, List, int)} 设置数据
 */
public class ShowPressureTrendView extends View {
    private int mWidth;
    private int mHeight;

    // 画笔
    private Paint mPaint;
    // 数据
    private List<Integer> mDatas = new ArrayList<>();
    // date list
    List<String> mDateList = new ArrayList<>();

    // 步长
    private int mEndWidth;
    /**
     * Horizontal step, one ninth of the width. The n-th reading, counting from 1, sits at x =
     * mStartWidth * n.
     */
    private int mStartWidth;
    /**
     * Vertical unit, one twenty-fourth of the height. The baseline lies three units above the
     * bottom.
     */
    private int mButtomHeight;
    private int mTopHeight;

    /**
     * Set by setDatas. onDraw applies it just before the grid, which repaints gray, so it colors
     * only the edge line at x=0.
     */
    private int paintColors;

    public ShowPressureTrendView(Context context) {
        this(context, null);
    }

    public ShowPressureTrendView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShowPressureTrendView(Context context, AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * 设置所有数据
     *
     * @param dataList 要显示的各项数据项、位置坐标点为 x轴 为 时间点，y轴为 数字整数值
     */
    public void setDatas(List<Integer> dataList, List<String> tips, int colorTop) {
        // A null or empty list leaves the previous values and labels in place.
        if (dataList == null || dataList.size() == 0) {
            return;
        }
        mDateList.clear();
        mDateList.addAll(tips);

        mDatas.clear();
        mDatas.addAll(dataList);

        paintColors = colorTop;
        //刷新
        postInvalidate();
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeWidth(2);
        // paintColors is still 0 at construction, and onDraw sets the color again on every pass.
        mPaint.setColor(paintColors);
        setBackgroundColor(Color.WHITE);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.parseColor("#F4F7FE"));
        if (mDatas != null) {
            mPaint.setColor(paintColors);
            drawBackGroudLines(canvas);
            DrawLineLeft(canvas);
            drawLineAndTextButtom(canvas);
            drawTextTop(canvas);
        } else {
            canvas.drawText("正在绘制页面", 100, 100, mPaint);
        }

    }

    private void drawBackGroudLines(Canvas canvas) {
    }


    /**
     * 绘制底部 线，点，文字
     */
    private void drawLineAndTextButtom(Canvas canvas) {
        int textHeight = mButtomHeight;
        int lineHeight = mButtomHeight * 3;
        // 底部 横线
        canvas.drawLine(0, mHeight - lineHeight, mWidth, mHeight - lineHeight, mPaint);
        // 底部 数字 竖线 点
        for (int i = 0; i < mDateList.size(); i++) {
            String text = mDateList.get(i);

            // text
            mPaint.setTextSize(mStartWidth / 3);
            mPaint.setColor(Color.BLACK);
            // Each label starts at the same x as the reading with its index. Its tick, drawn next,
            // stands 20 pixels tall one step further left.
            canvas.drawText(text, mStartWidth * (i + 1), mHeight - textHeight, mPaint);
            // 竖线
            canvas.drawLine(mStartWidth * i, (mHeight - lineHeight),
                    mStartWidth * i, (mHeight - lineHeight - 20), mPaint);
        }
    }

    /**
     * 绘制左边
     */
    private void DrawLineLeft(Canvas canvas) {
        canvas.drawLine(0, 0, 0, mHeight, mPaint);

        int simpleY;
        int resolution = 8;
        int modeHeight = mButtomHeight;
        for (int i = 0; i < resolution; i++) {
            if (i > 0) {
                modeHeight = mButtomHeight * 3;
            }
            mPaint.setColor(Color.BLUE);
            // With a height of 480 the unit is 20, so the first line lies on the baseline at
            // y=420. Each later line sits 60 pixels higher, and the eighth reaches y=0.
            simpleY = mHeight - mButtomHeight * 3 - i * modeHeight;
            mPaint.setColor(Color.GRAY);
            canvas.drawLine(0, simpleY, mWidth, simpleY, mPaint);
        }
    }

    /**
     * 绘制 上层 点、线、字体
     */
    private void drawTextTop(Canvas canvas) {
        drawLineChart(canvas, mDatas);
    }

    /**
     * 绘制折线图
     */
    private void drawLineChart(Canvas canvas, List<Integer> datas) {
        int size = datas.size();
        if (size == 0) {
            return;
        }

        float postions[] = new float[size * 4];

        float baseHeight = mHeight - mButtomHeight * 3;  // 基准 Y轴值
        float previousY = mHeight - mButtomHeight * 3; // 之前 Y轴值
        float pointX = 0;  // 之前 X轴值
        // Scales values so that 240 spans the full view height, using integer arithmetic. With
        // height 480 and baseline 420, a value of 120 maps to y = 420 - 120*480/240 = 180. The
        // first segment starts on the baseline at the left edge.
        for (int i = 0; i < datas.size(); i++) {
            // 当前点 X 坐标
            pointX = pointX + mStartWidth;
            // 当前点 Y 坐标（以基准线为起点，240 为满量程）
            float nowHeight = baseHeight - datas.get(i) * mHeight / 240;
            // 连接上一个点
            addPoint(postions, i, pointX - mStartWidth,
                    (previousY),
                    pointX, (nowHeight));
            // 数字
            int times = datas.get(i);
            mPaint.setTextSize(40);
            mPaint.setColor(Color.parseColor("#299CFF"));
            canvas.drawText(Integer.toString(times), (pointX), (nowHeight - 40), mPaint);
            // 画点
            canvas.drawCircle(pointX, nowHeight, 6, mPaint);

            //更新点y值
            previousY = nowHeight;
        }
        // 线
        mPaint.setColor(Color.rgb(255, 151, 0));
        // Segments are drawn together after the loop, so the line covers the dots. The width then
        // drops to 1.
        mPaint.setStrokeWidth(5);
        canvas.drawLines(postions, mPaint);

        mPaint.setStrokeWidth(1);
    }

    /**
     * 绘制折线图辅助方法：写入第 i 条线段的起点和终点
     */
    private void addPoint(float[] postions, int i, float startX, float startY, float stopX, float stopY) {
        // Segment i fills slots 4i to 4i+3 as startX, startY, stopX, stopY, which is the layout
        // drawLines reads.
        postions[i * 4] = startX;
        postions[i * 4 + 1] = startY;
        postions[i * 4 + 2] = stopX;
        postions[i * 4 + 3] = stopY;
    }

    /**
     * 根据宽高计算步长
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.e("TAG2", "onSizeChanged");
        mWidth = getWidth();
        mHeight = getHeight();
        // Uses integer division, so a width of 1000 gives a step of 111.
        mStartWidth = mWidth / 9;
        mButtomHeight = mHeight / 24;
    }

    public void setDimension(int width, int height) {
    }
}
