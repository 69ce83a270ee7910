/*
 * Animates spreading circles by advancing one shared phase on a posted Runnable; onDraw derives
 * every ring's radius and alpha from it. running decides whether nextFrame reschedules itself, and
 * shown decides whether onDraw paints. So pause keeps the last frame on screen, while stop blanks
 * it.
 */
package com.valrovan.damingecg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The scan animation: rings that spread from the centre and fade, like ripples on water.
 * start() sets them going (from where pause() left them), pause() freezes them, stop() clears
 * them.
 */
public class waterWaveView extends View {

    private static final int RING_COUNT = 3;
    /** Time between frames, in ms. */
    private static final long FRAME_DELAY = 40;
    /** Growth of a ring per frame, as a part of the largest radius. */
    private static final float STEP = 0.01f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** How far the first ring has spread, 0 to 1. */
    private float phase;
    private boolean running;
    /** False after stop(): nothing is drawn. */
    private boolean shown;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            // The modulo wraps phase to 0 after 100 steps, about 4 s at FRAME_DELAY, so the rings
            // loop without end.
            phase = (phase + STEP) % 1f;
            invalidate();
            if (running) {
                postDelayed(this, FRAME_DELAY);
            }
        }
    };

    public waterWaveView(Context context) {
        super(context);
        init();
    }

    public waterWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public waterWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#3F9AE8"));
    }

    public void start() {
        // This guard keeps a second call from starting a second nextFrame chain, which would
        // double the speed.
        if (running) {
            return;
        }
        running = true;
        shown = true;
        postDelayed(nextFrame, FRAME_DELAY);
    }

    public void pause() {
        running = false;
        removeCallbacks(nextFrame);
    }

    public void stop() {
        pause();
        shown = false;
        phase = 0;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching cancels the pending frame, but phase and shown are kept, so start() resumes
        // where it stopped.
        pause();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!shown) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(cx, cy);
        for (int i = 0; i < RING_COUNT; i++) {
            // Rings sit a third of a cycle apart: at phase 0.5 they are at 0.5, 0.83 and 0.17 of
            // maxRadius. Alpha falls from 255 to 0 as each ring grows.
            float p = (phase + (float) i / RING_COUNT) % 1f;
            paint.setAlpha((int) (255 * (1 - p)));
            canvas.drawCircle(cx, cy, maxRadius * p, paint);
        }
    }
}
