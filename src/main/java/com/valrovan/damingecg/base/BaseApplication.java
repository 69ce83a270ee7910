/*
 * Sets up the app's process-wide state when Android starts the application, and holds it in static
 * fields that the rest of the app reads. onCreate stores the context and resources, loads the
 * prompt strings, and initializes the crash handler, Universal Image Loader and the Unicorn SDK in
 * that order. Login JSON goes through setUserData into the single shared userData, which
 * resetUserData returns to defaults. setExceptionList and setTutelageList refill parts of the same
 * object, and getNetworkType classifies the connection. Static helpers that use mContext only work
 * after onCreate has run.
 */
package com.valrovan.damingecg.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.data.ExceptionData;
import com.valrovan.damingecg.data.Tutelager;
import com.valrovan.damingecg.data.UserData;
import com.valrovan.damingecg.global.UserInfo;
import com.valrovan.damingecg.global.WebSocketHttpRequester;
import com.valrovan.damingecg.utils.CrashHandler;
import com.valrovan.damingecg.utils.Program;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.StatusBarNotificationConfig;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.UnicornImageLoader;
import com.qiyukf.unicorn.api.YSFOptions;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全局应用类，用来管理全局数据 包括用户的信息
 */
public class BaseApplication extends Application {

    /**
     * Shared requester that the whole app uses. getSocketRequester reads it under
     * socketRequesterLock, and resetSocketRequester replaces it with a new instance.
     */
    public static WebSocketHttpRequester socketRequester = new WebSocketHttpRequester();
    public static int newReportCount = 0;
    /**
     * Assigned in onCreate. getNetworkType and setUserData call getSystemService and
     * getSharedPreferences on it, so they need onCreate to have run first.
     */
    public static Context mContext;

    /**
     * Login mode codes. resetUserData writes LOGIN_MODE_ONLINE to both serverMode and loginMode.
     */
    public static final int LOGIN_MODE_ONLINE = 0;
    public static final int LOGIN_MODE_OFFLINE = 1;

    /**
     * Set by setUserData after the empty check but before parsing, so it keeps the raw login
     * string even when outFlag is "0" or parsing fails.
     */
    public static String orginData;
    public static String phoneType;//手机品牌
    /**
     * Compression type codes. dataCompressType returns CMPR_DATX unconditionally.
     */
    public static final int CMPR_DAT = 0;
    public static final int CMPR_DATX = 1;
    /**
     * Flag for setExceptionList: true fills the rlv list and counts. The one-argument overload
     * passes !FROM_RLV, which is false, so it fills the main list.
     */
    public static final boolean FROM_RLV = true;

    /**
     * Loaded from string resources in onCreate, so both stay null until the application has been
     * created.
     */
    public static String PROMPT_NOT_LOGIN;
    public static String PROMPT_CANT_SEE_SLEEP_IF_NOT_LOGIN;

    public static Resources resource;

    /**
     * Guards only the read in getSocketRequester.
     */
    private static Object socketRequesterLock = new Object();

    @Override
    public void onCreate() {
        // mContext and resource are set before anything else because the prompt strings below are
        // read through resource.
        super.onCreate();
        mContext = this;
        resource = getResources();
        PROMPT_NOT_LOGIN = resource.getString(R.string.anonym_can_not_use);
        PROMPT_CANT_SEE_SLEEP_IF_NOT_LOGIN = resource
                .getString(R.string.anonym_can_not_check_sleep_data);
        phoneType = Build.BRAND;

        // Universal Image Loader is initialized before Unicorn.init because QiYuImageLoader,
        // handed to Unicorn here, calls ImageLoader.getInstance() for every load.
        CrashHandler.getInstance().init(this);
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(config);
        Unicorn.init(this, "YOUR_QIYU_APP_KEY", options(), new QiYuImageLoader());
    }

    /**
     * Builds Unicorn options with a new StatusBarNotificationConfig and leaves every other field
     * at its default.
     */
    private YSFOptions options(){
        YSFOptions options = new YSFOptions();
        options.statusBarNotificationConfig = new StatusBarNotificationConfig();

        return options;
    }
    /**
     * 取WebSocketHttpRequester 对象
     * */
    public static WebSocketHttpRequester getSocketRequester() {
        // Returns whatever reference is current. A caller that got the object before
        // resetSocketRequester keeps the old instance.
        synchronized (socketRequesterLock) {
            return socketRequester;
        }
    }

    /**
     * 重置WebSocketHttpRequester 对象
     * */
    public static void resetSocketRequester() {
        // Replaces the shared requester outside the lock. References handed out earlier keep
        // pointing at the discarded object.
        socketRequester = null;
        socketRequester = new WebSocketHttpRequester();
    }

    /**
     * Codes returned by getNetworkType.
     */
    public static final int NW_TYPE_NONE = 0;
    public static final int NW_TYPE_WIFI = 1;
    public static final int NW_TYPE_2G = 2;
    public static final int NW_TYPE_3G = 3;
    public static final int NW_TYPE_4G = 4;

    // 获取网络状态
    public static int getNetworkType() {
        // Returns NW_TYPE_NONE when there is no active network and NW_TYPE_WIFI when the active
        // one is Wi-Fi. Any other active network is classified by the telephony radio type below.
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null)
            return NW_TYPE_NONE;
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return NW_TYPE_WIFI;
        }

        TelephonyManager telephonyManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // CDMA, EDGE, GPRS, IDEN and 1xRTT map to 2G, and LTE maps to 4G. The listed HSPA, UMTS,
        // EVDO, EHRPD and HSPAP types map to 3G, and so does every unlisted value, including
        // unknown.
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return NW_TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return NW_TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return NW_TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NW_TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return NW_TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return NW_TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return NW_TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return NW_TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return NW_TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return NW_TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return NW_TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return NW_TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NW_TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return NW_TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NW_TYPE_4G;
            default:
                return NW_TYPE_3G;
        }
    }

    /**
     * The single UserData instance that setUserData fills, resetUserData clears, and the exception
     * and tutelage setters update.
     */
    public static UserData userData = new UserData();

    /**
     * Always resets userData first, so every false return leaves cleared fields. The raw string is
     * saved to the LAST_LOGIN_USER preferences before parsing. Expects a JSON array whose first
     * object has outFlag and dataList, where dataList is a JSON array string whose first object
     * holds the user fields. It returns true only after every required key has been read.
     */
    public static boolean setUserData(String originData) {
        resetUserData();
        if (originData == null || "".equals(originData)) {
            return false;
        }
        // 在这里存储JSON数据到本地
        SharedPreferences sp = mContext.getSharedPreferences("LAST_LOGIN_USER", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("LAST_LOGIN_USERDATA", originData);
        // commit writes synchronously and returns only once the preference is stored.
        editor.commit();// 提交修改
        orginData = originData;
        userData.index = 0;
        // 先获取外层的数据
        try {
            JSONObject objRoot = new JSONArray(originData).getJSONObject(0);

            // outFlag "0" returns false with userData already reset, while the preferences and
            // orginData keep the rejected string.
            if (objRoot.getString("outFlag").equals("0")) {
                // outFlag为0：失败
                return false;
            }
            // 再对数组里面的转化
            JSONObject obj = new JSONArray(objRoot.getString("dataList")).getJSONObject(0);
            // 当前用户的flag
            userData.flag = obj.getString("flag");
            // 当前用户的name
            userData.name = obj.getString("name");
            // finalName gets its own copy of the loaded name, so later edits to name leave it
            // unchanged.
            userData.finalName = obj.getString("name");
            // 性别
            userData.sex = StringToInt(obj.getString("sex"));
            // 年龄
            userData.age = StringToInt(obj.getString("age"));
            // 生日
            userData.birthday = obj.getString("mbirthDay");
            // 身高
            userData.height = StringToInt(obj.getString("height"));
            // 体重
            userData.weight = StringToInt(obj.getString("weight"));
            // 所在城市
            userData.province = obj.getString("city").equals("") ? "上海" : obj.getString("city");
            // An empty city becomes "上海" before the copy, so temporaryProvince starts equal to
            // province.
            userData.temporaryProvince = userData.province;
            // 省份下面城市的json串
            userData.provinceList = obj.getString("provinces");
            // 固话
            userData.phone = obj.getString("telephoneNo");
            // 手机
            userData.telephone = obj.getString("mobile");
            // mac号
            userData.mac = obj.getString("equipmentNumber");
            // 地址
            userData.address = obj.getString("address");
            // 邮编
            userData.postCode = obj.getString("postCode");
            // 其它
            userData.elses = obj.getString("remark");
            // 当前用户的登录用的accountCode
            userData.accountCode = obj.getString("accountCode");
            // 用户报告上传用的ACCTCode（值与accountCode相同）
            userData.reportAccountCode = obj.getString("accountCode");
            // 当前用户的身份 判断用户的身份
            userData.role = obj.getString("roleName");
            // userRole mirrors roleName here. Both are overwritten with "guardian" further down
            // when there is no equipment number.
            userData.userRole = userData.role;
            // tutelageList
            // 当前用户监护的人的list，为空时加入用户本人
            String tutelage = obj.getString("tutelageList");
            // Entries whose accountCode is the text "null" are skipped. An error inside the
            // tutelage list is caught locally, which keeps the entries added before it and lets
            // the rest of the user parse continue.
            userData.monitoringList.clear();
            if (tutelage != null && !"".equals(tutelage)) {
                try {
                    JSONArray tutelageList = new JSONArray(tutelage);
                    for (int i = 0; i < tutelageList.length(); i++) {
                        JSONObject temp = tutelageList.getJSONObject(i);
                        if (!"null".equals(temp.getString("accountCode"))) {
                            Tutelager tutelager = new Tutelager();
                            tutelager.setName(temp.getString("name"));
                            tutelager.setAccoutCode(temp.getString("accountCode"));
                            tutelager.setLoginName(temp.getString("userName"));
                            userData.monitoringList.add(tutelager);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // An empty monitoring list gets one entry built from the user's own name and
            // accountCode, so the list never stays empty after this point.
            if (userData.monitoringList.size() == 0) {
                Tutelager temp = new Tutelager();
                temp.setName(userData.name);
                temp.setAccoutCode(userData.accountCode);
                temp.setLoginName(userData.myName);
                userData.monitoringList.add(temp);
            }
            // An empty or missing equipment number forces both role fields to "guardian", whatever
            // roleName said.
            if (userData.mac == null || userData.mac.length() <= 0) {
                // 没有mac则身份为监护人
                userData.role = "guardian";
                userData.userRole = "guardian";
            }

            // 当前用户的username
            userData.userName = obj.getString("userName");
            // 登录用的 username
            userData.myName = obj.getString("userName");
            // 最新版本的版本号
            userData.version = obj.getString("newVersion");
            // 版本标识
            userData.versionMark = obj.getString("versionMark");

            userData.uploadPath = obj.getString("uploadPath");

            // Raw strings from macTmpFloor and macTmpUpper, stored without conversion.
            userData.temp25 = obj.getString("macTmpFloor");
            userData.temp35 = obj.getString("macTmpUpper");

            // Fixed lookup table keyed by strings. The same eleven pairs are written on every
            // successful parse, and resetUserData empties the map.
            userData.temperatureMap.put("20", "26.2");
            userData.temperatureMap.put("22", "28.0");
            userData.temperatureMap.put("24", "30.2");
            userData.temperatureMap.put("26", "32.1");
            userData.temperatureMap.put("28", "34.3");
            userData.temperatureMap.put("30", "36.1");
            userData.temperatureMap.put("32", "38.1");
            userData.temperatureMap.put("34", "40.1");
            userData.temperatureMap.put("36", "42.1");
            userData.temperatureMap.put("38", "44.1");
            userData.temperatureMap.put("40", "46.1");

            // 当前用户的状态
            userData.status = obj.getString("status");
            userData.updateFlag = obj.getString("updateFlag");
            // 邮箱
            userData.mail = obj.getString("email");
            // 是否开通支付功能
            userData.openMode = Boolean.parseBoolean(obj.getJSONObject("appConfig").get("payment")
                    .toString());
            userData.isShowFallAlert = Boolean.parseBoolean(obj.getJSONObject("appConfig").get("showFallAlert")
                    .toString());
            userData.subscribeUrl = obj.getJSONObject("appConfig").get("subscribeUrl").toString();

            // 当前用户是否有效
            userData.enabled = (Integer) obj.get("enabled");
            // 当前用户的organId
            userData.organId = obj.getInt("organId");
            // When Program.isEmpty reports the text form as non-empty, the value must be an object
            // whose "time" field is epoch milliseconds. That value becomes packageEndDate.
            if (!Program.isEmpty(obj.get("packageEndDate").toString())) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(((JSONObject) obj.get("packageEndDate")).getLong("time"));

                userData.packageEndDate = c.getTime();

            }
            // 心率上下限：UserInfo.setUserDatas 从 alarmSetting（alertType 为 "1"）读出
            if (UserInfo.getIntance().setUserDatas(objRoot.getString("dataList"))) {
                userData.limitHeartUp = UserInfo.getIntance().getUserData().getLimit_heart_up();
                userData.limitHeartDown = UserInfo.getIntance().getUserData().getLimit_heart_dw();
            }

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            // Resets again so that fields filled before the failing key are cleared. The stored
            // preference and orginData keep the raw string.
            resetUserData();
            return false;
        }
    }

    /**
     * Null or empty gives 0 and a decimal such as "65.5" rounds to 66. Any other non-numeric text
     * throws NumberFormatException to the caller.
     */
    public static int StringToInt(String value) {
        if (value == null || value.equals("")) {
            return 0;
        }
        return (int) Math.round(Double.parseDouble(value));
    }

    /**
     * Applies the same skip rule for the text "null" as setUserData. A null or empty argument
     * leaves the list empty with no fallback entry. The fallback to the user's own entry applies
     * only when a non-empty string yields no entries.
     */
    public static void setTutelageList(String tutelage) {
        userData.monitoringList.clear();
        if (tutelage != null && !"".equals(tutelage)) {
            try {
                JSONArray tutelageList = new JSONArray(tutelage);
                for (int i = 0; i < tutelageList.length(); i++) {
                    JSONObject temp = tutelageList.getJSONObject(i);
                    if (!"null".equals(temp.getString("accountCode"))) {
                        Tutelager tutelager = new Tutelager();
                        tutelager.setName(temp.getString("name"));
                        tutelager.setAccoutCode(temp.getString("accountCode"));
                        tutelager.setLoginName(temp.getString("userName"));
                        userData.monitoringList.add(tutelager);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (userData.monitoringList.size() == 0) {
                Tutelager temp = new Tutelager();
                temp.setName(userData.name);
                temp.setAccoutCode(userData.accountCode);
                temp.setLoginName(userData.myName);
                userData.monitoringList.add(temp);
            }

        }
        // Prints the final list size to standard output.
        System.out.println("userdata monitoring : " + userData.monitoringList.size());
    }

    /**
     * Restores defaults in place on the shared object. Strings become null, numeric fields whose
     * value is unknown become -1, the main exception counts become "0", userRole becomes "user"
     * and isValid becomes true. The main exception list, the monitoring list and the temperature
     * map are cleared.
     */
    public static void resetUserData() {
        userData.serverMode = LOGIN_MODE_ONLINE;
        userData.role = null;
        userData.name = null;
        userData.isShowFallAlert = false;
        userData.subscribeUrl = null;
        userData.loginMode = LOGIN_MODE_ONLINE;// 默认在线模式
        userData.userName = null;
        userData.myName = null;
        userData.userRole = "user";
        userData.accountCode = null;
        userData.flag = null;
        userData.updateFlag = null;
        userData.version = null;
        userData.status = null;
        userData.versionMark = null;
        userData.temporaryProvince = null;
        userData.enabled = 0;
        userData.comboCount = null;
        userData.exceptionCount = "0";
        userData.heartExceptionCount = "0";
        userData.openMode = false;
        userData.mac = null;
        userData.index = 0;
        userData.limitHeartDown = -1;
        userData.limitHeartUp = -1;
        userData.finalName = null;
        userData.days = -1;
        userData.monitoringList.clear();
        userData.sleepQuotient = null;

        userData.province = null;
        userData.updateGpsTime = null;
        userData.longitude = 0;
        userData.latitude = 0;
        userData.isOtherUserValid = false;
        userData.isValid = true;
        userData.sex = 0;
        userData.age = -1;
        userData.provinceList = null;
        userData.birthday = null;
        userData.address = null;
        userData.height = -1;
        userData.weight = -1;
        userData.postCode = null;
        userData.phone = null;
        userData.telephone = null;
        userData.elses = null;
        userData.mail = null;
        userData.packageEndDate = null;
        userData.organId = -1;

        userData.reportAccountCode = null;

        userData.exceptionIndex = 0;
        userData.exceptionIndexName = null;
        userData.exceptionDataList.clear();
        userData.uploadPath = null;
        userData.temp25 = null;
        userData.temp35 = null;
        userData.temperatureMap.clear();
    }

    /**
     * Fills the main exception list, because !FROM_RLV is false.
     */
    public static void setExceptionList(String datas) {
        setExceptionList(datas, !FROM_RLV);
    }

    /**
     * Clears the chosen list and sets its two counts to "0" before parsing. Element 0 supplies
     * "total", element 1 must be an object, and each element from index 2 on becomes one
     * ExceptionData. For example, a five-element array gives three entries with both counts set to
     * element 0's total. An empty array leaves the cleared list and "0" counts.
     */
    public static void setExceptionList(String datas, boolean fromRlv) {
        if (fromRlv) {
            userData.rlvExceptionDataList.clear();
            userData.rlvExceptionCount = "0";
            userData.rlvHeartExceptionCount = "0";
        } else {
            userData.exceptionDataList.clear();
            userData.exceptionCount = "0";
            userData.heartExceptionCount = "0";
        }
        try {
            JSONArray ary = new JSONArray(datas);
            if (ary.length() > 0) {
                JSONObject dat = ary.getJSONObject(0);
                // 第二项必须存在，否则按解析失败处理
                ary.getJSONObject(1);

                JSONObject baseObj;
                String exceptionNum = dat.getString("total");

                for (int i = 2; i < ary.length(); i++) {
                    baseObj = ary.getJSONObject(i);
                    ExceptionData data = new ExceptionData();
                    data.setException_name(baseObj.getString("name"));

                    // Datas are set only when "data" is a JSON array, stored as its JSON text.
                    // Otherwise the entry has just a name.
                    if (baseObj.get("data") instanceof JSONArray) {
                        JSONArray datasArray = baseObj.getJSONArray("data");
                        if (datasArray != null)
                            data.setException_datas(datasArray.toString());
                    }
                    if (fromRlv) {
                        userData.rlvExceptionDataList.add(data);
                    } else {
                        userData.exceptionDataList.add(data);
                    }
                }

                // The heart exception count is set to the same total as the general count.
                if (fromRlv) {
                    userData.rlvExceptionCount = exceptionNum;
                    userData.rlvHeartExceptionCount = exceptionNum;
                } else {
                    userData.exceptionCount = exceptionNum;
                    userData.heartExceptionCount = exceptionNum;
                }
            }
        } catch (JSONException e) {
            // Zeroes the main counts. Entries added before the failing element stay in whichever
            // list was being filled.
            userData.exceptionCount = "0";
            userData.heartExceptionCount = "0";
            e.printStackTrace();
        }
    }

    /**
     * Returns CMPR_DATX regardless of any state.
     */
    public static int dataCompressType() {
        return CMPR_DATX;
    }

    /**
     * Adapter that lets Unicorn load images through Universal Image Loader. Both methods cache in
     * memory only and decode as RGB_565.
     */
    class QiYuImageLoader implements UnicornImageLoader {

        private static final String TAG = "UILImageLoader";

        @Override
        public Bitmap loadImageSync(String uri, int width, int height) {

            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cacheInMemory(true)
                    .cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565);
            DisplayImageOptions displayImageOptions = builder.build();
            // Remote or unrecognized URIs return null unless a memory or disk cache already holds
            // them, so the synchronous path never downloads. File, content, asset and drawable
            // URIs load directly.
            ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(uri);
            // 网络图片只在已缓存时同步加载
            if ((scheme == ImageDownloader.Scheme.HTTP || scheme == ImageDownloader.Scheme.HTTPS || scheme == ImageDownloader.Scheme.UNKNOWN)
                    && MemoryCacheUtils
                    .findCachedBitmapsForImageUri(uri, ImageLoader.getInstance().getMemoryCache()).size() <= 0
                    && DiskCacheUtils.findInCache(uri, ImageLoader.getInstance().getDiskCache()) == null) {
                return null;
            }
            // use universal-image-loader either cache or local
            ImageSize targetSize = null;
            // The target size is set only when both dimensions are positive. Otherwise null is
            // passed and the image loader picks the size.
            if (width > 0 && height > 0) {
                targetSize = new ImageSize(width, height);
            }
            Bitmap bitmap = ImageLoader.getInstance()
                    .loadImageSync(uri, targetSize, displayImageOptions);
            // A failed load is logged and null is returned to Unicorn.
            if (bitmap == null) {
                Log.e(TAG, "load cached image failed, uri =" + uri);
            }
            return bitmap;
        }

        @Override
        public void loadImage(String uri, int width, int height, final ImageLoaderListener listener) {

            // Asynchronous counterpart using the same options and size rule, with results
            // delivered through the listener.
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cacheInMemory(true)
                    .cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565);
            DisplayImageOptions displayImageOptions = builder.build();
            ImageSize targetSize = null;
            if (width > 0 && height > 0) {
                targetSize = new ImageSize(width, height);
            }
            // Completion passes the bitmap, and failure passes FailReason's cause, which may be
            // null. A null listener simply receives nothing.
            ImageLoader.getInstance().loadImage(uri, targetSize, displayImageOptions,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            if (listener != null) {
                                listener.onLoadComplete(loadedImage);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            if (listener != null) {
                                listener.onLoadFailed(failReason.getCause());
                            }
                        }
                    });
        }
    }

}
