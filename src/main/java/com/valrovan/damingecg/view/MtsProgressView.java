/*
 * Draws one filled rectangle in the mts_progress_color resource, with its right edge at the public
 * progress value in pixels; callers set progress and must then invalidate the view so onDraw runs
 * again.
 */
package com.valrovan.damingecg.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.valrovan.damingecg.R;

public class MtsProgressView extends View {
    Paint paint = new Paint();
    public float progress;

    @SuppressLint("ResourceAsColor")
    public MtsProgressView(Context context) {
        super(context);
        paint.setColor(getResources().getColor(R.color.mts_progress_color));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The height is fixed at 400 px no matter how tall the view is.
        canvas.drawRect(0, 0, progress, 400, paint);
    }
}
