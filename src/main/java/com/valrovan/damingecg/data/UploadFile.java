/*
 * Base for upload files: a subclass supplies uid, dataType, minuteData and the encoded bytes
 * through getBytes, and this class names the file and writes those bytes to local storage. Each
 * save asks Program for a directory from minuteData and uid, creates it if absent, then asks
 * Program for the full file path and writes the bytes there. getBytes is called once per save, so
 * a subclass that encodes on demand repeats that work on every save.
 */
package com.valrovan.damingecg.data;

import com.valrovan.damingecg.utils.Program;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

//上传文件
public abstract class UploadFile {
    //UID、数据类型、分钟数据
    protected String uid,dataType,minuteData;
    //原始数据
    protected byte[] bytesData = null;

    //获取UID
    public String getUid(){
        return this.uid;
    }
    //获取文件名（时间为分钟）
    public String getName(){
        // Joins type and minute key with an underscore, so dataType "AccelerationX" and minuteData
        // M give "AccelerationX_M.edx".
        return dataType+"_"+minuteData+".edx";
    }


    //获取要写入文件的字节数据
    public abstract byte[] getBytes();
    //存储数据(将数据保存到本地file中)
    public void saveToFile(){
        //  以字节流存储数据
        byte[] bytes = getBytes();
        //SD卡中存储路径
        String path = Program.getDataPathByMinute(minuteData,uid);
        String sdpath = null;
        File file = new File(path);

        // mkdirs creates every missing level, and its result is ignored, so a failure to create
        // the directory only shows up when the stream below cannot be opened.
        if(!file.exists()){
            file.mkdirs();
        }
        //若存在相同时间则，进行覆盖（用字节流）
        sdpath = Program.getSDEDXPathByDataType(dataType,minuteData,uid);


        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            // FileOutputStream truncates an existing file, so saving the same type and minute
            // again replaces the earlier bytes.
            fos = new FileOutputStream(sdpath);
            bos = new BufferedOutputStream(fos);
            bos.write(bytes);
            bos.flush();
        } catch (FileNotFoundException e) {
            // Errors are only printed, not rethrown, so the caller cannot tell whether the write
            // happened.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(bos != null){
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same steps as saveToFile, but the directory and file path come from getDataPathByMinutes and
     * getSDEDXPathByDataTypes.
     */
    public void saveToFiles(){
        byte[] bytes = getBytes();
        String path = Program.getDataPathByMinutes(minuteData,uid);
        String sdpath = null;
        File file = new File(path);

        if(!file.exists()){
            file.mkdirs();
        }

        sdpath = Program.getSDEDXPathByDataTypes(dataType,minuteData,uid);

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            fos = new FileOutputStream(sdpath);
            bos = new BufferedOutputStream(fos);
            bos.write(bytes);
            bos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(bos != null){
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
