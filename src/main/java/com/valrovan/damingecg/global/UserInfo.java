/*
 * Holds one process-wide user session, built lazily by getIntance and cleared by reset, and fills
 * its UserData from login JSON through one of two parsers. setUserDatas reads a bare profile
 * array, while setUserData first checks an outFlag wrapper and then reads the profile from a
 * nested dataList string, plus app config and package fields. Both parsers rebuild the tutelager
 * list, load a fixed temperature table and reset the index, all while holding lockUserData. The
 * login mode has its own lock, and reset nulls the static instance so that the next getIntance
 * call starts fresh.
 */
package com.valrovan.damingecg.global;

import android.util.Log;

import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.data.Tutelager;
import com.valrovan.damingecg.service.UserData;
import com.valrovan.damingecg.utils.Program;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    /**
     * Returned live by getMap; within this class only reset touches it, clearing it and then
     * setting it to null.
     */
    private Map<String, Object> map;
    /**
     * Both parsers fill it with the same eleven fixed entries, keyed by the TEMPERATURE_KEY_*
     * strings.
     */
    private Map<String, Object> temperatureMap;
    /**
     * Starts as LOGIN_MODE_ONLINE and returns to it in reset; read and written only through
     * lockLoginMode.
     */
    public final static int LOGIN_MODE_ANONYMOUS = -1;
    public final static int LOGIN_MODE_ONLINE = 0;
    public final static int LOGIN_MODE_OFFLINE = 1;
    /**
     * The keys are the even numbers 20 to 40 written as strings; lookups must use these exact
     * strings, not numbers.
     */
    public static final String TEMPERATURE_KEY_ONE = "20";
    public static final String TEMPERATURE_KEY_TWO = "22";
    public static final String TEMPERATURE_KEY_THREE = "24";
    public static final String TEMPERATURE_KEY_FOUR = "26";
    public static final String TEMPERATURE_KEY_FIVE = "28";
    public static final String TEMPERATURE_KEY_SIX = "30";
    public static final String TEMPERATURE_KEY_SEVEN = "32";
    public static final String TEMPERATURE_KEY_EIGHT = "34";
    public static final String TEMPERATURE_KEY_NINE = "36";
    public static final String TEMPERATURE_KEY_TEN = "38";
    public static final String TEMPERATURE_KEY_ELEVEN = "40";


    public final static String PROMPT_NOT_LOGIN = "匿名登录用户无法使用该功能";
    public final static String PROMPT_CANT_SEE_SLEEP_IF_NOT_LOGIN = "匿名登录用户无法查看睡眠数据";
    public final static int CMPR_DATX = 1;
    public final static int CMPR_DAT = 0;
    /**
     * Always returns CMPR_DATX (1), so CMPR_DAT is never chosen here.
     */
    public static int dataCompressType() {//数据压缩方式
        return CMPR_DATX;
    }

    /**
     * Created in the constructor and cleared in reset, but nothing shown here adds to it.
     */
    private ArrayList<String> monitoring_list;

    /**
     * Rebuilt in place by each parser: cleared first, then refilled with the tutelagers that have
     * a usable accountCode.
     */
    private ArrayList<Tutelager> monitoring_lists;

    /**
     * Both parsers set it to 0 before reading any JSON, so it is 0 even after a failed parse.
     */
    private int index;
    /**
     * Set from accountCode by both parsers and left unchanged by reset.
     */
    private String repotAccoutCode;

    public String getRepotAccoutCode() {
        return repotAccoutCode;
    }

    public void setRepotAccoutCode(String repotAccoutCode) {
        this.repotAccoutCode = repotAccoutCode;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Created on the first getIntance call and set back to null by reset.
     */
    private static UserInfo userInfo;

    private UserData userData = null;

    /**
     * Guards the parsers, reset and the getters for userData, map and temperatureMap;
     * setUserData(UserData) and the monitoring list accessors do not take it.
     */
    private Object lockUserData = new Object();

    private int loginMode = LOGIN_MODE_ONLINE;
    /**
     * Because the login mode has its own lock, getLoginMode does not wait for a parse. reset takes
     * this lock while it already holds lockUserData.
     */
    private Object lockLoginMode = new Object();

    // Use private constructor to disable instantiation from outside class
    private UserInfo() {
        // Creating the UserData and all collections here lets the parsers fill them without null
        // checks.
        userData = new UserData();
        map = new HashMap<String, Object>();
        temperatureMap = new HashMap<String, Object>();
        monitoring_list = new ArrayList<String>();
        monitoring_lists = new ArrayList<Tutelager>();
    }

    /**
     * @return User Singleton user for app.
     */
    public static UserInfo getIntance() {
        // After reset has nulled the field, this builds a new instance with an empty UserData and
        // empty collections.
        if (userInfo == null)
            userInfo = new UserInfo();
        return userInfo;
    }
    /**
     * @return the userData
     */
    public UserData getUserData() {
        // The lock covers only the read of the reference; the caller gets the live object, not a
        // copy.
        synchronized (lockUserData) {
            return userData;
        }
    }

    public Map<String, Object> getMap() {
        synchronized (lockUserData) {
            return map;
        }
    }

    public Map<String, Object> getTemperatureMap() {
        synchronized (lockUserData) {
            return temperatureMap;
        }
    }

    /**
     * Parses a JSON array whose first element is the profile itself, with no outFlag or dataList
     * wrapper. It returns false for null, an empty string or any JSONException. Unlike setUserData
     * it does not call reset on failure, so fields written before the bad key keep their new
     * values.
     */
    public boolean setUserDatas(String userdataStr) {
        synchronized (lockUserData) {
            if (userdataStr == null || "".equals(userdataStr))
                return false;
            setIndex(0);
            try {
                JSONArray array = new JSONArray(userdataStr);
                JSONObject object = array.getJSONObject(0);
                userData.setName(object.getString("name"));
                userData.setFinal_name(object.getString("name"));
                // StringToInt turns "" into 0 and rounds decimals. Other text throws
                // NumberFormatException, which is not a JSONException and so passes out of this
                // method.
                userData.setSex(StringToInt(object.getString("sex")));
                userData.setAge(StringToInt(object.getString("age")));
                userData.setDate_of_birth(object.getString("mbirthDay"));
                userData.setHeight(StringToInt(object.getString("height")));
                userData.setWeight(StringToInt(object.getString("weight")));
                // An empty city is replaced by a fixed default city name.
                userData.setProvince(object.getString("city").equals("") ? "上海"
                        : object.getString("city"));
                userData.setProvince_list(object.getString("provinces"));
                userData.setTelephone(object.getString("telephoneNo"));
                userData.setMobile_phone(object.getString("mobile"));
                userData.setDevice_number(object.getString("equipmentNumber"));
                userData.setAddress(object.getString("address"));
                userData.setPostcode(object.getString("postCode"));
                getIntance().getUserData().setElses("remark");
                userData.setAccountCode(object.getString("accountCode"));
                setRepotAccoutCode(object.getString("accountCode"));
                userData.setRole(object.getString("roleName"));// getUserRole

                // The raw tutelageList text is kept on userData, and the parsed list is built from
                // the same string below.
                userData.setString_monitoring_object(object
                        .getString("tutelageList"));
                String monitoring_list_s = object.getString("tutelageList");
                // The list is cleared in place, and setMonitoring_lists at the end stores the same
                // list object back.
                monitoring_lists.clear();
                if (monitoring_list_s != null
                        && !"".equals(monitoring_list_s)) {
                    // A bad tutelage entry ends the loop, but the entries added so far are kept
                    // and parsing of the profile continues.
                    try {
                        array = new JSONArray(monitoring_list_s);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject tutelageObject = array.getJSONObject(i);
                            // Entries whose accountCode is the literal text "null" are skipped.
                            if ("null".equals(tutelageObject.getString("accountCode"))) {
                                continue;
                            }
                            Tutelager tutelager = new Tutelager();
                            tutelager.setName(tutelageObject.getString("name"));
                            tutelager.setAccoutCode(tutelageObject
                                    .getString("accountCode"));
                            tutelager.setLoginName(tutelageObject
                                    .getString("userName"));
                            monitoring_lists.add(tutelager);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                setMonitoring_lists(monitoring_lists);
                userData.setUserRole(object.getString("roleName"));

                userData.setMy_name(object.getString("userName"));
                userData.setUser_name(object.getString("userName"));

                userData.setVersion(object.getString("newVersion"));
                userData.setVersion_mark(object.getString("versionMark"));
                userData.setTemp_25(object.getString("macTmpFloor"));
                userData.setTemp_35(object.getString("macTmpUpper"));
                // These values do not depend on the JSON. put overwrites existing entries, so
                // after every successful parse the map holds exactly these eleven pairs.
                temperatureMap.put(TEMPERATURE_KEY_ONE, "26.2");// 20
                temperatureMap.put(TEMPERATURE_KEY_TWO, "28.0");// 22
                temperatureMap.put(TEMPERATURE_KEY_THREE, "30.2");// 24
                temperatureMap.put(TEMPERATURE_KEY_FOUR, "32.1");// 26
                temperatureMap.put(TEMPERATURE_KEY_FIVE, "34.3");// 28
                temperatureMap.put(TEMPERATURE_KEY_SIX, "36.1");// 30
                temperatureMap.put(TEMPERATURE_KEY_SEVEN, "38.1");// 32
                temperatureMap.put(TEMPERATURE_KEY_EIGHT, "40.1");// 34
                temperatureMap.put(TEMPERATURE_KEY_NINE, "42.1");// 36
                temperatureMap.put(TEMPERATURE_KEY_TEN, "44.1");// 38
                temperatureMap.put(TEMPERATURE_KEY_ELEVEN, "46.1");// 40

                // alarmSetting is itself a JSON array. Only entries with alertType "1" set the
                // heart limits, and the last such entry wins. For example, [{"alertType":"2"},
                // {"alertType":"1","upperLimit":"120","floorLimit":"50"}] gives an upper limit of
                // 120 and a lower limit of 50; with no type-1 entry the old limits stay.
                String heartList = object.getString("alarmSetting");
                array = new JSONArray(heartList);
                for (int i = 0; i < array.length(); i++) {
                    // Reusing object is possible because every profile field has already been
                    // read.
                    object = array.getJSONObject(i);
                    if (object.getString("alertType").equals("1")) {
                        userData.setLimit_heart_up(StringToInt(object.getString("upperLimit")));
                        userData.setLimit_heart_dw(StringToInt(object.getString("floorLimit")));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the live list, or null after reset.
     */
    public ArrayList<Tutelager> getMonitoring_lists() {
        return monitoring_lists;
    }

    public void setMonitoring_lists(ArrayList<Tutelager> monitoring_lists) {
        this.monitoring_lists = monitoring_lists;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    /**
     * Reads a login response wrapper. It returns false when outFlag is "0", and otherwise parses
     * dataList, a JSON-encoded string whose first array element is the profile. Any JSONException
     * calls reset and returns false, so the caller must fetch the instance again through
     * getIntance.
     */
    public boolean setUserData(String userdataStr) {
        synchronized (lockUserData) {
            if (userdataStr == null || "".equals(userdataStr))
                return false;
            setIndex(0);
            try {
                JSONArray array = new JSONArray(userdataStr);
                JSONObject object = array.getJSONObject(0);
                userData.setOutFlag(object.getString("outFlag"));
                // Only "0" counts as failure; any other value goes on to fill the profile. outFlag
                // itself has already been stored.
                if (userData.getOutFlag().equals("0"))//登陆失败
                {
                    return false;
                }
                // 登陆成功，填充数据
                userData.setDataList(object.getString("dataList"));
                // dataList is stored as text, then parsed a second time to reach the profile
                // object.
                JSONArray dataArray = new JSONArray(userData.getDataList());
                JSONObject dataObject = dataArray.getJSONObject(0);
                userData.setFlag(dataObject.getString("flag"));
                userData.setName(dataObject.getString("name"));
                userData.setFinal_name(dataObject.getString("name"));
                userData.setSex(StringToInt(dataObject.getString("sex")));
                userData.setAge(StringToInt(dataObject.getString("age")));
                userData.setDate_of_birth(dataObject.getString("mbirthDay"));
                userData.setHeight(StringToInt(dataObject.getString("height")));
                userData.setWeight(StringToInt(dataObject.getString("weight")));
                userData.setProvince(dataObject.getString("city").equals("") ? "上海" : dataObject.getString("city"));
                userData.setProvince_list(dataObject.getString("provinces"));
                userData.setTelephone(dataObject.getString("telephoneNo"));
                userData.setMobile_phone(dataObject.getString("mobile"));
                userData.setDevice_number(dataObject.getString("equipmentNumber"));
                userData.setAddress(dataObject.getString("address"));
                userData.setPostcode(dataObject.getString("postCode"));
                getIntance().getUserData().setElses("remark");
                userData.setAccountCode(dataObject.getString("accountCode"));
                setRepotAccoutCode(dataObject.getString("accountCode"));
                userData.setRole(dataObject.getString("roleName"));// getUserRole
                userData.setString_monitoring_object(dataObject.getString("tutelageList"));
                // guardianList is stored raw and is not parsed here.
                userData.setGuardian_list(dataObject.getString("guardianList"));
                Log.e("guardianList","setUserData: "+userData.getGuardian_list());
                String monitoring_list_s = dataObject.getString("tutelageList");
                monitoring_lists.clear();
                if (monitoring_list_s != null && !"".equals(monitoring_list_s)) {
                    try {
                        array = new JSONArray(monitoring_list_s);
                        for (int i = 0; i < array.length(); i++) {
                            object = array.getJSONObject(i);
                            if ("null".equals(object.getString("accountCode"))) {
                                continue;
                            }
                            Tutelager tutelager = new Tutelager();
                            tutelager.setName(object.getString("name"));
                            tutelager.setAccoutCode(object
                                    .getString("accountCode"));
                            tutelager.setLoginName(object
                                    .getString("userName"));
                            monitoring_lists.add(tutelager);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                setMonitoring_lists(monitoring_lists);
                userData.setUserRole(dataObject.getString("roleName"));
                // With no device number, both role fields are forced to "guardian", replacing the
                // roleName values set above. This step must therefore come after setUserRole.
                if (userData.getDevice_number() == null || userData.getDevice_number().length() <= 0) {
                    userData.setRole("guardian");
                    userData.setUserRole("guardian");
                }
                userData.setMy_name(dataObject.getString("userName"));
                userData.setUser_name(dataObject.getString("userName"));
                userData.setVersion(dataObject.getString("newVersion"));
                userData.setVersion_mark(dataObject.getString("versionMark"));
                // uploadPath is read only by this parser, not by setUserDatas.
                userData.setUploadPath(dataObject.getString("uploadPath"));
                userData.setTemp_25(dataObject.getString("macTmpFloor"));
                userData.setTemp_35(dataObject.getString("macTmpUpper"));
                temperatureMap.put(TEMPERATURE_KEY_ONE, "26.2");// 20
                temperatureMap.put(TEMPERATURE_KEY_TWO, "28.0");// 22
                temperatureMap.put(TEMPERATURE_KEY_THREE, "30.2");// 24
                temperatureMap.put(TEMPERATURE_KEY_FOUR, "32.1");// 26
                temperatureMap.put(TEMPERATURE_KEY_FIVE, "34.3");// 28
                temperatureMap.put(TEMPERATURE_KEY_SIX, "36.1");// 30
                temperatureMap.put(TEMPERATURE_KEY_SEVEN, "38.1");// 32
                temperatureMap.put(TEMPERATURE_KEY_EIGHT, "40.1");// 34
                temperatureMap.put(TEMPERATURE_KEY_NINE, "42.1");// 36
                temperatureMap.put(TEMPERATURE_KEY_TEN, "44.1");// 38
                temperatureMap.put(TEMPERATURE_KEY_ELEVEN, "46.1");// 40
                //当前用户的权限status
                userData.setStatus(dataObject.getString("status"));
                //判断是否有更新数据权限
                userData.setUpdateFlag(dataObject.getString("updateFlag"));
                userData.setEmail(dataObject.getString("email"));

                //appConfig 中的付费开关
                userData.setOpenMode(Boolean.parseBoolean(dataObject.getJSONObject("appConfig").get("payment").toString()));
                //功能开关：是否显示跌倒提醒
                userData.setShowFallAlert(Boolean.parseBoolean(dataObject.getJSONObject("appConfig").get("showFallAlert").toString()));
                //订阅url
                userData.setSubscribeUrl(dataObject.getJSONObject("appConfig").get("subscribeUrl").toString());
                //用户是否被停用
                userData.setEnabled((Integer) dataObject.get("enabled"));

                // 机构id
                userData.setOrganId(dataObject.getInt("organId"));
                // 套餐到期时间，可能为空
                if(!Program.isEmpty(dataObject.get("packageEndDate").toString())){
                    Calendar calendar=Calendar.getInstance();
                    // packageEndDate is expected as an object whose "time" field is milliseconds
                    // since the epoch; it is turned into a Date through Calendar.
                    calendar.setTimeInMillis(((JSONObject)dataObject.get("packageEndDate")).getLong("time"));
                    userData.setPackageEndDate(calendar.getTime());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Clears this instance and the static reference before returning false.
                reset();
                return false;
            }

        }//end of lock scope.
        return true;
    }

    /**
     * Reset application user to initial state.
     */
    public void reset() {
        synchronized (lockUserData) {
            // From this point getIntance builds a new object, while any reference still held to
            // this one sees null fields.
            userInfo = null;
            userData = null;
            map.clear();
            map = null;
            temperatureMap.clear();
            temperatureMap = null;
            monitoring_list.clear();
            monitoring_list = null;
            monitoring_lists.clear();
            monitoring_lists = null;
            // Takes lockLoginMode while lockUserData is held.
            setLoginMode(LOGIN_MODE_ONLINE);
        }
    }

    /**
     * As BaseApplication.StringToInt: null or "" gives 0 and a decimal, for example "65.5", rounds
     * to 66. Any other non-numeric text throws NumberFormatException.
     */
    private int StringToInt(String stringValue) {
        return BaseApplication.StringToInt(stringValue);
    }

    /**
     * @return the loginMode
     */
    public int getLoginMode() {
        synchronized (lockLoginMode) {
            return loginMode;
        }
    }

    /**
     * @param loginMode the loginMode to set
     */
    public void setLoginMode(int loginMode) {
        synchronized (lockLoginMode) {
            this.loginMode = loginMode;
        }
    }

    /**
     * Plain fields with no lock; neither parser nor reset changes them.
     */
    private boolean userDataStored = false;
    private String storedUserId = null;

    /**
     * @return userDataStored User data stored property.
     */
    public boolean isUserDataStored() {
        return userDataStored;
    }

    /**
     * Update user data stored property.
     *
     * @param userDataStored New user data stored property
     */
    public void setUserDataStored(boolean userDataStored) {
        this.userDataStored = userDataStored;
    }

    /**
     * @return storedUserId Stored user ID property
     */
    public String getStoredUserId() {
        return storedUserId;
    }

    /**
     * Update stored user ID.
     *
     * @param storedUserId New stored user ID
     */
    public void setStoredUserId(String storedUserId) {
        this.storedUserId = storedUserId;
    }

    /**
     * Flag used to control debug ecg mode.<br>
     * Set to true for debug mode.<br>
     * Set to false for release mode.
     *
     * @return flag
     */
    public static boolean isInDebugMode() {
        // Fixed to false, so debug ECG mode is never on.
        return false;
    }

    public static boolean isDebugVersion() {
        return false;
    }

    /**
     * Flag used to control demo mode.<br>
     * Set to true for demo mode.
     * Set to false for release mode.
     *
     * @return flag
     */
    public static boolean isInDemoMode() {
        // Fixed to true, so demo mode is always reported.
        return true;
    }
}
