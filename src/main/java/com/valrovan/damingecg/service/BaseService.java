/*
 * Base Android service that keeps the logged-in user's data in `userData`, fills it from login
 * JSON and lets subclasses share helpers for wake locks, a report notification and a Wi-Fi-only
 * upload setting. `setUserData` always clears the fields through `resetUserData` and then parses
 * the server reply into them. A receiver registered in `onCreate` and removed in `onDestroy` lets
 * a broadcast override the stored device MAC. `BackgroundLogin` guards a `BackLoginThread` that
 * re-sends saved credentials over the socket requester. On success that thread switches `userData`
 * to online mode and broadcasts the change, and every finished run calls `resetStatus` so another
 * start is possible.
 */
package com.valrovan.damingecg.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.BaseActivity;
import com.valrovan.damingecg.activity.SetActivity;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.data.Tutelager;
import com.valrovan.damingecg.global.Constant;
import com.valrovan.damingecg.global.OfflineLoginManager;
import com.valrovan.damingecg.global.SettingInfo;
import com.valrovan.damingecg.global.UserInfo;
import com.valrovan.damingecg.utils.Program;
import com.valrovan.damingecg.utils.UtilStr;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务基类 公用一些方法或属性
 */
@SuppressLint("NewApi")
public class BaseService extends Service {
    /**
     * 用户登录数据
     */
    public com.valrovan.damingecg.data.UserData userData = new com.valrovan.damingecg.data.UserData();
    /**
     * 获取用户数据的json
     */
    public String orginData;
    /**
     * 设备类型标记
     */
    int deviceType = 0;
    /**
     * 在线登陆方式
     */
    public static final int LOGIN_MODE_ONLINE = 0;
    /**
     * 离线登陆方式
     */
    public static final int LOGIN_MODE_OFFLINE = 1;

    /**
     * Returns null, so the service cannot be bound and is only started.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * The receiver registered here is released in `onDestroy`, so the two must stay paired.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Configuration config = new Configuration();
        config.setToDefaults();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above, `RECEIVER_NOT_EXPORTED` limits delivery to broadcasts sent from
            // inside this app.
            registerReceiver(ModifyInfoReceiver, makeResetMacIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below API 33 only senders holding the app's signature permission reach it.
            registerReceiver(ModifyInfoReceiver, makeResetMacIntentFilter(), Constant.BROADCAST_PERMISSION, null);
        }
        // Applies an all-default `Configuration` to this service's resources, replacing whatever
        // configuration they were created with.
        super.getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // `unregisterReceiver` throws if the receiver is not registered; catching it lets
        // `onDestroy` finish either way.
        try {
            unregisterReceiver(ModifyInfoReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 弹出有新的诊断报告
     */
    public void haveReport() {
        // Sets the count to 1 rather than incrementing it, so repeated reports still give 1.
        BaseApplication.newReportCount = 1;
        Intent notificationIntent = new Intent(this, SetActivity.class); // 设置跳转
        // Tapping the notification opens `SetActivity`.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        Notification.Builder mBuilder = new Notification.Builder(
                getApplicationContext());
        Notification notification = mBuilder
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.new_login)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(
                        BaseApplication.resource.getString(R.string.app_name))
                .setContentText(
                        BaseApplication.resource.getString(R.string.have_new_report))
                .build();
        // Replaces every flag with `FLAG_AUTO_CANCEL`, which `setAutoCancel(true)` already set.
        notification.flags = Notification.FLAG_AUTO_CANCEL; // 默认情况，点击后消失
        // A fixed notification id means each new report replaces the previous notification instead
        // of stacking.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // 消息传递
        notificationManager.notify(5215, notification);
    }

    /* 设备唤醒锁对象 */
    private PowerManager.WakeLock wakeLock;

    /* 获取设备唤醒锁对象 */
    public void acquireWakeLock() {
        // Creates and acquires the lock only once; calls made while a lock object exists do
        // nothing. The tag is the runtime class name, so each subclass shows under its own name.
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
            wakeLock.acquire();
        }
    }

    /* 释放设备唤醒锁 */
    public void releaseWarkLock() {
        // Releases only a held lock and then drops the reference, so the next `acquireWakeLock`
        // builds a fresh one.
        if (null != wakeLock && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * 判断是否仅在WIFI上传
     *
     * @return 仅在WIFI上传时返回true；有网就传时返回false。
     */
    public boolean isUploadWifiOnly() {
        // Settings are read per user, keyed by `userData.myName`; only an upload-network value of
        // 1 means Wi-Fi only.
        SettingInfo m_settingInfo = new SettingInfo(this, userData.myName);
        if (m_settingInfo.getUploadNetwork() == 1)
            return true;
        return false;
    }


    /**
     * Restores every login field to its default. `setUserData` calls it first and again on a JSON
     * error, so no half-parsed values stay behind. Numeric fields use -1 where no value is known.
     */
    public void resetUserData() {
        this.userData.serverMode = 0;
        this.userData.role = null;
        this.userData.name = null;
        this.userData.isShowFallAlert = false;
        this.userData.subscribeUrl = null;
        this.userData.loginMode = LOGIN_MODE_OFFLINE; //初始值。离线登陆
        this.userData.userName = null;
        this.userData.myName = null;
        this.userData.userRole = "user";
        this.userData.accountCode = null;
        this.userData.flag = null;
        this.userData.updateFlag = null;
        this.userData.version = null;
        this.userData.status = null;
        this.userData.versionMark = null;
        this.userData.temporaryProvince = null;
        this.userData.enabled = 0;
        this.userData.comboCount = null;
        this.userData.exceptionCount = "0";
        this.userData.heartExceptionCount = "0";
        this.userData.openMode = false;
        this.userData.mac = null;
        this.userData.deviceName = "Mr.Wear000000001";
        this.userData.index = 0;
        this.userData.limitHeartDown = -1;
        this.userData.limitHeartUp = -1;
        this.userData.finalName = null;
        this.userData.days = -1;
        // The collections are cleared in place, so any code holding the same list or map object
        // sees it empty too.
        this.userData.monitoringList.clear();
        this.userData.sleepQuotient = null;
        this.userData.province = null;
        this.userData.updateGpsTime = null;
        this.userData.longitude = 0.0;
        this.userData.latitude = 0.0;
        this.userData.isOtherUserValid = false;
        this.userData.isValid = true;
        this.userData.sex = 0;
        this.userData.age = -1;
        this.userData.provinceList = null;
        this.userData.birthday = null;
        this.userData.address = null;
        this.userData.height = -1;
        this.userData.weight = -1;
        this.userData.postCode = null;
        this.userData.phone = null;
        this.userData.telephone = null;
        this.userData.elses = null;
        this.userData.mail = null;
        this.userData.packageEndDate = null;
        this.userData.organId = -1;
        this.userData.reportAccountCode = null;
        this.userData.exceptionIndex = 0;
        this.userData.exceptionIndexName = null;
        this.userData.exceptionDataList.clear();
        this.userData.uploadPath = null;
        this.userData.temp25 = null;
        this.userData.temp35 = null;
        this.userData.temperatureMap.clear();
    }


    /**
     * The filter matches only the `RESET_MAC` action.
     */
    private static IntentFilter makeResetMacIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RESET_MAC);
        return intentFilter;
    }

    public static final String RESET_MAC = "resetMac";

    /**
     * On `RESET_MAC`, replaces `userData.mac` with the "mac" extra. It runs on the main thread and
     * ignores any other action.
     */
    private final BroadcastReceiver ModifyInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (RESET_MAC.equals(action)) {
                Log.e("ModifyInfoReceiver", "onReceive: Last mac" + BaseService.this.userData.mac);
                String s = intent.getStringExtra("mac");
                // A missing extra, or the literal text "null" (the same marker `setUserData` uses
                // for an absent stored MAC), leaves the current MAC unchanged.
                if (s != null && !s.equals("null")) {
                    BaseService.this.userData.mac = s;
                    Log.e("ModifyInfoReceiver", "onReceive: Reset mac" + BaseService.this.userData.mac);
                }
            }
        }
    };

    public void reastOncreat(int i) {
    }

    /**
     * 返回参数,给登陆界面显示刷新
     *
     * @param result 登录返回的json
     * @return 解析成功返回true
     */
    public boolean setUserData(String result) {
        // Resetting before the null check means even an early false return leaves default data. A
        // non-empty reply is saved with a synchronous `commit` before parsing, so it is stored
        // even if parsing then fails.
        resetUserData();
        if (result == null || "".equals(result)) {
            return false;
        }
        SharedPreferences sp = getSharedPreferences("LAST_LOGIN_USER", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("LAST_LOGIN_USERDATA", result);
        editor.commit();

        // `orginData` keeps the raw reply and is not cleared by `resetUserData`.
        this.orginData = result;
        this.userData.index = 0;

        try {
            // The reply must be an array whose first object has `outFlag` and `dataList`. An
            // `outFlag` of "0" returns false with the fields still at their defaults, including
            // offline mode.
            JSONArray jsonArray = new JSONArray(result);
            JSONObject json = jsonArray.getJSONObject(0);
            if(json.getString("outFlag").equals("0")){
                return false;
            }
            // `dataList` is read as text and parsed again, and the user record is its first
            // element.
            String content = json.getString("dataList");
            JSONArray js = new JSONArray(content);
            JSONObject o = js.getJSONObject(0);
            this.userData.flag = o.getString("flag");
            this.userData.name = o.getString("name");
            this.userData.finalName = o.getString("name");
            // `StringToInt` turns "170.5" into 171. The `NumberFormatException` it throws on other
            // text is not a `JSONException`, so this catch does not handle it.
            this.userData.sex = StringToInt(o.getString("sex"));
            this.userData.age = StringToInt(o.getString("age"));
            this.userData.birthday = o.getString("mbirthDay");
            this.userData.height = StringToInt(o.getString("height"));
            this.userData.weight = StringToInt(o.getString("weight"));

            // An empty city falls back to a fixed default, and `temporaryProvince` starts out
            // equal to it.
            this.userData.province = (o.getString("city").equals(""))?"上海" : o.getString("city");
            this.userData.temporaryProvince = this.userData.province;
            this.userData.provinceList = o.getString("provinces");
            this.userData.phone = o.getString("telephoneNo");
            this.userData.telephone = o.getString("mobile");
            // The MAC stored under `DeviceMac` wins unless it is absent ("null") or equal to the
            // server's `equipmentNumber`. For example, stored "AA" and server "BB" gives "AA";
            // nothing stored and server "BB" gives "BB".
            SharedPreferences preferences = getSharedPreferences("MrDevice", Context.MODE_PRIVATE);
            String s = preferences.getString("DeviceMac", "null");
            String uiAddress = o.getString("equipmentNumber");
            if (s.equals("null") || s.equals(uiAddress)) {
                this.userData.mac = uiAddress;
            } else {
                this.userData.mac = s;
            }
            this.userData.address = o.getString("address");
            this.userData.postCode = o.getString("postCode");
            this.userData.elses = o.getString("remark");
            this.userData.accountCode = o.getString("accountCode");
            this.userData.reportAccountCode = o.getString("accountCode");
            this.userData.role = o.getString("roleName");
            this.userData.userRole = this.userData.role;
            // Entries whose `accountCode` is the literal "null" are skipped. A parse error inside
            // the list is logged and keeps the entries already added, and the login continues.
            String listString = o.getString("tutelageList");
            this.userData.monitoringList.clear();
            if (null != listString && !"".equals(listString)) {
                try {
                    JSONArray jsonArray2 = new JSONArray(listString);
                    for (int i = 0; i < jsonArray2.length(); i++) {
                        JSONObject o2 = jsonArray2.getJSONObject(i);
                        if (!"null".equals(o2.getString("accountCode"))) {
                            Tutelager tutelager = new Tutelager();
                            tutelager.setName(o2.getString("name"));
                            tutelager.setAccoutCode(o2.getString("accountCode"));
                            tutelager.setLoginName(o2.getString("userName"));
                            this.userData.monitoringList.add(tutelager);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // With no MAC from either source, the role is forced to "guardian", overriding the
            // server's `roleName`.
            if (this.userData.mac == null || this.userData.mac.length() <= 0) {
                this.userData.role = "guardian";
                this.userData.userRole = "guardian";
            }
            this.userData.userName = o.getString("userName");
            this.userData.myName = o.getString("userName");
            this.userData.version = o.getString("newVersion");
            this.userData.versionMark = o.getString("versionMark");
            this.userData.uploadPath = o.getString("uploadPath");
            this.userData.temp25 = o.getString("macTmpFloor");
            this.userData.temp35 = o.getString("macTmpUpper");
            // Fills a fixed table of eleven string pairs, keys "20" to "40" in steps of 2, that
            // does not come from the server.
            this.userData.temperatureMap.put("20", "26.2");
            this.userData.temperatureMap.put("22", "28.0");
            this.userData.temperatureMap.put("24", "30.2");
            this.userData.temperatureMap.put("26", "32.1");
            this.userData.temperatureMap.put("28", "34.3");
            this.userData.temperatureMap.put("30", "36.1");
            this.userData.temperatureMap.put("32", "38.1");
            this.userData.temperatureMap.put("34", "40.1");
            this.userData.temperatureMap.put("36", "42.1");
            this.userData.temperatureMap.put("38", "44.1");
            this.userData.temperatureMap.put("40", "46.1");
            this.userData.status = o.getString("status");
            this.userData.updateFlag = o.getString("updateFlag");
            this.userData.mail = o.getString("email");
            // Going through `toString` lets a JSON boolean or the text "true" both parse.
            // `parseBoolean` gives true only for "true", in any case.
            this.userData.openMode = Boolean.parseBoolean(o.getJSONObject("appConfig").get("payment").toString());
            this.userData.isShowFallAlert = Boolean.parseBoolean(o.getJSONObject("appConfig").get("showFallAlert").toString());
            this.userData.subscribeUrl = o.getJSONObject("appConfig").get("subscribeUrl").toString();
            // The cast needs `enabled` to be an integer JSON number; `getInt` on the next line
            // also accepts numeric text.
            this.userData.enabled = (Integer) o.get("enabled");
            this.userData.organId = o.getInt("organId");
            // The date is set only when `Program.isEmpty` rejects the value's text; the value is
            // then read as an object holding epoch milliseconds under "time".
            if (!Program.isEmpty(o.get("packageEndDate").toString())) {
                Calendar tempcal = Calendar.getInstance();
                tempcal.setTimeInMillis(((JSONObject) o.get("packageEndDate")).getLong("time"));
                this.userData.packageEndDate = tempcal.getTime();
            }
            // Online mode is set only here, after every field has parsed.
            this.userData.loginMode = LOGIN_MODE_ONLINE;
            System.out.println("userData : accountcode : " + this.userData.accountCode);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            // Clears the partly filled fields; the saved preference and `orginData` still hold the
            // raw reply.
            resetUserData();
        }
        return false;
    }

    /**
     * As BaseApplication.StringToInt: null or empty gives 0, "170" gives 170 and "170.5" rounds to
     * 171; any other non-numeric text throws NumberFormatException.
     */
    private int StringToInt(String number) {
        return BaseApplication.StringToInt(number);
    }

    /**
     * 定义后台登录线程
     *
     * @ClassName: BackLoginThread
     */
    class BackLoginThread extends Thread {
        /**
         * Set by `stop()` from another thread and read after the network call, so it needs to be
         * volatile.
         */
        private volatile boolean state = false;
        private BackgroundLogin mBackgroundLogin = null;

        public BackLoginThread(BackgroundLogin bgl) {
            super();
            mBackgroundLogin = bgl;
        }

        public void setCancel() {
            state = true;
        }

        /**
         * Each early exit calls `resetStatus` so that `BackgroundLogin.start` can run again later.
         */
        public void run() {
            String pwd = null;
            String userName = UserInfo.getIntance().getUserData().getMy_name();

            if (null == userName || userName.length() <= 0) {
                mBackgroundLogin.resetStatus();
                return;
            }

            // Stores the manager in the outer field so the same instance records the last login
            // time below.
            mOfflineLoginManager = new OfflineLoginManager(getApplicationContext(), userData.myName);
            pwd = mOfflineLoginManager.getPassword(userName);

            if (null == pwd) {
                mBackgroundLogin.resetStatus();
                return;
            }

            // The credentials are built by string concatenation into a one-element JSON array; the
            // password goes out in the form returned by `UtilStr.getEncryptPassword`.
            String loginInfo = "[{username:\"" + userName + "\",password:\""
                    + UtilStr.getEncryptPassword(pwd) + "\",version:\""
                    + BaseActivity.m_version_name + "\"}]";
            int netType = BaseApplication.getNetworkType();
            String retString = null;

            // Any network type other than mobile or Wi-Fi sends only if the user allows uploads on
            // any network. Mobile never sends, and Wi-Fi always does. A send exception leaves
            // `retString` null, which is treated as a failure.
            if (netType != ConnectivityManager.TYPE_MOBILE && netType != ConnectivityManager.TYPE_WIFI) {
                if (isUploadWifiOnly()) {
                    mBackgroundLogin.resetStatus();
                    return;
                }
                try {
                    retString = BaseApplication.getSocketRequester().send("getUserInfo", loginInfo, BaseApplication.getNetworkType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                // 移动网络下不做后台登录
                mBackgroundLogin.resetStatus();
                return;
            } else if (netType == ConnectivityManager.TYPE_WIFI) {
                try {
                    retString = BaseApplication.getSocketRequester().send("getUserInfo", loginInfo, BaseApplication.getNetworkType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // After `stop()`, the thread exits without broadcasting or calling `resetStatus`;
            // `stop` has already cleared `loginStarted`.
            if (state) {
                return;
            }

            // Null, the text "null" and "Timeout" all count as no reply.
            if (null != retString && !"null".equals(retString) && !"Timeout".equals(retString)) {
                JSONArray jsonArray = null;
                try {
                    jsonArray = new JSONArray(retString);
                    Intent intent = null;
                    if (jsonArray.length() > 0) {
                        JSONObject json = jsonArray.getJSONObject(0);
                        String outFlag = json.getString("outFlag");
                        // Any `outFlag` other than "0" is a success: the login time is saved, the
                        // mode becomes online and the broadcast tells listeners to refresh.
                        // Failures leave the mode as it was.
                        if (!outFlag.equals("0")) {
                            Date lastLoginDate = new Date();
                            mOfflineLoginManager.setLastLogin(userName, lastLoginDate);
                            userData.loginMode = LOGIN_MODE_ONLINE;
                            intent = new Intent("com.valrovan.damingecg.UPDATE_LOGINMODE_FROM_SERVICE");
                            sendBroadcast(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Frees the `BackgroundLogin` state so the next `start` can run.
            mBackgroundLogin.resetStatus();
        }

    }

    /**
     * 后台登录类
     *
     * @ClassName: BackgroundLogin
     */
    class BackgroundLogin {
        /**
         * `m_lock` guards both fields. A `Thread` can be started only once, so `stop` and
         * `resetStatus` null the thread and the next `start` creates a new one.
         */
        private BackLoginThread m_backLoginThread = null;
        private boolean loginStarted = false;
        private Object m_lock = new Object();

        public void start() {
            synchronized (m_lock) {
                // A second `start` while a login is running does nothing.
                if (loginStarted) {
                    return;
                }

                loginStarted = true;
                if (null == m_backLoginThread) {
                    m_backLoginThread = new BackLoginThread(this);
                }
                m_backLoginThread.start();
            }
        }

        /**
         * Only sets the cancel flag; a thread already waiting on the network keeps going until the
         * send returns, then exits at its `state` check.
         */
        public void stop() {
            synchronized (m_lock) {
                if (!loginStarted) {
                    return;
                }

                loginStarted = false;
                if (null != m_backLoginThread) {
                    m_backLoginThread.setCancel();
                }
                m_backLoginThread = null;
            }
        }

        /**
         * Called by the thread itself at the end of `run`, and callable from elsewhere to
         * interrupt a running login and clear the state.
         */
        public void resetStatus() {
            synchronized (m_lock) {
                loginStarted = false;
                if (null != m_backLoginThread) {
                    m_backLoginThread.interrupt();
                    m_backLoginThread = null;
                }
            }
        }
    }

    /**
     * Written by each `BackLoginThread` run.
     */
    public OfflineLoginManager mOfflineLoginManager;

}
