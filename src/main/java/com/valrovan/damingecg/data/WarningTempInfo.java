/*
 * Holds a record id, a minute key and a temperature count, all filled by the constructor.
 */
package com.valrovan.damingecg.data;

public class WarningTempInfo {
    public int id;
    public String minuteData;
    public int temp_count;

    public WarningTempInfo(int id, String minuteData, int temp_count){
        this.id = id;
        this.minuteData = minuteData;
        this.temp_count = temp_count;
    }
}
