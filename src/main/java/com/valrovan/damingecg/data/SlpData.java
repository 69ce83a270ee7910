/*
 * A read-only pair of a sample's time text and its sleep state code, which SleepGraphData2 parses
 * and counts.
 */
package com.valrovan.damingecg.data;

/**
 * One sleep status sample, with its time as "yyyy-MM-dd HH:mm:ss.SSS" text.
 */
public class SlpData {
    private String time;
    private int status;

    public SlpData(String time, int status) {
        this.time = time;
        this.status = status;
    }

    public String getTime() {
        return time;
    }

    public int getStatus() {
        return status;
    }
}
