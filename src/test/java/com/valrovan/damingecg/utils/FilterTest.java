/*
 * Feeds Filter one sample at a time and reads its latest output with getOne.
 */
package com.valrovan.damingecg.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ECG display filter: baseline drift and 50 Hz hum go, a beat stays. */
public class FilterTest {

    @Test
    public void removesBaselineAndHumButKeepsABeat() {
        Filter filter = new Filter();
        for (int i = 0; i < 2000; i++) {
            // 2000 samples at 250 Hz, i.e. 8 s of a 500 offset plus a 40-unit 50 Hz sine, which
            // repeats every 5 samples.
            filter.addData(500 + (int) Math.round(40 * Math.sin(2 * Math.PI * 50 * i / 250.0)));
        }
        assertTrue(Math.abs(filter.getOne()) <= 2);
        // A jump of 300 above the baseline must come out as more than 40.
        filter.addData(800);
        assertTrue(filter.getOne() > 40);
        filter.reset();
        // The first sample after reset outputs 0, so none of the earlier data is remembered.
        filter.addData(900);
        assertEquals(0, filter.getOne());
    }
}
