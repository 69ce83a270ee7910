/*
 * Each instance keeps its own history, so every signal channel needs its own Filter. Feed each
 * sample to addData, read the result with getOne, and call reset before a new recording.
 */
package com.valrovan.damingecg.utils;

/**
 * ECG display filter for 250 Hz samples, one output per input: a first-order high-pass removes
 * the baseline drift, then a 5-sample moving average removes 50 Hz mains hum (exactly 5 samples
 * per cycle at 250 Hz) and smooths the trace.
 */
public class Filter {

    /** High-pass pole; about 0.2 Hz cut-off at 250 Hz. */
    private static final float HP_ALPHA = 0.995f;
    private static final int AVG_LEN = 5;

    /**
     * A ring buffer of the last high-pass outputs: windowPos is the next slot to overwrite and
     * windowSum is their running total.
     */
    private final float[] window = new float[AVG_LEN];
    private int windowCount;
    private int windowPos;
    private float windowSum;
    private boolean first;
    private float lastIn;
    private float lastHp;
    private int out;

    public Filter() {
        reset();
    }

    /**
     * Filters one raw sample; its result is what getOne returns next. The first sample after a
     * reset only sets the baseline and gives 0, so the trace starts without a jump.
     */
    public void addData(int value) {
        float hp;
        if (first) {
            first = false;
            hp = 0;
        } else {
            // For example, after a first sample of 100, the next sample of 110 gives hp = 110 -
            // 100 + 0.995 * 0 = 10.
            hp = value - lastIn + HP_ALPHA * lastHp;
        }
        lastIn = value;
        lastHp = hp;

        // Until five samples have arrived, the average covers only the samples so far, so the
        // second output above is round(10 / 2) = 5.
        if (windowCount == AVG_LEN) {
            windowSum -= window[windowPos];
        } else {
            windowCount++;
        }
        window[windowPos] = hp;
        windowSum += hp;
        windowPos = (windowPos + 1) % AVG_LEN;
        out = Math.round(windowSum / windowCount);
    }

    /** The filtered value of the last sample added, or 0 if none since reset. */
    public int getOne() {
        return out;
    }

    /** Forgets all past samples, as for a new recording. */
    public void reset() {
        for (int i = 0; i < AVG_LEN; i++) {
            window[i] = 0;
        }
        windowCount = 0;
        windowPos = 0;
        windowSum = 0;
        first = true;
        lastIn = 0;
        lastHp = 0;
        out = 0;
    }
}
