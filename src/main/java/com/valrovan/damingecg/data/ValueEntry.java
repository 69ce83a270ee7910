/*
 * A mutable record pairing one integer reading with its epoch-millisecond time.
 */
package com.valrovan.damingecg.data;

/**
 * One timed reading, such as a heart rate, with its time in epoch milliseconds.
 */
public class ValueEntry {
    public long timestamp;
    public int value;

    public ValueEntry(long timestamp, int value) {
        this.timestamp = timestamp;
        this.value = value;
    }
}
