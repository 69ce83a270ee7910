/*
 * Holds only a public int id, set at construction.
 */
package com.valrovan.damingecg.data;

public class UploadTask {
    public int id;
    public UploadTask(int id){
        this.id = id;
    }
}
