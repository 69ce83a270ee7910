/*
 * Turns a list of SlpData samples into two parallel lists, epoch times and sleep states, for one
 * graph window, and counts the deep and light samples as it goes. The constructor does all the
 * work once. The getters then read the lists by index from 0 to size() - 1, pairing getTime(i)
 * with getStatus(i).
 */
package com.valrovan.damingecg.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The sleep states of one time window, as SleepGraphView2 draws them. Each SlpData sample
 * stands for the minute that starts at its time: 12 is deep sleep, 13 light sleep (the states
 * SlpDataManager counts), anything else awake.
 */
public class SleepGraphData2 {

    public static final int STATUS_DEEP = 12;
    public static final int STATUS_LIGHT = 13;
    public static final long MINUTE = 60 * 1000L;

    private final long startTime;
    private final long endTime;
    private final List<Long> times = new ArrayList<Long>();
    private final List<Integer> statuses = new ArrayList<Integer>();
    private int deepMinutes;
    private int lightMinutes;

    /**
     * @param startTime window start, ms
     * @param endTime   window end, ms
     * @param samples   samples with "yyyy-MM-dd HH:mm:ss..." times; unreadable times are skipped
     */
    public SleepGraphData2(long startTime, long endTime, List<SlpData> samples) {
        this.startTime = startTime;
        this.endTime = endTime;
        // Times are parsed in the device's default time zone. DateFormat.parse(String) reads from
        // the start of the text and ignores whatever follows, so a trailing ".SSS" is dropped and
        // the times come out in whole seconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        for (SlpData sample : samples) {
            try {
                times.add(format.parse(sample.getTime()).getTime());
            } catch (ParseException e) {
                // Skipping here, before the status is added, keeps times and statuses the same
                // length, so index i always pairs them.
                continue;
            }
            statuses.add(sample.getStatus());
            // Counts every readable sample, whether or not its time lies between startTime and
            // endTime: states 12, 13, 12, 5 give 2 deep and 1 light.
            if (sample.getStatus() == STATUS_DEEP) {
                deepMinutes++;
            } else if (sample.getStatus() == STATUS_LIGHT) {
                lightMinutes++;
            }
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int size() {
        return times.size();
    }

    public long getTime(int i) {
        return times.get(i);
    }

    public int getStatus(int i) {
        return statuses.get(i);
    }

    public int getDeepMinutes() {
        return deepMinutes;
    }

    public int getLightMinutes() {
        return lightMinutes;
    }
}
