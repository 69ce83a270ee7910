/*
 * Bundles an int id with a minute key and uid, all public and set by the constructor.
 */
package com.valrovan.damingecg.data;

public class UploadTaskInfo {
    public int id;
    public String minuteData;
    public String uid;

    public UploadTaskInfo(int id,String minuteData,String uid){
        this.id = id;
        this.minuteData = minuteData;
        this.uid = uid;
    }
}
