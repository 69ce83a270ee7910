/*
 * Holds a record id, a minute key and a pose count, all filled by the constructor.
 */
package com.valrovan.damingecg.data;

public class WarningPoseInfo {
    public int id;
    public String minuteData;
    public int pose_count;

    public WarningPoseInfo(int id, String minuteData, int pose_count){
        this.id = id;
        this.minuteData = minuteData;
        this.pose_count = pose_count;
    }
}
