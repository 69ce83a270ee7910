/*
 * Holds a record id, a minute key and a breath count, all public fields filled by the constructor.
 */
package com.valrovan.damingecg.data;

public class WarningBreathInfo {
    public int id;
    public String minuteData;
    public int breath_num;

    public WarningBreathInfo(int id, String minuteData, int breath_num){
        this.id = id;
        this.minuteData = minuteData;
        this.breath_num = breath_num;
    }
}
