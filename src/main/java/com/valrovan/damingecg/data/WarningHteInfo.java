/*
 * Holds one heart-rate warning: a record id, its minute key and the heart rate.
 */
package com.valrovan.damingecg.data;

public class WarningHteInfo {
    public int id;
    public String minuteData;
    public int heartRate;

    public WarningHteInfo(int id, String minuteData, int heartRate){
        this.id = id;
        this.minuteData = minuteData;
        this.heartRate = heartRate;
    }
}
