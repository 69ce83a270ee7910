/*
 * A mutable record pairing a step count and a calorie count with one epoch-millisecond time; all
 * three fields are public.
 */
package com.valrovan.damingecg.data;

/**
 * Steps and calories counted at one time, in epoch milliseconds.
 */
public class StepCaloriesEntry {
    public long timestamp;
    public int stepCount;
    public int calories;

    public StepCaloriesEntry(long timestamp, int stepCount, int calories) {
        this.timestamp = timestamp;
        this.stepCount = stepCount;
        this.calories = calories;
    }
}
