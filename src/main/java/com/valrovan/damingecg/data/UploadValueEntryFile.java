/*
 * Encodes ValueEntry readings for one uid, data type and minute into gzip-compressed bytes that
 * UploadFile writes to disk. The layout depends on dataType. The two warning types write one
 * timestamped record per reading, carrying limit values. Every other type writes a 16-byte header
 * followed by bare values. Some types read heart-rate limits or deviceType from the shared
 * BaseApplication.userData, so that object must be set before encoding them, or the result is
 * null.
 */
package com.valrovan.damingecg.data;

import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.utils.DateUtilSDF;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class UploadValueEntryFile extends UploadFile {
    protected List<ValueEntry> dataList;

    /**
     * The raw List is cast element by element, so a non-ValueEntry element throws
     * ClassCastException here rather than during encoding; the copy keeps later changes to the
     * caller's list out.
     */
    public UploadValueEntryFile(String uid, String dataType, String minuteData, List dataList){
        this.uid = uid;
        this.dataType = dataType;
        this.minuteData = minuteData;
        this.dataList = new ArrayList<ValueEntry>(dataList == null ? 0 : dataList.size());
        if(dataList != null){
            for(int i=0;i<dataList.size(); i++){
                this.dataList.add((ValueEntry)dataList.get(i));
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
            int limitHeartUp = 0;
            int limitHeartDown = 0;

            // For warning types, each reading becomes 20 bytes: a long timestamp, an int value,
            // then the lower limit and then the upper limit. HteWarning uses the user's heart-rate
            // bounds, and TumbleData writes 1 for both.
            if(isWarningType(dataType)){
                if(dos != null){
                    if (dataType.equals("HteWarning")) {
                        limitHeartUp = BaseApplication.userData.limitHeartUp;
                        limitHeartDown = BaseApplication.userData.limitHeartDown;
                    } else if (dataType.equals("TumbleData")) {
                        limitHeartUp = 1;
                        limitHeartDown = 1;
                    }
                    for(ValueEntry v : dataList){
                        dos.writeLong(v.timestamp);
                        dos.writeInt(v.value);

                        dos.writeInt(limitHeartDown);
                        dos.writeInt(limitHeartUp);
                    }
                }
                dos.flush();
                gos.finish();
                ret = bos.toByteArray();

            }else{
                if(dos != null){
                    if(!isWarningType(dataType)){
                        // For sampled types, the header is two ints and then the minute start in
                        // epoch milliseconds, 16 bytes in all, so the readings carry no timestamps
                        // of their own; three readings give 28 bytes before compression.
                        dos.writeInt(Integer.MAX_VALUE);
                        // The second int is 101 only for the three acceleration axes when
                        // userData.deviceType is 1; every other case writes Integer.MAX_VALUE.
                        if("AccelerationX".equals(dataType) || "AccelerationY".equals(dataType) || "AccelerationZ".equals(dataType)){
                            if(BaseApplication.userData.deviceType == 1){
                                dos.writeInt(101);
                            }else{
                                dos.writeInt(Integer.MAX_VALUE);
                            }
                        }else{
                            dos.writeInt(Integer.MAX_VALUE);
                        }

                        // Appending "00" gives the minute key a seconds field to match the
                        // yyyyMMddHHmmss pattern; any exception from parsing lands in the catch
                        // below and makes the whole result null.
                        dos.writeLong(DateUtilSDF.parse(minuteData+"00","yyyyMMddHHmmss").getTime());
                    }
                    for(ValueEntry v : dataList){
                        dos.writeInt(v.value);
                    }
                }
                // As in the warning branch, flush and then finish before reading bos, or the gzip
                // stream comes out truncated.
                dos.flush();
                gos.finish();

                ret = bos.toByteArray();
            }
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

    /**
     * Only the exact strings "TumbleData" and "HteWarning" match; putting the literal first makes
     * a null type return false, so it takes the sampled branch.
     */
    private boolean isWarningType(String type) {
        if("TumbleData".equals(type) || "HteWarning".equals(type)){
            return true;
        }else{
            return false;
        }
    }
}
