/*
 * Holds a tumble record id and its time as text.
 */
package com.valrovan.damingecg.data;

public class WarningTumbleInfo {
    public int _id;
    public String tumble_time;

    public WarningTumbleInfo(int _id, String tumble_time){
        this._id = _id;
        this.tumble_time = tumble_time;
    }
}
