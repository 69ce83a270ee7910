/*
 * Encodes a list of step and calorie readings for one uid, data type and minute into
 * gzip-compressed bytes that UploadFile writes to disk. The constructor copies the input list.
 * getBytes runs convertListToBytes unless bytesData was already set. Each entry goes through
 * DataOutputStream, then a buffer, then gzip, into an in-memory array. Any failure during encoding
 * yields null instead of an exception.
 */
package com.valrovan.damingecg.data;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class UploadStepCaloriesEntryFile extends UploadFile {
    protected List<StepCaloriesEntry> dataList;

    public UploadStepCaloriesEntryFile(String uid,String dataType,String minuteData,List<StepCaloriesEntry> dataList){
        this.uid = uid;
        this.dataType = dataType;
        this.minuteData = minuteData;
        // Copying into a new list keeps later changes to the caller's list out of what gets saved;
        // a null list becomes an empty one.
        this.dataList = new ArrayList<>(dataList == null ? 0 : dataList.size());
        if(dataList != null){
            for(int i=0;i<dataList.size();i++){
                this.dataList.add(dataList.get(i));
            }
        }
    }

    @Override
    public byte[] getBytes() {
        // The encoded result is not stored in bytesData, so each call with bytesData unset encodes
        // the list again.
        if(bytesData == null){
            return convertListToBytes();
        }else{
            return bytesData;
        }
    }

    private byte[] convertListToBytes() {
        ByteArrayOutputStream bos = null;
        GZIPOutputStream gos = null;
        BufferedOutputStream bfos = null;
        DataOutputStream dos = null;
        byte[] ret = null;

        try {
            bos = new ByteArrayOutputStream();
            gos = new GZIPOutputStream(bos);
            bfos = new BufferedOutputStream(gos);
            dos = new DataOutputStream(bfos);
            if(dos != null){
                // Each entry is 16 big-endian bytes before compression: an 8-byte timestamp, then
                // 4 bytes of steps and 4 of calories, so three entries give 48 bytes; an empty
                // list yields a gzip stream with no payload.
                for(StepCaloriesEntry v : dataList){
                    dos.writeLong(v.timestamp);
                    dos.writeInt(v.stepCount);
                    dos.writeInt(v.calories);
                }
            }else{
                return ret;
            }
            // flush moves bytes still held by the buffer into gzip, and finish writes the gzip
            // trailer; reading bos before both would return a truncated stream.
            dos.flush();
            gos.finish();

            ret = bos.toByteArray();
        } catch (Exception e) {
            // 转换失败时返回 null
            ret = null;
        } finally {
            if(gos != null){
                try {
                    gos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    ret = null;
                }
            }
            if(bos != null){
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    ret = null;
                }
            }
        }
        return ret;
    }
}
