/*
 * Pairs a list of UploadFile objects with one minute key; the constructor keeps the caller's list
 * itself, not a copy.
 */
package com.valrovan.damingecg.data;

import java.util.List;

//上传列表
public class UploadList {
    // 分钟数据
    public String minuteData;
    //上传文件列表
    public List<UploadFile> list;
    //构造函数（传递需要上传的文件列表）;
    public UploadList(List<UploadFile> list,String minuteData){
        this.list = list;
        this.minuteData = minuteData;
    }
}
