/*
 * Holds a record id, a minute key and a mental count, all filled by the constructor.
 */
package com.valrovan.damingecg.data;

public class WarningMentalInfo {
    public int id;
    public String minuteData;
    public int mental_count;

    public WarningMentalInfo(int id, String minuteData, int mental_count){
        this.id = id;
        this.minuteData = minuteData;
        this.mental_count = mental_count;
    }
}
