/*
 * Hosts the main four-tab screen and drives the session behind it: on creation it builds the tab
 * host, picks a language code, restores cached user data, registers a broadcast receiver, arms the
 * daily report-notification timer, asks for the overlay permission and starts the background
 * login. loginThread runs the login off the main thread and posts a result code to handler; on
 * success handler stores the user data, and LaunchService starts the four device and data services
 * plus the once-a-minute real-time upload. Broadcasts from those services update GlobalStatus,
 * BleStat and the posture label that the upload reads. A 20-second connectTimeout runnable tells
 * the user to rebind when no connection was reported. onDestroy tears down the timers, the
 * receiver, the notifications and all services.
 */
package com.valrovan.damingecg.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.valrovan.damingecg.R;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.dialog.SaveDialog;
import com.valrovan.damingecg.fragment.KnowledgeStore;
import com.valrovan.damingecg.fragment.ManagerFragment;
import com.valrovan.damingecg.fragment.MrWearFragment;
import com.valrovan.damingecg.fragment.MyInfoFragment;
import com.valrovan.damingecg.global.Client;
import com.valrovan.damingecg.global.Constant;
import com.valrovan.damingecg.global.SettingInfo;
import com.valrovan.damingecg.service.BleConnectionService;
import com.valrovan.damingecg.service.BluetoothLeService;
import com.valrovan.damingecg.service.DataStorageService;
import com.valrovan.damingecg.service.FloatService;
import com.valrovan.damingecg.service.GlobalStatus;
import com.valrovan.damingecg.service.UploadService;
import com.valrovan.damingecg.utils.DateUtil;
import com.valrovan.damingecg.utils.HttpUtils;
import com.valrovan.damingecg.utils.Program;
import com.valrovan.damingecg.utils.UIUtil;
import com.valrovan.damingecg.utils.UtilStr;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainLayoutActivity extends AppCompatActivity {
    /**
     * Broadcast action sent by connectTimeout when no connection was reported within
     * CONNECT_PERIOD.
     */
    public static final String CONNECT_FAIL = "CONNECT_FAIL";
    /**
     * Twenty seconds in milliseconds; LoginBackGround posts connectTimeout with this delay.
     */
    private static final long CONNECT_PERIOD = 20 * 1000;
    /**
     * Action that sleepTask broadcasts, carrying BaseApplication.userData as the "data" extra.
     */
    public static final String UPDATE_USERDATA = "com.valrovan.damingecg.UPDATE_USERDATA";
    /**
     * Set in onCreate from the system locale (0 for zh, 2 for ja, 1 for anything else) and sent as
     * the "language" field in the sleep-tips and user-info requests.
     */
    public static int currentLanguage;
    public static boolean isOther;
    /**
     * Static, so it is shared across instances; it is read and written only inside
     * lockGaurdian_role through the private getter and setter.
     */
    public static boolean mGaurdian_role = true;
    protected static Object lockGaurdian_role = new Object();

    private String data;
    private SharedPreferences devicePrefs;
    private SaveDialog loginDialog;
    public BluetoothAdapter mBluetoothAdapter;
    private FragmentTabHost mFragmentTabHost;
    private Handler mHandler;//用于避免蓝牙连接不起来，一直显示连接界面的情况
    private LayoutInflater mLayoutInflater;
    private String mRole_user;
    private String mSleep_Quotient;
    private notifyReport notiReport;
    Timer realTimeDataTimer;
    private String serviceMentalStress;
    private Timer sleepTimerForRefresh;
    private sleepTask task;

    /**
	 * tab相关
	 */
	private Class<?> mFragmentClasses[] = { MrWearFragment.class, KnowledgeStore.class,
			ManagerFragment.class, MyInfoFragment.class };
	private int imageIds[] = { R.drawable.tab_news_selector, R.drawable.tab_read_selector,
			R.drawable.tab_found_selector, R.drawable.tab_self_selector };
	private String tabLabels[] = { "Mr.Wear", "知识库", "管家", "我的" };

    private int SHOW_CPU_DIALOG = 7864;

    /**
     * The fields from here to mStepCount are filled by SelectUserThread from the server reply.
     */
    private int mHeartRate = 0;
    private float pnn_50 = 0;
    private int mPostureData = 0;
    private int mHteWarning = 0;
    private int mMentalStress = 0;
    private int mTumble = 0;
    private int mStepCount = 0;
    /**
     * Posture label, one of "stand", "sit" or "lay"; the posture broadcast updates it and the
     * real-time upload sends it as "post".
     */
    private String post = "stand";

    /**
     * True once today's report notification is recorded; ReadForReportNotify seeds it from
     * preferences and the report timer sets it after posting.
     */
    private boolean hasNotify = false;
    /**
     * Shared by the report timer, which refreshes it on every tick, and notifyReport, which shifts
     * it back a day and then forward again to build the report date.
     */
    Calendar mCalendar = Calendar.getInstance();
    private Timer timer_NotifyReport = new Timer();

    /**
     * Message codes dispatched by handler; IS_FINISH (1) is also compared against the stored
     * "FromAct" value in LoginBackGround.
     */
    private final String REPORTFLAG = "REPORTFLAG";
    private final int REQUEST_OVERLAY = 548;
    private final int IS_WRA = 1001;
    private final int IS_NULL = 1002;
    private final int IS_CLIENT_WRA = 1003;
    private int SHOW_TIMEOUT_DIALOG = 1004;
    private final int NAME_OR_PASSWORD_WRA = 1005;
    private final int IS_FINISH = 1;

    private loginThread lThread = null;
    /**
     * Runs CONNECT_PERIOD after LoginBackGround and always closes the login dialog; only while
     * BleStat is still -1 (neither a GATT connection nor a BLE state of 2 was broadcast) does it
     * tell the user to rebind and broadcast CONNECT_FAIL and STOP_SERVICE.
     */
    private Runnable connectTimeout = new Runnable() {
        public void run() {
            cancelLoginDialog();
            if (-1 == BleStat) {
                UIUtil.setLongToast(MainLayoutActivity.this, BaseApplication.resource.getString(R.string.please_rebind_device));
                sendBroadcast(new Intent(CONNECT_FAIL));
                sendBroadcast(new Intent("STOP_SERVICE"));
            }
        }
    };

    /**
     * Called when the SaveDialog is cancelled: besides closing the dialog it flags the login
     * thread so that thread posts no result once its request returns.
     */
    SaveDialog.SaveCallBack saveCallBack = new SaveDialog.SaveCallBack() {
        public void Cancel() {
            cancelLoginDialog();
            if (lThread != null) {
                lThread.setCancel();
                lThread = null;
            }
        }
    };

	@SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Timeout path: a toast plus a dialog that cannot be dismissed by back or an outside
            // tap; both buttons only close it.
            if (msg.what == SHOW_TIMEOUT_DIALOG) {
                UIUtil.setToast(MainLayoutActivity.this, BaseApplication.resource.getString(R.string.request_timeout));
                AlertDialog.Builder builder = new AlertDialog.Builder(MainLayoutActivity.this)
                        .setTitle(BaseApplication.resource.getString(R.string.prompt))
                        .setMessage(BaseApplication.resource.getString(R.string.to_offline_login))
                        .setPositiveButton(BaseApplication.resource.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButton(BaseApplication.resource.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.setCancelable(false);
                alertDialog.show();
            }  else if (msg.what == IS_FINISH) {
                // msg.obj is the raw login reply; parsing into BaseApplication.userData must
                // succeed and the account must be enabled before anything is saved or started.
                data = msg.obj.toString();
                if (!BaseApplication.setUserData(data)) {
                    UIUtil.setToast(MainLayoutActivity.this, BaseApplication.resource.getString(R.string.init_data_err));
                    return;
                }
                if (0 == BaseApplication.userData.enabled) {
                    UIUtil.setLongToast(MainLayoutActivity.this, BaseApplication.resource.getString(R.string.user_disabled));
                    return;
                }
                // saveData runs before LaunchService, so the "device_add_llx" preferences hold the
                // current mac and name by the time the services start.
                saveData();
                LaunchService();
            } else if (msg.what == IS_CLIENT_WRA) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainLayoutActivity.this)
                        .setTitle(BaseApplication.resource.getString(R.string.prompt))
                        .setMessage(BaseApplication.resource.getString(R.string.to_offline_login))
                        .setPositiveButton(BaseApplication.resource.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButton(BaseApplication.resource.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.setCancelable(false);
                alertDialog.show();
            } else if (msg.what == IS_NULL) {
                // 提示用户不存在
                UIUtil.setToast(MainLayoutActivity.this, BaseApplication.resource.getString(R.string.user_not_exist));
            } else if (msg.what == NAME_OR_PASSWORD_WRA) {
                UIUtil.setToast(MainLayoutActivity.this, BaseApplication.resource.getString(R.string.check_login_info));
            } else if (msg.what == IS_WRA) {
                UIUtil.setToast(MainLayoutActivity.this, BaseApplication.resource.getString(R.string.password_wrong));
            }
        }
    };

    /**
     * -1 until a GATT-connected broadcast sets 1 or a BLE state broadcast of 2 sets 2;
     * connectTimeout checks it for -1.
     */
    private int BleStat = -1;

    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts reach it only while the
     * activity exists; each action below matches one entry in makeGattUpdateIntentFilter.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.valrovan.damingecg.BACK_TO_LOGIN".equals(action)) {
                // Opens the login screen and ends this activity; onDestroy then stops all
                // services.
                startActivity(new Intent(MainLayoutActivity.this, LoginActivity.class));
                finish();// 结束当前Activity
            } else if ("com.valrovan.damingecg.UPDATE_VOLTEMP_FROM_SERVICE".equals(action)) {// 更新电量和温度
                // Missing extras fall back to 0 for both voltage and temperature.
                GlobalStatus.getInstance().setVoltage(intent.getFloatExtra("voltage", 0));
                GlobalStatus.getInstance().setTemp(intent.getFloatExtra("temp", 0));
            } else if ("ACTION_GATT_CONNECTED".equals(action)) {
                BleStat = 1;
            } else if ("ACTION_RESPONSE_BLE_STATE".equals(action)) {
                // The state is stored first and read back from GlobalStatus; only a value of 2
                // changes BleStat.
                int state = intent.getIntExtra("data", 0);
                GlobalStatus.getInstance().setBleState(state);
                if (GlobalStatus.getInstance().getBleState() == 2) {
                    BleStat = 2;
                }
            } else if ("com.valrovan.damingecg.CAN_START_ANIM".equals(action)) {
                // 不做处理
            } else if ("NOTIFY_SHOW_GPS_DIALOG".equals(action)) {
                //判断gps是否打开，如果没有打开，弹出提示，引导去系统界面打开gps
                String tipMsg = BaseApplication.resource.getString(R.string.gps_prompt);
                final AlertDialog.Builder builder = new AlertDialog.Builder(MainLayoutActivity.this);
                builder.setMessage(tipMsg);
                builder.setPositiveButton(BaseApplication.resource.getString(R.string.ensure), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);

					}
				});
                builder.setNeutralButton(BaseApplication.resource.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

                builder.show();
            } else if ("com.valrovan.damingecg.UPDATE_DEVICE_TYPE".equals(action)) {
                // A missing "type" extra stores 0.
                BaseApplication.userData.deviceType = intent.getIntExtra("type", 0);
            } else if ("ACTION_POSTURE_DATA_AVAILABLE".equals(action)) {// 姿态：21 坐，23-27 躺，其余为站
                // Only the first element is used: 21 gives "sit", 25 gives "lay" (range 23 to 27
                // inclusive), and 22 or 28 give "stand".
                int posture = intent.getIntArrayExtra("POSTURE_DATA")[0];
                post = posture == 21 ? "sit" : (posture >= 23 && posture <= 27) ? "lay" : "stand";
            }
		}
	};

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Sets the window background before the layout is inflated.
        Drawable bk_drawable = getResources().getDrawable(R.drawable.bkcolor);
        getWindow().setBackgroundDrawable(bk_drawable);

		setContentView(R.layout.activity_main_layout);
        if (null != getSupportActionBar()) {
            getSupportActionBar().hide();
        }
        // The tabs are built before the language code and user data are set.
        InitLayout();

        // 获取当前手机系统预留的语言
        String nowlanguage = Locale.getDefault().getLanguage();
        // The language code comes from Locale.getDefault: "en" or "de" yield 1.
        if ("ja".equals(nowlanguage)) {
            currentLanguage = 2;
        } else if ("zh".equals(nowlanguage)) {
            currentLanguage = 0;
        } else {
            currentLanguage = 1;
        }
        // 从软件的缓存登录信息中获取存储的账户数据
        if (null == BaseApplication.userData.role) {
            SharedPreferences sp_userData = getSharedPreferences("LAST_LOGIN_USER", Context.MODE_PRIVATE);
            BaseApplication.setUserData(sp_userData.getString("LAST_LOGIN_USERDATA", null));
        }

        // From API 33 registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);//注册广播接收器
        } else {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }

        // Must precede setTimers so that hasNotify reflects today's stored flag before the first
        // timer tick 15 seconds later.
        ReadForReportNotify();
        setTimers();

        // Without overlay permission this opens the system settings screen, and onActivityResult
        // then starts the floating service.
        startFloatService();

        // Runs last; it also arms connectTimeout.
        LoginBackGround();
	}

    @Override
    protected void onResume() {
        super.onResume();
        BaseActivity.isPaused = false;// FloatService shows its button over this screen too
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseActivity.isPaused = true;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not consulted; the permission is checked again, so the floating service
        // starts only when the user actually granted it.
        if (requestCode == REQUEST_OVERLAY) {
            if (Settings.canDrawOverlays(this)) {
                //打开浮窗
                startService(new Intent(this, FloatService.class));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 开启悬浮窗
     */
    private void startFloatService() {
        // The runtime overlay permission exists only from API 23 (M); below that the service is
        // started directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                //若没有权限，提示获取
                startActivityForResult(
                        new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
                        REQUEST_OVERLAY);
            } else {
                startService(new Intent(this, FloatService.class));
            }
        } else {
            //SDK在23以下，不用管
            startService(new Intent(this, FloatService.class));
        }
    }

    /**
     * Sets hasNotify when a report flag is stored and its day-of-month equals today's: a stored
     * Day of 14 read on the 14th gives true, while a stored Day of 13 gives false.
     */
    private void ReadForReportNotify() {
        SharedPreferences sp = getSharedPreferences("REPORTFLAG", Context.MODE_PRIVATE);
        int hsReport = sp.getInt("HsReport", -1);//心电报告标志
        int Day = sp.getInt("Day", -1);         //记录日期
        int Today = mCalendar.get(Calendar.DAY_OF_MONTH);
        if (-1 != hsReport && Day == Today) {
            hasNotify = true;
        } else {
            hasNotify = false;
        }
    }

    /**
     * Checks once a minute, first after 15 seconds: from 9:00 onward, on the first tick where
     * hasNotify is false, it starts notifyReport, stores HsReport=1 and today's day-of-month, and
     * sets hasNotify, so one notification is posted per day.
     */
    private void setTimers() {
        timer_NotifyReport = new Timer();
        timer_NotifyReport.schedule(new TimerTask() {
            public void run() {
                // mCalendar is refreshed on every tick so both the hour check and notifyReport see
                // the current time.
                mCalendar = Calendar.getInstance();
                int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
                if (hour >= 9) {
                    if (!hasNotify) {
                        notiReport = new notifyReport();
                        notiReport.start();

                        int Day = mCalendar.get(Calendar.DAY_OF_MONTH);
                        SharedPreferences sp = getSharedPreferences("REPORTFLAG", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();

                        editor.putInt("HsReport", 1);
                        editor.putInt("Day", Day);
                        editor.commit();
                        hasNotify = true;
                    }
                }
            }
        }, 15 * 1000, 60 * 1000);
    }

    /**
     * The "Routine" preference drives the login: 0 starts loginThread and rewrites the value to 2,
     * so a recreated activity does not log in again; 1 (IS_FINISH) starts the services directly;
     * any other value, -1 included, does neither. connectTimeout is posted in every case.
     */
    private void LoginBackGround() {
        // mHandler is created here and read again in onDestroy to remove connectTimeout.
        mHandler = new Handler();
        // 延时一定时间后执行connectTimeout操作
        mHandler.postDelayed(connectTimeout, CONNECT_PERIOD);
        SharedPreferences sp = getSharedPreferences("Routine", Context.MODE_PRIVATE);
        int hasLogged = sp.getInt("FromAct", -1);
        if (0 == hasLogged) {
            lThread = new loginThread();
            lThread.start();
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("FromAct", 2);// 把值置为2
            editor.commit();
        } else if (IS_FINISH == hasLogged) {
            LaunchService();
        }
	}

    private void showHintDialog() {
        // The dialog is made non-cancelable, so it is closed either through cancelLoginDialog or
        // through SaveDialog invoking saveCallBack.
        loginDialog = new SaveDialog(this, saveCallBack);
        loginDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loginDialog.setMessage(BaseApplication.resource.getString(R.string.connecting_device));
        loginDialog.setIndeterminate(false);
        loginDialog.setCancelable(false);
        loginDialog.show();
    }

    /**
     * Synchronized and null-checked, so repeated calls from connectTimeout and saveCallBack cancel
     * the dialog once and then do nothing.
     */
    private synchronized void cancelLoginDialog() {
        if (null != loginDialog) {
            loginDialog.cancel();
            loginDialog = null;
        }
    }

    private void saveData() {
        // Opened with MODE_MULTI_PROCESS and rewritten on each successful login; mac or name may
        // be null if the reply carried none.
        devicePrefs = getSharedPreferences("device_add_llx", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = devicePrefs.edit();
        String device_mac = BaseApplication.userData.mac;
        String user_name = BaseApplication.userData.myName;

        editor.putString("device_add", device_mac);
        editor.putString("user_name", user_name);
        editor.commit();
    }

    /**
     * Each of the four services receives the same userData and Constant singleton as extras. Then
     * push work is started with the API key resource, START_SERVICE is broadcast with the device
     * mac, and the once-a-minute real-time upload is scheduled.
     */
    private void LaunchService() {
        Intent connectIntent = new Intent(MainLayoutActivity.this, BleConnectionService.class);
        connectIntent.putExtra("userData", BaseApplication.userData);
        connectIntent.putExtra("constantData", Constant.getInstance());
        startService(connectIntent);

        Intent bleserviceIntent = new Intent(MainLayoutActivity.this, BluetoothLeService.class);
        bleserviceIntent.putExtra("userData", BaseApplication.userData);
        bleserviceIntent.putExtra("constantData", Constant.getInstance());
        startService(bleserviceIntent);

        Intent dataStorageServiceInent = new Intent(MainLayoutActivity.this, DataStorageService.class);
        dataStorageServiceInent.putExtra("userData", BaseApplication.userData);
        dataStorageServiceInent.putExtra("constantData", Constant.getInstance());
        startService(dataStorageServiceInent);

        Intent uploadServiceIntent = new Intent(MainLayoutActivity.this, UploadService.class);
        uploadServiceIntent.putExtra("userData", BaseApplication.userData);
        uploadServiceIntent.putExtra("constantData", Constant.getInstance());
        startService(uploadServiceIntent);

        PushManager.startWork(this, PushConstants.LOGIN_TYPE_API_KEY, getString(R.string.push_api_key));
        Intent uploadMark = new Intent("START_SERVICE");
        uploadMark.putExtra("mac", BaseApplication.userData.mac);
        sendBroadcast(uploadMark);
        uploadRealTimeData();
    }

    private void InitLayout() {
        mLayoutInflater = LayoutInflater.from(this);
        mFragmentTabHost = (FragmentTabHost) this.findViewById(R.id.id_f_tabhost);
        // setup must run before any addTab call; each tab's tag is its label and its content is
        // created from the fragment class at the same index.
        mFragmentTabHost.setup(this, getSupportFragmentManager(), R.id.id_layout_fl_tab_content);

        for (int i = 0; i < tabLabels.length; i++) {
            TabHost.TabSpec tabSpec = mFragmentTabHost.newTabSpec(tabLabels[i]).setIndicator(getTabIndicatorView(i));//传入的是自定义view
            mFragmentTabHost.addTab(tabSpec, mFragmentClasses[i], null);
        }
        mFragmentTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            public void onTabChanged(String arg0) {
                // Only logs the tag of the newly selected tab.
                Log.e("OnTabChanged", arg0);
            }
        });
    }

    @SuppressLint("NewApi")
    private View getTabIndicatorView(int i) {
        // Inflated without a parent, so the indicator view keeps no parent layout params.
        TextView textView = (TextView) mLayoutInflater.inflate(R.layout.layout_indicator_view, null);

        Drawable top = getResources().getDrawable(imageIds[i], getTheme());// 设置图标的id，这里是居中对齐，所以用drawableTop

        // 这里的四个参数分别是距离左上右下的距离
        textView.setPadding(0, 8, 0, 0);
        // setCompoundDrawables draws using the drawable's own bounds, so the icon must be given
        // 60x60 pixel bounds here or it would not show.
        top.setBounds(0, 0, 60, 60);
        textView.setCompoundDrawables(null, top, null, null);

        textView.setText(tabLabels[i]);
        return textView;
    }

    /**
     * Returns 0 when Program.isEmpty reports the text empty; non-numeric text throws
     * NumberFormatException.
     */
    private int StringToInt(String value) {
        if (Program.isEmpty(value))
            return 0;
        return Integer.valueOf(value);
    }

    /**
     * Same rule as StringToInt: empty text becomes 0.0f, and other text goes to Float.parseFloat.
     */
    private float StringToFloat(String value) {
        if (Program.isEmpty(value))
            return 0.0f;
        return Float.parseFloat(value);
    }

    /**
     * Reads the upload setting stored for the current user name; a value of 1 means Wi-Fi only.
     * Every network call in this class checks it when the connection is not Wi-Fi.
     */
    public boolean isUploadWifiOnly() {
        SettingInfo settingInfo = new SettingInfo(this, BaseApplication.userData.myName);
        return settingInfo.getUploadNetwork() == 1;
    }

    /**
     * Any previous schedule is stopped first: setCancel ends a retry loop already running, and
     * cancel ends the task's future runs. A fresh sleepTask then starts after one second and
     * repeats hourly.
     */
    private void refreshSleepData() {
        if (null != sleepTimerForRefresh) {
            task.setCancel();
            task.cancel();
            sleepTimerForRefresh.cancel();
            task = null;
            sleepTimerForRefresh = null;
        }
        sleepTimerForRefresh = new Timer();
        task = new sleepTask();
        sleepTimerForRefresh.schedule(task, 1000, 60 * 60 * 1000);
    }

    /**
     * 每分钟上传一次实时数据
     */
    private void uploadRealTimeData() {
        // First run after one minute, then every minute; a run sends nothing when the user is not
        // logged in online, the network is unavailable, or accountCode is null or empty.
        realTimeDataTimer = new Timer();
        realTimeDataTimer.schedule(new TimerTask() {
            public void run() {
                if (BaseApplication.LOGIN_MODE_ONLINE != BaseApplication.userData.loginMode)
                    return;
                if (HttpUtils.isNetworkAvailable(MainLayoutActivity.this)) {
                    String accountCode = BaseApplication.userData.accountCode;
                    if (null == accountCode || accountCode.equals(""))
                        return;
                    // Builds a one-element array such as
                    // [{username:"u1",breathe:"9",...,post:"stand"}]; a null name becomes a single
                    // space.
                    StringBuilder sb = new StringBuilder();
                    sb.append("[{username:\"");
                    if (null != BaseApplication.userData.myName) {
                        sb.append(BaseApplication.userData.myName);
                    } else {
                        sb.append(" ");
                    }
                    sb.append("\",breathe:\"");
                    // The breath value is halved before sending: a stored 18 is sent as 9, and
                    // integer division turns 17 into 8 if getBreath returns an int.
                    sb.append(GlobalStatus.getInstance().getBreath() / 2);
                    sb.append("\",calorie:\"");
                    sb.append(GlobalStatus.getInstance().getCalories());
                    sb.append("\",heart:\"");
                    sb.append(GlobalStatus.getInstance().getHeartRate());
                    sb.append("\",step:\"");
                    sb.append(GlobalStatus.getInstance().getCurrentStep());
                    sb.append("\",stress:\"");
                    // An empty value or the literal "null" is replaced by the "平衡" default.
                    if (null != GlobalStatus.getInstance().getMental_value()
                            && !"".equals(GlobalStatus.getInstance().getMental_value())
                            && !"null".equals(GlobalStatus.getInstance().getMental_value())) {
                        sb.append(GlobalStatus.getInstance().getMental_value());
                    } else {
                        sb.append("平衡");
                    }
                    String param = sb.append("\",temperature:\"").append(GlobalStatus.getInstance().getTemp())
                            .append("\",pnn50:\"").append(GlobalStatus.getInstance().getPnn50())
                            .append("\",post:\"").append(post).append("\"}]").toString();
                    int mNetworkType = BaseApplication.getNetworkType();
                    try {
                        // 类型为1时直接上传，为0时不上传，其他类型仅在未设置只用Wi-Fi上传时上传
                        if (mNetworkType != BaseApplication.NW_TYPE_WIFI && mNetworkType != BaseApplication.NW_TYPE_NONE) {
                            if (!isUploadWifiOnly()) {
                                BaseApplication.getSocketRequester().send("uploadRealTimeData", param, BaseApplication.getNetworkType());
                            }
                        } else if (mNetworkType == BaseApplication.NW_TYPE_WIFI) {
                            BaseApplication.getSocketRequester().send("uploadRealTimeData", param, BaseApplication.getNetworkType());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 60 * 1000, 60 * 1000);
    }

    /**
     * Each run tries the sleep-tips request up to three times. A parsed reply ends the run with a
     * return, after copying a non-blank result into userData.sleepQuotient. The UPDATE_USERDATA
     * broadcast is reached only when the loop ends without a parsed reply, either after three
     * failures or after setCancel.
     */
    class sleepTask extends TimerTask {
        protected boolean state = true;

        public void setCancel() {
            state = false;
        }

		public void run() {
            int count = 0;
            // While state is true the loop keeps going; setCancel makes it stop before the next
            // attempt.
            while (state && count < 3) {
                if (BaseApplication.LOGIN_MODE_ONLINE != BaseApplication.userData.loginMode)
                    return;
                String param = "[{username:\"" + BaseApplication.userData.myName + "\",language:\"" + currentLanguage + "\"}]";
                String result2 = null;
                int mNetworkType = BaseApplication.getNetworkType();
                // Without Wi-Fi, or on mobile data with Wi-Fi-only upload set, result2 stays null,
                // so the three attempts use up the count at once with no wait between them.
                if (mNetworkType != BaseApplication.NW_TYPE_WIFI && mNetworkType != BaseApplication.NW_TYPE_NONE) {
                    if (!isUploadWifiOnly()) {
                        result2 = Client.getSleepTips(param);
                    }
                } else if (mNetworkType == BaseApplication.NW_TYPE_WIFI) {
                    result2 = Client.getSleepTips(param);
                }
                try {
                    // The literal "Timeout" reply counts as a failed attempt just like a null
                    // reply or unparsable JSON.
                    if (null != result2 && !"Timeout".equals(result2)) {// 请求数据完整时
                        JSONArray array1 = new JSONArray(result2);
                        JSONObject obj1 = array1.getJSONObject(0);
                        mSleep_Quotient = obj1.getString("result");
                        if (null != mSleep_Quotient && !mSleep_Quotient.equals("") && !mSleep_Quotient.equals(" "))
                            BaseApplication.userData.sleepQuotient = mSleep_Quotient;
                        return;
                    } else
                        count++;
                } catch (JSONException e) {
                    count++;
                    e.printStackTrace();
                }
            }
            sendBroadcast(new Intent(UPDATE_USERDATA).putExtra("data", BaseApplication.userData));
        }
    }

    /**
     * 从服务器端获取与用户相关的实时信息
     */
    class SelectUserThread extends Thread {
        private boolean state = false;

        public void setCancel() {
            state = true;
        }

        @Override
        public void run() {
            super.run();
            if (BaseApplication.LOGIN_MODE_ONLINE != BaseApplication.userData.loginMode)
                return;
            String result = null;
            int age = 0;
            int sex = 0;
            // This request sends userData.userName, whereas sleepTask sends userData.myName.
            String param = "[{username:\"" + BaseApplication.userData.userName + "\",language:\"" + currentLanguage + "\"}]";
            int mNetworkType = BaseApplication.getNetworkType();
            if (mNetworkType != BaseApplication.NW_TYPE_WIFI && mNetworkType != BaseApplication.NW_TYPE_NONE) {
                if (isUploadWifiOnly())
                    return;
                result = Client.getRealTimeByUserInfo(param);
            } else if (mNetworkType == BaseApplication.NW_TYPE_WIFI) {
                result = Client.getRealTimeByUserInfo(param);
            }
            // An empty reply, the literal "0" or a cancellation ends the thread without touching
            // any field.
            if (null == result || "".equals(result)) {// 请求数据失败
                return;
            } else if (result.equals("0")) {
                return;
            } else if (state) {
                return;
            }
            try {
                JSONArray array = new JSONArray(result);
                JSONObject obj = array.getJSONObject(0);
                age = StringToInt(obj.getString("age"));
                sex = StringToInt(obj.getString("sex"));
                DateUtil.set_floor_upper(age, sex);
                mStepCount = StringToInt(obj.getString("stepsValue"));
                mHeartRate = StringToInt(obj.getString("heartValue"));
                pnn_50 = StringToFloat(obj.getString("pnn50"));
                mHteWarning = StringToInt(obj.getString("heartCount"));
                mMentalStress = StringToInt(obj.getString("stressValue"));

                // Mental stress is computed only from a positive heart rate and a non-zero pNN50;
                // otherwise it is "-".
                if (mHeartRate > 0 && pnn_50 != 0) {
                    serviceMentalStress = DateUtil.check_mental_values(mHeartRate, pnn_50);
                } else {
                    serviceMentalStress = "-";
                }
                mTumble = StringToInt(obj.getString("fallCount"));
                mSleep_Quotient = obj.getString("sleep");
                mPostureData = StringToInt(obj.getString("pose"));
                String posture_name = obj.getString("poseName");
                // The numeric pose read just above is replaced by a code from poseName: "lay"
                // becomes 23, which falls in the receiver's lay range 23 to 27, and anything else
                // becomes 0.
                if ("lay".equals(posture_name)) {
                    mPostureData = 23;
                } else {
                    mPostureData = 0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
		}
	}

    /**
     * Logs in with the stored credentials and reports the outcome to handler. Replies that arrive
     * quickly are held back by a second, and a cancel set while waiting drops the result. The
     * codes posted are IS_CLIENT_WRA for no reply, SHOW_TIMEOUT_DIALOG for "Timeout",
     * NAME_OR_PASSWORD_WRA when outFlag is "0", and IS_FINISH with the raw reply otherwise; an
     * empty array posts nothing.
     */
    class loginThread extends Thread {
		/**
		 * Volatile because setCancel is called from the UI thread while run reads the flag on this
		 * thread.
		 */
		private volatile boolean state = false;
        /**
         * Taken when the thread object is created, so the elapsed time includes the request and
         * any wait before start.
         */
        private Date first_date = new Date();

        public void setCancel() {
            state = true;
        }

		@Override
        public void run() {
            SharedPreferences sp_account = getSharedPreferences("userInfo_llx", Context.MODE_PRIVATE);
            // Missing credentials fall back to the literal text "null", which is then sent like a
            // real name and password.
            String USER_NAME = sp_account.getString("USER_NAME", "null");
            String PASSWORD = sp_account.getString("PASSWORD", "null");
            PASSWORD = UtilStr.getEncryptPassword(PASSWORD);
			String param = "[{username:\"" + USER_NAME + "\",password:\"" + PASSWORD + "\",version:\"" + BaseActivity.m_version_code
                    + "\"}]";

            String reply = null;
            try {
                int mNetworkType = BaseApplication.getNetworkType();
                if (mNetworkType != BaseApplication.NW_TYPE_WIFI && mNetworkType != BaseApplication.NW_TYPE_NONE) {
                    if (!isUploadWifiOnly()) {
                        reply = BaseApplication.getSocketRequester().send("getUserInfo", param, BaseApplication.getNetworkType());
                    }
                } else if (mNetworkType == BaseApplication.NW_TYPE_WIFI) {
                    reply = BaseApplication.getSocketRequester().send("getUserInfo", param, BaseApplication.getNetworkType());
                }
			} catch (Exception e1) {
				reply = null;
			}
            // 如果请求时间比较短，则等待一秒再加载登录信息
            Date cur_date = new Date();
            // For example, a reply after 300 ms triggers a one-second sleep, so the result is
            // handled at about 1.3 s; a reply after 2.5 s is handled at once.
            if (cur_date.getTime() - first_date.getTime() < 2000) {
                try {
                    sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
            if (state) { // 已取消则不再处理
				return;
            }
            // 如果连接服务器出错，返回的数据为空
            if (null == reply || "null".equals(reply)) {
                UIUtil.setMessage(handler, IS_CLIENT_WRA);
                return;
            }
            if ("Timeout".equals(reply)) {
                UIUtil.setMessage(handler, SHOW_TIMEOUT_DIALOG);
				return;
			}
            try {
                JSONArray array = new JSONArray(reply);
                if (array.length() > 0) {
                    JSONObject obj = array.getJSONObject(0);
                    String outFlag = obj.getString("outFlag");
                    if (outFlag.equals("0")) {
                        UIUtil.setMessage(handler, NAME_OR_PASSWORD_WRA);
                    } else {
                        // The reply is cached under LAST_LOGIN_USERDATA; onCreate restores it from
                        // there when no role is loaded.
                        UIUtil.setMessage(handler, IS_FINISH, reply);
                        SharedPreferences sp = getSharedPreferences("LAST_LOGIN_USER", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("LAST_LOGIN_USERDATA", reply);
                        editor.commit();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
			return;
		}
	}

    /**
     * Posts a notification that opens ReportActivity for yesterday's report, then stops the report
     * timer so no further ticks run.
     */
    class notifyReport extends Thread {
        public void run() {
            super.run();
            // The shared calendar is moved back one day and restored at the end; on the first of a
            // month the date rolls to the last day of the previous month.
            mCalendar.add(Calendar.DAY_OF_MONTH, -1);
            int year = mCalendar.get(Calendar.YEAR);
            int month = mCalendar.get(Calendar.MONTH);
            int day = mCalendar.get(Calendar.DAY_OF_MONTH);
            StringBuilder sb = new StringBuilder();
            sb.append(year).append("-");
            // Calendar months are zero-based, so 1 is added and single digits are zero-padded:
            // month index 2 becomes "03" and day 5 becomes "05", giving a yyyy-MM-dd string.
            sb.append(((month + 1) < 10) ? "0" + (month + 1) : (month + 1)).append("-");
            sb.append(day < 10 ? "0" + day : day);
            mCalendar.add(Calendar.DAY_OF_MONTH, 1);

            // 绑定Flag,点击之后执行的动作
            Intent intent = new Intent(MainLayoutActivity.this, ReportActivity.class);
            intent.putExtra("time", sb.toString()).putExtra("from", 0).putExtra("reportAccoutCode",
                    BaseApplication.userData.accountCode);
            // The extras carry the report date, a "from" value of 0 and the account code for
            // ReportActivity.
            PendingIntent pIntent = PendingIntent.getActivity(MainLayoutActivity.this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);

            Notification.Builder mBuilder = new Notification.Builder(MainLayoutActivity.this);
            mBuilder.setContentIntent(pIntent).setSmallIcon(R.drawable.new_login).setWhen(System.currentTimeMillis())
                    .setAutoCancel(true).setContentTitle(BaseApplication.resource.getString(R.string.app_name))
                    .setContentText("Mr.wear: 您昨天的心电报告结果已经出来了~");
            Notification notis = mBuilder.build();
            notis.flags = Notification.FLAG_AUTO_CANCEL;

            NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Always uses id 0, so a later post replaces this one; onDestroy removes it with
            // cancelAll.
            nManager.notify(0, notis);

            cancelNotiRptTimers();
		}
	}

    /**
     * Must list every action that mGattUpdateReceiver handles; an action left out here never
     * reaches the receiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valrovan.damingecg.BACK_TO_LOGIN");
        intentFilter.addAction("com.valrovan.damingecg.UPDATE_VOLTEMP_FROM_SERVICE");
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_RESPONSE_BLE_STATE");
        intentFilter.addAction("com.valrovan.damingecg.CAN_START_ANIM");
        intentFilter.addAction("NOTIFY_SHOW_GPS_DIALOG");
        intentFilter.addAction("com.valrovan.damingecg.UPDATE_DEVICE_TYPE");
        intentFilter.addAction("ACTION_POSTURE_DATA_AVAILABLE");
        return intentFilter;
    }

	/**
	 * The static flag is read and written under the static lock, so threads on different instances
	 * see a consistent value.
	 */
	private void setMGaurdian_role(boolean bool) {
        synchronized (lockGaurdian_role) {
            mGaurdian_role = bool;
        }
    }

    private boolean getMGaurdian_role() {
        synchronized (lockGaurdian_role) {
            return mGaurdian_role;
        }
    }

    private void unsetBroadcastReceiver() {
        // Unregisters only when mRole_user is "user" or "dualRole".
        if (mRole_user.equals("user") || mRole_user.equals("dualRole")) {
            unregisterReceiver(mGattUpdateReceiver);
        }
    }

    /**
     * The null check makes repeated calls harmless, since both notifyReport and onDestroy call
     * this.
     */
    private void cancelNotiRptTimers() {
        if (null != timer_NotifyReport) {
            timer_NotifyReport.cancel();
            timer_NotifyReport = null;
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(connectTimeout);// 离开后不再弹提示或停止服务
		// Flags the login thread so a reply arriving after destruction posts nothing to handler.
		if (lThread != null) {
			lThread.setCancel();
			lThread = null;
		}
		unregisterReceiver(mGattUpdateReceiver);
		NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes every notification this app posted, the report notification included.
		nManager.cancelAll();
		cancelNotiRptTimers();
        // GlobalStatus is cleared before the services are stopped.
        GlobalStatus.getInstance().reset();// 把GlobalStatus当中的以前的状态数据清空
		stopServices();
	}

	/**
	 * Stops the four services that LaunchService started, plus FloatService, cancels the real-time
	 * upload timer, and broadcasts STOP_SERVICE, the same action connectTimeout sends.
	 */
	public void stopServices() {
		Intent connectIntent = new Intent(MainLayoutActivity.this, BleConnectionService.class);
		stopService(connectIntent);

		Intent bleserviceIntent = new Intent(MainLayoutActivity.this, BluetoothLeService.class);
		stopService(bleserviceIntent);

		Intent dataStoreServiceIntent = new Intent(MainLayoutActivity.this, DataStorageService.class);
		stopService(dataStoreServiceIntent);

		Intent uploadServiceIntent = new Intent(MainLayoutActivity.this, UploadService.class);
		stopService(uploadServiceIntent);

        Intent floatServiceIntent = new Intent(MainLayoutActivity.this, FloatService.class);
        stopService(floatServiceIntent);

        if (null != realTimeDataTimer) {
            realTimeDataTimer.cancel();
            realTimeDataTimer = null;
        }

		Intent intent = new Intent("STOP_SERVICE");
		sendBroadcast(intent);
	}

    private void scanLeDevice(final boolean enable) {
    }

}
