/*
 * Serializable holder of per-user account, device, health and alert fields, all public and read or
 * written directly by other code. UploadValueEntryFile reads limitHeartUp, limitHeartDown and
 * deviceType from the shared instance to shape encoded uploads. Serializing an instance writes
 * every field, including the final key strings and the collections.
 */
package com.valrovan.damingecg.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UserData implements Serializable{
    public String userName;        // 用户名
    public String accountCode;
    public String name ;   //姓名
    public String myName;
    /**
     * UploadValueEntryFile compares this with 1 to choose the acceleration header marker.
     */
    public int deviceType;  // 设备类型
    public String birthday;  // 出生日
    public int organId;     // 组织Id
    public String deviceName;  //设备名
    public String mac;   // 设备mac
    public String version;   // 软件版本号
    public String uploadPath;
    public String temp25;   // 温度下限 (macTmpFloor)
    public String temp35;   // 温度上限 (macTmpUpper)
    public String telephone;  // 手机号
    public String subscribeUrl;
    public String mail;
    public String finalName;
    public String userRole;
    public String role;
    public String phone;
    public String address;
    public String postCode;   //邮编
    public int index;
    public int loginMode;
    public String flag;
    public String status;
    public int enabled;
    public String updateFlag; //判断是否更新
    public String versionMark;
    public boolean isShowFallAlert = false;
    public boolean openMode = false;
    public String province;
    public String temporaryProvince;
    public double longitude;         //   经度
    public double latitude;
    public String updateGpsTime;        // GPS 更新时间
    public String exceptionIndexName;
    public String reportAccountCode;
    /**
     * The lists and the map start empty rather than null, so items can be added to a new instance
     * without a null check.
     */
    public ArrayList<Tutelager> monitoringList = new ArrayList<Tutelager>();  //监护人和被监护人列表
    public boolean isOtherUserValid = false;
    public int serverMode;
    public boolean isValid =true;
    public int sex;
    public int age;   //年龄
    public String provinceList;
    public int height ;   //身高
    public int weight ;   //体重
    /**
     * Written as the upper limit in each HteWarning record, after the lower limit below.
     */
    public int limitHeartUp ;   // 心率上限值
    public int limitHeartDown;   // 心率下限值
    public int exceptionIndex;
    public String comboCount ;
    public String exceptionCount ; // 异常次数
    public String heartExceptionCount ; // 心率异常
    public String rlvExceptionCount ;
    public String rlvHeartExceptionCount ;
    public ArrayList<ExceptionData> exceptionDataList = new ArrayList<ExceptionData>();  //  异常数据
    public ArrayList<ExceptionData> rlvExceptionDataList = new ArrayList<ExceptionData>();  //  异常数据
    public Date packageBeginDate ; // 套餐开始日期
    public Date packageEndDate; // 套餐结束日期
    public int days;
    public Map<String, Object> temperatureMap = new HashMap<String, Object>();
    /**
     * Eleven key strings from "20" to "40" in steps of 2; they are instance fields, not static
     * ones, so code needs an object to reach them.
     */
    public final String TEMPERATURE_KEY_ONE = "20";
    public final String TEMPERATURE_KEY_TWO = "22";
    public final String TEMPERATURE_KEY_THREE = "24";
    public final String TEMPERATURE_KEY_FOUR = "26";
    public final String TEMPERATURE_KEY_FIVE = "28";
    public final String TEMPERATURE_KEY_SIX = "30";
    public final String TEMPERATURE_KEY_SEVEN = "32";
    public final String TEMPERATURE_KEY_EIGHT = "34";
    public final String TEMPERATURE_KEY_NINE = "36";
    public final String TEMPERATURE_KEY_TEN = "38";
    public final String TEMPERATURE_KEY_ELEVEN = "40";
    public String elses;
    public String sleepQuotient;
    /**
     * Field initializers run on construction but not on deserialization, which restores the stored
     * value instead.
     */
    public String serverNumber = "4000000000";
}
