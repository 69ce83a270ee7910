/*
 * A plain holder for one user's profile: each field keeps exactly what its setter last received,
 * with no checks, conversions or links between fields. Most fields can only be written here, and
 * just a handful have getters to read them back. Nothing is synchronized, so a profile filled on
 * one thread and read on another needs the caller to order those steps.
 */
package com.valrovan.damingecg.service;

import java.util.Date;

/**
 * The profile that UserInfo fills from login and profile replies, one field per reply key.
 * Separate from data.UserData, which the screens and services share through BaseApplication.
 */
public class UserData {
    /**
     * outFlag and dataList have both a getter and a setter, so callers can read back what a reply
     * put there; both start as null.
     */
    private String outFlag;
    private String dataList;
    private String flag;
    private String name;
    private String final_name;
    /**
     * The int fields default to 0 before their setters run, so an age, height or weight of 0
     * cannot be told apart from one that was never set.
     */
    private int sex;
    private int age;
    /**
     * Kept as the text it was given and never parsed, unlike packageEndDate, which holds a Date.
     */
    private String date_of_birth;
    private int height;
    private int weight;
    private String province;
    private String province_list;
    private String telephone;
    private String mobile_phone;
    private String device_number;
    private String address;
    private String postcode;
    private String elses;
    private String accountCode;
    private String role;
    private String userRole;
    private String string_monitoring_object;
    private String guardian_list;
    private String my_name;
    private String user_name;
    /**
     * version and version_mark are stored separately; setting one never changes the other.
     */
    private String version;
    private String version_mark;
    private String uploadPath;
    private String temp_25;
    private String temp_35;
    private String status;
    private String updateFlag;
    private String email;
    /**
     * Both flags start false until they are set.
     */
    private boolean openMode;
    private boolean showFallAlert;
    private String subscribeUrl;
    /**
     * enabled and organId use 0 as their unset value, like the other int fields.
     */
    private int enabled;
    private int organId;
    /**
     * setPackageEndDate keeps the caller's Date object itself, so changing that object later also
     * changes this field; it is null until set.
     */
    private Date packageEndDate;
    /**
     * The heart limits start at 0 and are read back through their getters; nothing ties them to
     * the age and sex stored here.
     */
    private int limit_heart_up;
    private int limit_heart_dw;

    public String getOutFlag() {
        return outFlag;
    }

    public void setOutFlag(String outFlag) {
        this.outFlag = outFlag;
    }

    public String getDataList() {
        return dataList;
    }

    public void setDataList(String dataList) {
        this.dataList = dataList;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFinal_name(String final_name) {
        this.final_name = final_name;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setDate_of_birth(String date_of_birth) {
        this.date_of_birth = date_of_birth;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setProvince_list(String province_list) {
        this.province_list = province_list;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setMobile_phone(String mobile_phone) {
        this.mobile_phone = mobile_phone;
    }

    public String getDevice_number() {
        return device_number;
    }

    public void setDevice_number(String device_number) {
        this.device_number = device_number;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setElses(String elses) {
        this.elses = elses;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public void setString_monitoring_object(String string_monitoring_object) {
        this.string_monitoring_object = string_monitoring_object;
    }

    /**
     * The guardian list is held as a single string, in whatever form the setter was given.
     */
    public String getGuardian_list() {
        return guardian_list;
    }

    public void setGuardian_list(String guardian_list) {
        this.guardian_list = guardian_list;
    }

    public String getMy_name() {
        return my_name;
    }

    public void setMy_name(String my_name) {
        this.my_name = my_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVersion_mark(String version_mark) {
        this.version_mark = version_mark;
    }

    public void setUploadPath(String uploadPath) {
        this.uploadPath = uploadPath;
    }

    public void setTemp_25(String temp_25) {
        this.temp_25 = temp_25;
    }

    public void setTemp_35(String temp_35) {
        this.temp_35 = temp_35;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUpdateFlag(String updateFlag) {
        this.updateFlag = updateFlag;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setOpenMode(boolean openMode) {
        this.openMode = openMode;
    }

    public void setShowFallAlert(boolean showFallAlert) {
        this.showFallAlert = showFallAlert;
    }

    public void setSubscribeUrl(String subscribeUrl) {
        this.subscribeUrl = subscribeUrl;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public void setOrganId(int organId) {
        this.organId = organId;
    }

    public void setPackageEndDate(Date packageEndDate) {
        this.packageEndDate = packageEndDate;
    }

    public int getLimit_heart_up() {
        return limit_heart_up;
    }

    public int getLimit_heart_dw() {
        return limit_heart_dw;
    }

    /**
     * Any int is accepted: nothing checks that the upper limit lies above the lower one, or that
     * either limit is positive.
     */
    public void setLimit_heart_up(int limit_heart_up) {
        this.limit_heart_up = limit_heart_up;
    }

    public void setLimit_heart_dw(int limit_heart_dw) {
        this.limit_heart_dw = limit_heart_dw;
    }
}
