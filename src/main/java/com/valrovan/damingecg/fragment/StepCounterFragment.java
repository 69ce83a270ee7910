/*
 * Shows the wearer's step count, calories, posture and stand-still minutes, plus a seven-day step
 * histogram and a ring that tracks progress toward a stored target. Data reaches it in one of two
 * ways. For a local wearer, broadcasts from the patch data service land in mGattUpdateReceiver.
 * For a guardian, a once-a-minute worker thread polls the server. Both paths only store values in
 * fields and post codes to the main-thread handler, which is the one place views are written. Step
 * history lives in seven preference files, Step0 (today) to Step6, rotated on view creation.
 * Timers start in onResume and stop in onPause; the receiver is registered in onCreateView and
 * unregistered in onDestroyView.
 */
package com.valrovan.damingecg.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.LoginActivity;
import com.valrovan.damingecg.activity.MainFragmentActivity;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.ble.BleConnectionNotifiaction;
import com.valrovan.damingecg.data.CycleBarParam;
import com.valrovan.damingecg.data.Knowledge;
import com.valrovan.damingecg.dialog.PraiseDialog;
import com.valrovan.damingecg.dialog.SaveDialog;
import com.valrovan.damingecg.global.Client;
import com.valrovan.damingecg.global.Constant;
import com.valrovan.damingecg.global.SettingInfo;
import com.valrovan.damingecg.service.DataStorageService;
import com.valrovan.damingecg.service.GlobalStatus;
import com.valrovan.damingecg.utils.Program;
import com.valrovan.damingecg.utils.SDChecker;
import com.valrovan.damingecg.utils.ScreenShotUtils;
import com.valrovan.damingecg.utils.UIUtil;
import com.valrovan.damingecg.view.HistoGramView;
import com.valrovan.damingecg.view.stepCounterCycleView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come from newInstance, so the argument bundle survives re-creation by the framework.
 * The context it stores is static and shared by every instance.
 */
public class StepCounterFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Handler message codes. They share one integer space, and every code the switch handles must
     * be distinct; REFRESH_STEP_WHAT has the same value as KNOWLEDGE, so it could not become a
     * case label of its own.
     */
    private final int KNOWLEDGE = 0x00;
    private final int UPDATE_ON_LINE_NO_DATA = 0x45b;
    private final int SEND_ALARM_WRAING = 0x08;
    private final int UPDATE_NULL = 0x09;

    private final int SHARE_IMAGE = 0x32;
    private final int SHOW_CAPTURE_SUCCESS = 0x33;
    private final int UPDATA_NETWORK_DATA = 0xa;
    private final int REFRESH_STEP_WHAT = 0;
    private final int UPDATE_STEP = 1;
    private final int UPDATE_CALORIES = 2;
    private final int UPDATE_POSTURE_AND_GAIT = 3;
    private final int UPDATE_POSTURE_TUMBLE = 4;
    private final int UPDATE_STAND_STILL = 5;
    /**
     * Posture codes set by updatePostureData and by the server poll, and drawn by updatePostureUI;
     * a code that matches none of these leaves the pose image as it was.
     */
    private final int POSTURE_STAND = 0;
    private final int POSTURE_SIT = 1;
    private final int POSTURE_WALK = 2;
    private final int POSTURE_RUN = 3;
    private final int POSTURE_TUMBLE = 10000;
    private final int ALERT_SD_STATUS = 30;
    private final int SEND_PRAISE_ALA = 6;
    private final int UPDATE_EXAMINE_ALA = 7;
    private final int UPDATA_VOLTAGE = 20;
    private final int UPDATA_RSSI = 21;
    private final int POSTURE_LAY = 23;
    private static final int LOGIN_MODE_IS_OFFLINE = 46121;
    private static final int UPDATE_NOT_MESSAGE = 113;
    private static final int UPDATE_OFF_LINE = 1113;
    private static final int NOTIFY_INVALID_ECG = 60;
    private static final int UPDATE_DATE_WRANNING = 114;
    private static final int UPDATA_BLE_STATE = 40;
    private static final int UPDATA_BLE_STATES = 301;
    /**
     * Used both as the preference file name and as the key inside it, so the flag outlives the
     * fragment and the process.
     */
    private static final String TUMBLE_FLAG = "TUMBLE_FLAG_llx";
    private static final String TUMBLE_TIME = "TUMBLE_TIME";
    private static final int TUMBLE_FLAG_ON = 1;
    private static final int TUMBLE_FLAG_OFF = 0;

    private String mParam1;
    private String mParam2;
    /**
     * Written by the broadcast receiver on the main thread, by getStepsRecord from Step0, and by
     * updataDataThread for guardians.
     */
    private int mStepCount = 0;
    private int mCalories = 0;
    private int mPostureData = POSTURE_STAND;
    /**
     * Drives the 10-second tip refresh. setTimerTask replaces it on each resume, because a
     * cancelled Timer can't schedule again.
     */
    private Timer timer = new Timer();
    /**
     * The screenshot is written here by ScreenShotThread and read back by shareImage when
     * SHARE_IMAGE arrives.
     */
    private String path_image = Program.getSDLangLangImagePath()
            + "/pose_image.png";
    private long mStandStillTime = 0;
    /**
     * Captured once, when the fragment is built. The praise button compares it with my_name: if
     * they differ the user is watching someone else and sendThread runs; if they match,
     * examineThread lists received messages.
     */
    private String nameString = BaseApplication.userData.userName;
    private String my_name = BaseApplication.userData.myName;
    private int mBleState = BluetoothProfile.STATE_DISCONNECTED;
    private Bitmap mScreenBitmap = null;
    private ScreenShotThread sst;
    private SaveDialog uploaDialog = null;
    /**
     * Posted by updataDataThread from the server's status field, and handled in the handler's
     * default branch.
     */
    private int UPDATE_UNCONNECT = 0x12f7;
    private int UPDATE_C7 = 0x12f8;
    SharedPreferences new_prise_sp = null;
    SharedPreferences.Editor new_raise_ed;
    private int PROMPT_ONLY_WIFI = 0x115e;
    private static Context mContext;
    private boolean isPrepared = false;
    String TAG = "StepCounterFragment";                 //Debugging

    private long TIME_INTERVAL_REFRESH = 500;

    /**
     * Divisor for the completion percentage and the ring. It is loaded from the "StepTarget"
     * preferences in ReSortStepRecord, and the dialog refuses anything not above zero.
     */
    private int mTargetSteps = 10000;

    /**
     * Y-axis labels handed unchanged to HistoGramView on every showStepView.
     */
    private String[] mtyLabel = {"0", "2000", "4000", "6000", "8000", "10000", "12000", "14000", "16000", "20000"};
    private stepCounterCycleView mStepCycleView;
    private HistoGramView mHistoGramView;
    private List<String> mtxLabel;
    private List<Integer> mStepsList;
    private List<Integer> mColorList;
    private TextView mStepArrayTextView;
    private ImageView pose_image;
    private AnimationDrawable animationDrawable;
    private float voltage;
    private TextView txtStepCount;
    private TextView txtCalories;
    private LinearLayout mFrameLayout;
    private TextView txtStandStill;
    private TextView useriamge_tw;
    private TextView usertext_tw;
    private TextView ble_rssi_tw;
    private TextView blerssi_tw;
    private TextView blevoltage_tw;
    private TextView voltage_tw;
    private TextView suggest_tw;
    private TextView evaluate_tw;
    private TextView knowledge_tw;
    private TextView share_textView;
    private ImageView ble_rssi_image;

    private LinearLayout mlinearLayout;
    private TextView mtargetStepsTv;
    private TextView mCompletedTv;

    private SharedPreferences spTumbleFlag;

    private String result;
    private String knowledge;
    private String compare;
    private String mNetwork_compare;
    private TextView hint_tw;
    private String mRole_user = BaseApplication.userData.userRole;

    private String mStatus;
    private RelativeLayout sport_textView;
    private RelativeLayout titlebg_layout;
    private String mCalorie_string;

    private SetLoginStatusThread slst;
    private updataDataThread udt;
    private sendThread st;
    private examineThread et;


    private Activity mTheActivity;     //用于弹框

    BleConnectionNotifiaction mBleConnectionNotifiaction; //check the connection

    SDChecker sdChecker;
    SDChecker sdAlert;
    private PraiseDialog praiseDialog;

    private Timer timer1m;
    /**
     * Created at construction and again by set_voltage_timer on each resume for the user and
     * dualRole roles; onPause cancels whichever one is current.
     */
    private Timer timer_1s = new Timer();
    /**
     * One listener serves the target row, the share button and the praise/messages button,
     * branching on view id.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.targetStepLnr:
                    // The numeric input type limits the keyboard to digits, but empty text can
                    // still arrive; it fails parseInt and the dialog does nothing.
                    final EditText inputServer = new EditText(getActivity());
                    inputServer.setHeight(50);
                    inputServer.setWidth(220);
                    inputServer.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("请输入目标步数").setIcon(
                            android.R.drawable.ic_dialog_info).setView(
                            inputServer).setNegativeButton(
                            "取消", null);
                    //考虑需要刷新下数值及圆圈
                    builder.setPositiveButton("确认",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    String StepNum = inputServer.getText().toString();
                                    int target;
                                    try {
                                        target = Integer.parseInt(StepNum);
                                    } catch (NumberFormatException e) {
                                        return;
                                    }
                                    // a target of zero would divide by zero below
                                    if (target <= 0) {
                                        return;
                                    }
                                    mTargetSteps = target;
                                    // Persisted under "StepTarget"/"target"; ReSortStepRecord
                                    // reads it back the next time the view is created.
                                    mTheActivity.getSharedPreferences("StepTarget", Context.MODE_PRIVATE).edit().putInt("target", mTargetSteps).apply();

                                    mStepCycleView.setTarget(mTargetSteps);
                                    mtargetStepsTv.setText(StepNum);
                                    // Integer division runs before the float conversion. For
                                    // example, 2999 steps of 8000 gives 299900 / 8000 = 37, shown
                                    // as "37.0%".
                                    mCompletedTv.setText(Float.toString(100 * mStepCount / mTargetSteps) + "%");
                                    mStepCycleView.SetProcessValue(Color.YELLOW, Color.GREEN, Color.GREEN, mStepCount, mTargetSteps, 20, mCalories);

                                }
                            });
                    builder.show();
                    break;
                case R.id.act_share_textview:
                    // Disabled until SHARE_IMAGE comes back; the file is written off the UI thread.
                    setShareClickable(false);
                    // The capture has to happen here on the UI thread; only the file write moves
                    // to ScreenShotThread. The outcome comes back as SHARE_IMAGE with a Boolean.
                    mScreenBitmap = ScreenShotUtils.takeScreenShot(mTheActivity);
                    if (mScreenBitmap == null) {
                        UIUtil.setMessage(handler, SHARE_IMAGE, false);
                        break;
                    }
                    UIUtil.setMessage(handler, SHOW_CAPTURE_SUCCESS);
                    sst = new ScreenShotThread();
                    sst.start();
                    break;
                case R.id.act_act_textviews:
                    // In login mode 2 the button only shows the not-logged-in prompt and starts no
                    // thread.
                    if (BaseApplication.userData.loginMode == 2) {
                        UIUtil.setToast(mTheActivity, BaseApplication.PROMPT_NOT_LOGIN);
                        break;
                    }

                    if (!nameString.equals(my_name)) {
                        st = new sendThread();
                        st.start();
                    } else {
                        et = new examineThread();
                        et.start();
                    }
                    break;
            }
        }
    };
    /**
     * Built on the main thread as a field initializer, so handleMessage runs there. Timer tasks,
     * worker threads and the receiver post codes here instead of touching views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case UPDATE_STEP: {
                    //updateStep
                    txtStepCount.setText(Integer.toString(GlobalStatus.getInstance().getCurrentStep()));
                    Log.e(TAG, Integer.toString(GlobalStatus.getInstance().getCurrentStep()) + " 7890Get");
                    break;
                }
                case UPDATE_CALORIES: {
                    DecimalFormat df = new DecimalFormat("#.#");
                    // Calories arrive in thousandths. For example, 12345 becomes 12.345 and "#.#"
                    // formats it as "12.3"; zero shows as "0".
                    float fCal = mCalories / (float) 1000.0;
                    txtCalories.setText(String.valueOf(df.format(fCal)));
                    break;
                }
                case UPDATE_POSTURE_AND_GAIT:
                    updatePostureUI();
                    break;
                case UPDATE_POSTURE_TUMBLE:
                    updatePostureUI();
                    // One alert a fall: the flag stays on until the user clears it.
                    if (mPostureData == POSTURE_TUMBLE && spTumbleFlag.getInt(TUMBLE_FLAG, TUMBLE_FLAG_OFF) == TUMBLE_FLAG_OFF) {
                        // The flag is set before the dialog opens. A second tumble message while
                        // the dialog is up finds the flag on and does not stack another dialog.
                        setTumbleFlag();
                        showDialog();
                    }
                    break;
                case UPDATE_STAND_STILL:
                    txtStandStill.setText(BaseApplication.resource.getString(R.string.stand_still, (int) mStandStillTime));
                    break;
                case KNOWLEDGE: {
                    // The three strings were built on a timer or poll thread and are only applied
                    // to views here.
                    Knowledge know = (Knowledge) msg.obj;
                    suggest_tw.setText(know.result);
                    evaluate_tw.setText(know.compare);
                    knowledge_tw.setText(know.knowledge);
                    break;
                }
                case UPDATA_NETWORK_DATA:
                    // The watched user's values from the step tips
                    txtStepCount.setText(String.valueOf(mStepCount));
                    txtCalories.setText(mCalorie_string);
                    txtStandStill.setText(BaseApplication.resource.getString(R.string.stand_still, (int) mStandStillTime));
                    updatePostureUI();
                    // The guardian's ring uses this device's stored target, not one from the
                    // server.
                    mCompletedTv.setText(Float.toString(100 * mStepCount / mTargetSteps) + "%");
                    // The calories argument is 0 because the server sends calories as text, which
                    // is already shown in txtCalories.
                    mStepCycleView.SetProcessValue(Color.YELLOW, Color.GREEN, Color.GREEN, mStepCount, mTargetSteps, 20, 0);
                    mStepCycleView.invalidate();
                    break;
                case UPDATE_OFF_LINE:
                    hint_tw.setText(BaseApplication.userData.name + BaseApplication.resource.getString(R.string.offline));
                    break;
                case UPDATE_NOT_MESSAGE:
                    hint_tw.setText(R.string.no_step_data);
                    break;
                case UPDATE_NULL:
                case UPDATE_DATE_WRANNING:
                    UIUtil.setToast(mTheActivity, BaseApplication.resource.getString(R.string.network_err));
                    break;
                case SEND_ALARM_WRAING:
                    UIUtil.setToast(mTheActivity, BaseApplication.resource.getString(R.string.no_network));
                    break;
                case LOGIN_MODE_IS_OFFLINE:
                    hint_tw.setText(R.string.in_offline_mode);
                    break;
                case SEND_PRAISE_ALA:
                    // The server's answer is shown as it is.
                    UIUtil.setToast(mTheActivity, (String) msg.obj);
                    break;
                case UPDATE_EXAMINE_ALA:
                    // The dialog gets a copy, so a later examineThread run that clears
                    // activity_List does not change a list already on screen.
                    if (activity_List.isEmpty()) {
                        UIUtil.setToast(mTheActivity, BaseApplication.resource.getString(R.string.no_move_messages));
                    } else {
                        showInteract(new ArrayList<String>(activity_List));
                    }
                    break;
                case SHOW_CAPTURE_SUCCESS:
                    UIUtil.setToast(mTheActivity, BaseApplication.resource.getString(R.string.take_photo_success));
                    break;
                case SHARE_IMAGE:
                    // Both outcomes re-enable the share button, which the click handler disabled
                    // before capturing.
                    if ((Boolean) msg.obj) {
                        shareImage(path_image);
                    } else {
                        UIUtil.setToast(mTheActivity, BaseApplication.resource.getString(R.string.can_not_take_photo));
                    }
                    setShareClickable(true);
                    break;
                case ALERT_SD_STATUS:
                    // The receiver checked sdChecker's alert state, but the alert itself is shown
                    // by the separate sdAlert instance.
                    sdAlert.checkAndAlert();
                    break;
                default:
                    // These two codes are not constants.
                    if (msg.what == UPDATE_C7) {
                        hint_tw.setText("");
                    } else if (msg.what == UPDATE_UNCONNECT) {
                        hint_tw.setText(R.string.patch_not_connected);
                    }
                    break;
            }
        }
    };
    private int todaySq = -1;
    /**
     * Registered without a handler, so onReceive runs on the main thread. Each action string here
     * must also be added in makeGattUpdateIntentFilter, or it is never delivered.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (DataStorageService.ACTION_SHOW_WARNING_DIALOG.equals(action)) {
            } else if ("ACTION_GATT_CONNECTED".equals(action)) {
                setBleState(BluetoothProfile.STATE_CONNECTED);
            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                // Only the in-memory count and calories are zeroed. Step0 and GlobalStatus keep
                // their last values until the service reports again.
                setBleState(BluetoothProfile.STATE_DISCONNECTED);
                //Cleaning data when the disconnection
                resetPosture();
                resetStepCountAndCalories();
            } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            } else if ("ACTION_UPDATE_STEP_AND_CALORIES".equals(action)) {
                // A missing extra reads as 0. All four values are stored in GlobalStatus before
                // the current ones are copied into the fragment's fields.
                GlobalStatus.getInstance().setCurrentStep(intent.getIntExtra("currentStep", 0));
                GlobalStatus.getInstance().setCalories(intent.getIntExtra("currentCal", 0));
                GlobalStatus.getInstance().setLastStepCount(intent.getIntExtra("lastStep", 0));
                GlobalStatus.getInstance().setLastCalories(intent.getIntExtra("lastCal", 0));
                mStepCount = GlobalStatus.getInstance().getCurrentStep();
                Log.e(TAG, "ACTION_UPDATE_STEP_AND_CALORIES 7890 " + mStepCount);
                mCalories = GlobalStatus.getInstance().getCalories();

                // Saves today's count to Step0 and redraws the histogram and ring before the text
                // views are refreshed.
                updateTodaySteps();
                txtStepCount.setText(String.valueOf(mStepCount));
                updateStepCountUI();
                updateCaloriesUI();
            } else if ("ACTION_POSTURE_DATA_AVAILABLE".equals(action)) {
                // The array holds posture then gait. A null array returns early and keeps the last
                // posture on screen.
                int[] posture_gait = intent.getIntArrayExtra("POSTURE_DATA");
                if (posture_gait == null) {
                    return;
                }
                updatePostureData(posture_gait[0], posture_gait[1]);
                updatePostureAndGaitUI();
            } else if ("ACTION_TUMBLE_HAPPENED".equals(action)) {
                // With fall alerts off, the tumble broadcast is dropped entirely and the posture
                // does not change.
                if (BaseApplication.userData.isShowFallAlert) {
                    mPostureData = POSTURE_TUMBLE;
                    updateTumbleUI();
                }

            } else if ("ACTION_GAIT_DATA_AVAILABLE".equals(action)) {
                long standStillTime = intent.getLongExtra("STAND_STILL_TIME", 0);
                // Milliseconds to whole minutes, truncated. For example, 185000 ms gives 185 s,
                // then 3 minutes.
                mStandStillTime = standStillTime / 1000 / 60;
                updateStandStillUI();
            } else if ("ACTION_ALERT_SD_STATUS".equals(action)) {
                if (!sdChecker.isAlertShowed()) {
                    UIUtil.setMessage(handler, ALERT_SD_STATUS);
                }

            }else if("ACTION_RESPONSE_BLE_STATE".equals(action)){
                GlobalStatus.getInstance().setBleState(intent.getIntExtra("data",0));
                int bleState =  GlobalStatus.getInstance().getBleState();
                setBleState(bleState);
            }else if ("ACTION_GATT_RSSI".equals(action)) {
                int rssi = intent.getIntExtra("data", 0);
                // An RSSI of 0 counts as no reading, so the last stored value is kept; the message
                // is posted either way with whatever GlobalStatus holds.
                if (rssi != 0) {
                    GlobalStatus.getInstance().setRssi(rssi);

                }
                UIUtil.setMessage(handler, UPDATA_RSSI, GlobalStatus.getInstance().getRssi());
            }
        }
    };

    public StepCounterFragment() {
        // Required empty public constructor
    }

    /**
     * The context goes into a static field, so the last call to newInstance sets it for every
     * instance.
     */
    public static StepCounterFragment newInstance(Context context, String param1, String param2) {
        StepCounterFragment fragment = new StepCounterFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        StepCounterFragment.mContext = context;


        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host activity is captured here. Dialogs, preferences, the receiver and the service start
     * all use mTheActivity, so it must be set before onCreateView runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        mTheActivity = getActivity();     //用于弹框
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,

                             Bundle savedInstanceState) {
        sdChecker = new SDChecker(mTheActivity, 10L, BaseApplication.userData.myName);
        sdAlert = new SDChecker(mTheActivity);
        mBleConnectionNotifiaction = new BleConnectionNotifiaction(mTheActivity);    //connection checking
        // Lets setUserVisibleHint tell whether the views exist, since the pager can call it before
        // onCreateView.
        isPrepared = true;
        View view = inflater.inflate(R.layout.fragment_step_counter, container, false);
        // The root view has to be focusable in touch mode to receive the back key that keyListener
        // handles.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(keyListener);
        mtargetStepsTv = (TextView) view.findViewById(R.id.targetSteps_tv);     //目标步数 初始化
        mCompletedTv = (TextView) view.findViewById(R.id.noShowId);
        TextView tv_step_logo = (TextView) view.findViewById(R.id.step_lgo);
        Drawable step_img = mTheActivity.getResources().getDrawable(R.drawable.step_icon);
        // setCompoundDrawables draws using the drawable's own bounds, so they are fixed at 40 by
        // 40 pixels here.
        step_img.setBounds(0, 0, 40, 40);
        tv_step_logo.setCompoundDrawables(step_img, null, null, null);
        // onDestroyView clears these fields, so a re-created view binds its own widgets instead of
        // keeping the old view's.
        if (mStepCycleView == null) {

            mStepCycleView = (stepCounterCycleView) view.findViewById(R.id.StepCycleBarView);
            mStepCycleView.setBackgroundColor(Color.parseColor("#F4F7FE"));
        }

        mHistoGramView = (HistoGramView) view.findViewById(R.id.HistoGramView);
        String txLabel[] = {"Mon", "Tus", "Wes", "Tus", "Fri", "Sat", "Sun"};//for unused steps in first week
        int steps[] = {3000, 5000, 5500, 8000, 14000, 17000, 8000};//for unused steps in first week
        // Colors passed with every histogram update.
        mColorList = new ArrayList<>();
        mColorList.add(Color.BLACK);
        mColorList.add(Color.BLUE);
        mColorList.add(Color.RED);
        // Order matters here. ReSortStepRecord needs mtargetStepsTv, which is already bound, and
        // it must rotate the records before getStepsRecord reads them, so that index 6 is today.
        // showStepView then needs both lists filled.
        ReSortStepRecord();//get lastest info
        mStepsList = new ArrayList<>();
        mtxLabel = new ArrayList<>();
        // Also sets mStepCount to today's saved count, so the ring shows the stored progress
        // before any broadcast arrives.
        getStepsRecord(mStepsList); //get the stepsSaved
        showStepView();         //show steps function


        if (mFrameLayout == null) {
            mFrameLayout = (LinearLayout) view.findViewById(R.id.step_count_rltv);
            mFrameLayout.setBackgroundColor(Color.parseColor("#FFFFFA"));
        }
        if (mlinearLayout == null) {
            mlinearLayout = (LinearLayout) view.findViewById(R.id.targetStepLnr);
            mlinearLayout.setOnClickListener(listener);
        } //点击修改目标值
        //注册广播
        mTheActivity.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        getViewId(view);
        getOnclick();
        // Must be opened before any tumble message is handled, because the handler reads the flag
        // from this object.
        spTumbleFlag = mTheActivity.getSharedPreferences(TUMBLE_FLAG, Context.MODE_PRIVATE);
        // A one-shot refresh of the step text after 500 ms, taken from GlobalStatus.
        handler.sendEmptyMessageDelayed(UPDATE_STEP, 500);

        Intent intent1 = new Intent(mTheActivity,DataStorageService.class);


        //Set a variety of alarm threshold parameters
        intent1.putExtra("userData", BaseApplication.userData);
        intent1.putExtra("constantData", Constant.getInstance());
        // Starting a running service only delivers these extras again, so every view creation
        // passes the current user data and thresholds.
        mTheActivity.startService(intent1);


        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.e("TAG2", "setUserVisibleHint " + isPrepared + "/ " + isVisibleToUser);
        // Acts only once the views have been created and the page is actually shown.
        if (isPrepared && isVisibleToUser) {
                TestView();
        }
    }

    public void TestView(){
        CycleBarParam param = new CycleBarParam();
        param.mProgress = mStepCount;
        param.mTargetProgress = mTargetSteps;
        param.mTitle = "步";
        param.mBackColor = Color.YELLOW;
        param.mFrontColor = Color.GREEN;
        param.mTextColor = Color.GREEN;
        param.mStrokeWidth = 30;
    }

    //define function to get controls
    private void getViewId(View view){
        hint_tw = (TextView) view.findViewById(R.id.text_tip);
        share_textView = (TextView) view.findViewById(R.id.act_share_textview);
        txtStepCount = (TextView) view.findViewById(R.id.step_count_tv);
        txtCalories = (TextView) view.findViewById(R.id.step_calories_tv);
        txtStandStill = (TextView) view.findViewById(R.id.step_stand_still_tv);
        useriamge_tw = (TextView) view.findViewById(R.id.text_tip);
        usertext_tw = (TextView) view.findViewById(R.id.step_user_tv);
        suggest_tw = (TextView) view.findViewById(R.id.step_suggest_tv);
        evaluate_tw = (TextView) view.findViewById(R.id.step_evaluate_tv);
        knowledge_tw = (TextView) view.findViewById(R.id.step_knowledge_tv);
        getitem_id(view);
    }

    private void getitem_id(View view){
        titlebg_layout = (RelativeLayout) view.findViewById(R.id.act_titlebg_layout);
        ble_rssi_image = (ImageView) view.findViewById(R.id.item_rssi_image);
        pose_image = (ImageView) view.findViewById(R.id.step_pose_image);
        sport_textView = (RelativeLayout) view.findViewById(R.id.act_act_textviews);
        ble_rssi_tw = (TextView) view.findViewById(R.id.text_tip);
        blerssi_tw = (TextView) view.findViewById(R.id.text_tip);
        blevoltage_tw = (TextView) view.findViewById(R.id.text_tip);
        voltage_tw = (TextView) view.findViewById(R.id.text_tip);
        // Asks the handler to show the RSSI that GlobalStatus currently holds.
        UIUtil.setMessage(handler, UPDATA_RSSI, GlobalStatus.getInstance().getRssi());
    }

    /**
     * Must run after getViewId, because both fields are null until then.
     */
    private void getOnclick(){
        sport_textView.setOnClickListener(listener);
        share_textView.setOnClickListener(listener);
    }

    private void mapping(){
        // Called from tempRoleData on every resume, so a changed name shows after returning to the
        // page.
        usertext_tw.setText(BaseApplication.userData.name);


    }

    /**
     * The dialog can't be cancelled by touch or back. It is kept in praiseDialog so cancelAllTimer
     * can close it.
     */
    private void showInteract(ArrayList<String> array) {
        praiseDialog = new PraiseDialog(mTheActivity, array);
        praiseDialog.show();
        praiseDialog.setCancelable(false);
    }

    /**
     * Called from timer and poll threads. It wraps the strings in a Knowledge object and posts
     * KNOWLEDGE so they reach the views on the main thread.
     */
    private void updateKnowledge(String result, String s, String kn) {

        Knowledge know = new Knowledge(result, s, kn);
        UIUtil.setMessage(handler, KNOWLEDGE, know);

    }

    /**
     * Builds the summary line into the result field. Guardians get the server's step count and
     * calorie text. Others get a prompt chosen by bands: up to 3000 steps, 3001 to 5000, 5001 to
     * 10000, and above 10000. The top band prints "＞10000" instead of the exact count. Together
     * the four bands cover every int, so result is always set.
     */
    private String getResult() {
        if ("guardian".equals(BaseApplication.userData.userRole)) {//Detect whether the guardians or users
            result = BaseApplication.resource.getString(R.string.add_up) + mStepCount
                    + BaseApplication.resource.getString(R.string.step) + "," +
                    BaseApplication.resource.getString(R.string.expend) + mCalorie_string
                    + BaseApplication.resource.getString(R.string.kilocalorie) + "," +
                    BaseApplication.resource.getString(R.string.good_for_health);
        } else {
            DecimalFormat df = new DecimalFormat("#.#");

            // For example, 4200 steps with mCalories 160500 falls in the second band and reads
            // 160.5 kilocalories with the keep-moving prompt.
            float fCal = mCalories / (float) 1000.0;
            if (mStepCount < 3001) {
                result = BaseApplication.resource.getString(R.string.add_up) + mStepCount
                        + BaseApplication.resource.getString(R.string.step) + "," +
                        BaseApplication.resource.getString(R.string.expend) + df.format(fCal)
                        + BaseApplication.resource.getString(R.string.kilocalorie) + "," +
                        BaseApplication.resource.getString(R.string.prompt_move_more) + "!";
            } else if (mStepCount > 3000 && mStepCount < 5001) {
                result = BaseApplication.resource.getString(R.string.add_up) + mStepCount
                        + BaseApplication.resource.getString(R.string.step) + "," +
                        BaseApplication.resource.getString(R.string.expend) + df.format(fCal)
                        + BaseApplication.resource.getString(R.string.kilocalorie) + "," +
                        BaseApplication.resource.getString(R.string.prompt_keep_moving) + "!";
            } else if (mStepCount > 5000 && mStepCount < 10001) {
                result = BaseApplication.resource.getString(R.string.add_up) + mStepCount
                        + BaseApplication.resource.getString(R.string.step) + "," +
                        BaseApplication.resource.getString(R.string.expend) + df.format(fCal)
                        + BaseApplication.resource.getString(R.string.kilocalorie) + "," +
                        BaseApplication.resource.getString(R.string.excellent) + "!";
            } else if (mStepCount > 10000) {
                result = BaseApplication.resource.getString(R.string.add_up) + " ＞10000" + BaseApplication.resource.getString(R.string.step) + "," +
                        BaseApplication.resource.getString(R.string.expend) + df.format(fCal)
                        + BaseApplication.resource.getString(R.string.kilocalorie) + "," +
                        BaseApplication.resource.getString(R.string.prompt_rest) + "!";
            }

        }

        return result;
    }

    /**
     * Guardians get the server's compareTips text, which is null until the first successful poll.
     * Others get a message chosen by fixed thresholds, 3000 and 8000, that ignore mTargetSteps.
     * Zero and 1 to 3000 give the same prompt; 9000 steps, for example, gives the goal-reached
     * text.
     */
    private String getcompare() {
        if ("guardian".equals(BaseApplication.userData.userRole)) {//Judging the guardian or the user
            compare = mNetwork_compare;
        } else {
            if (mStepCount == 0) {
                compare = BaseApplication.resource.getString(R.string.prompt_keep_moving) + "!";
            } else if (mStepCount < 3001) {
                compare = BaseApplication.resource.getString(R.string.prompt_keep_moving) + "!";
            } else if (mStepCount > 3000 && mStepCount < 8001) {
                compare = BaseApplication.resource.getString(R.string.close_to_goal) + "," +
                        BaseApplication.resource.getString(R.string.excellent) + "!";
            } else {
                compare = BaseApplication.resource.getString(R.string.archive_goal) + "," +
                        BaseApplication.resource.getString(R.string.prompt_rest) + "!" +
                        "(" + BaseApplication.resource.getString(R.string.normal_step) + ")";
            }
        }

        return compare;
    }

    private String getKnowledge() {
        return knowledge;
    }

    /**
     * The first run comes after 500 ms, then one every 10 s, on the Timer's own thread. That is
     * why the task only builds strings and posts KNOWLEDGE.
     */
    private void setTimerTask() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                getResult();
                getcompare();
                getKnowledge();
                updateKnowledge(result, compare, knowledge);
            }
        }, 500, 10000);
    }

    /**
     * Starts a fresh updataDataThread on each tick, with the first after 500 ms and then one every
     * 60 s. udt keeps only the newest thread, so cancelAllTimer interrupts only that one.
     */
    private void setNetworkTime() {
        timer1m = new Timer();
        timer1m.schedule(new TimerTask() {
            @Override
            public void run() {
                udt = new updataDataThread();
                udt.start();
            }
        }, 500, 60 * 1000);
    }

    /**
     * Callers check timer1m for null first; it stays null for roles that never call
     * setNetworkTime.
     */
    private void cancelNetworkTimer() {
        timer1m.cancel();
    }

    /**
     * timer is non-null from construction until cancelAllTimer clears it in onDestroy, so onPause
     * can call this without a check.
     */
    private void cancelTimer() {
        timer.cancel();
    }

    /**
     * Releases every timer, thread, bitmap, animation and dialog the fragment holds. Each field is
     * set to null afterwards, so a second call does nothing.
     */
    private void cancelAllTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timer1m != null) {
            timer1m.cancel();
            timer1m = null;
        }
        if (timer_1s != null) {
            timer_1s.cancel();
            timer_1s = null;
        }
        if (udt != null) {
            udt.interrupt();
            udt = null;
        }
        if (et != null) {
            et.interrupt();
            et = null;
        }
        if (st != null) {
            st.interrupt();
            st = null;
        }
        if (mScreenBitmap != null) {
            mScreenBitmap.recycle();
            mScreenBitmap = null;
        }
        if (animationDrawable != null) {
            animationDrawable.stop();
            animationDrawable = null;
        }
        if (pose_image != null) {
            pose_image.clearAnimation();
            pose_image = null;
        }
        if (praiseDialog != null) {
            praiseDialog.cancel();
            praiseDialog = null;
        }
        if (uploaDialog != null) {
            uploaDialog.cancel();
            uploaDialog = null;
        }
    }

    /**
     * These helpers let the receiver and background threads ask for a UI refresh by posting a
     * code, never touching views directly.
     */
    private void updateStepCountUI() {
        UIUtil.setMessage(handler, UPDATE_STEP);
    }

    private void updateCaloriesUI() {
        UIUtil.setMessage(handler, UPDATE_CALORIES);
    }

    private void updatePostureAndGaitUI() {
        UIUtil.setMessage(handler, UPDATE_POSTURE_AND_GAIT);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        // tempRoleData runs first so mRole_user is current. The role then picks the timer:
        // guardians poll the server, everyone else rebuilds tips locally.
        super.onResume();
        tempRoleData();
        if ("guardian".equals(BaseApplication.userData.userRole)) {
            setNetworkTime();
        } else {
            setTimerTask();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timers are recreated in onResume, so cancelling them here stops all background
        // refreshes while the page is hidden.
        cancelTimer();
        if (timer1m != null) {
            cancelNetworkTimer();
        }
        if (timer_1s != null) {
            timer_1s.cancel();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Must match the single registration in onCreateView; unregistering a receiver that isn't
        // registered throws IllegalArgumentException.
        mTheActivity.unregisterReceiver(mGattUpdateReceiver);
        // A new view gets its own ring and layouts.
        mStepCycleView = null;
        mFrameLayout = null;
        mlinearLayout = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelAllTimer();
        // Drops pending handler messages so no queued case runs against the torn-down fragment.
        handler.removeCallbacksAndMessages(null);
    }

    private void showPrompt() {
    }

    private void updateStepCount() {
    }


    /**
     * Plain action strings shared with the sender. A new action has to be added both here and in
     * mGattUpdateReceiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_RSSI");
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_UPDATE_STEP_AND_CALORIES");
        intentFilter.addAction("ACTION_POSTURE_DATA_AVAILABLE");
        intentFilter.addAction("ACTION_TUMBLE_HAPPENED");
        intentFilter.addAction("ACTION_GAIT_DATA_AVAILABLE");
        intentFilter.addAction("ACTION_ALERT_SD_STATUS");
        intentFilter.addAction("ACTION_RESPONSE_BLE_STATE");
        intentFilter.addAction(DataStorageService.ACTION_SHOW_WARNING_DIALOG);
        return intentFilter;
    }

    private void updateTumbleUI() {
        UIUtil.setMessage(handler, UPDATE_POSTURE_TUMBLE);
    }

    /**
     * Stand, sit and lay use still images. Walk, run and tumble use drawables that the code casts
     * to AnimationDrawable and starts, so those resources must be animation lists. A tumble is
     * drawn only while fall alerts are on.
     */
    private void updatePostureUI() {
        if (mPostureData == POSTURE_STAND) {
            pose_image.setBackgroundResource(R.drawable.stand_28);
        } else if (mPostureData == POSTURE_SIT) {
            pose_image.setBackgroundResource(R.drawable.sit_28);
        } else if (mPostureData == POSTURE_LAY) {
            pose_image.setBackgroundResource(R.drawable.main_lay);
        } else if (mPostureData == POSTURE_WALK) {
            pose_image.setBackgroundResource(R.drawable.anim_walk);
            animationDrawable = (AnimationDrawable) pose_image.getBackground();
            animationDrawable.start();
        } else if (mPostureData == POSTURE_RUN) {
            pose_image.setBackgroundResource(R.drawable.anim_run);
            animationDrawable = (AnimationDrawable) pose_image.getBackground();
            animationDrawable.start();
        } else if (mPostureData == POSTURE_TUMBLE) {
            if (BaseApplication.userData.isShowFallAlert) {
                pose_image.setBackgroundResource(R.drawable.anim_tumble);
                animationDrawable = (AnimationDrawable) pose_image.getBackground();
                animationDrawable.start();
            }
        }
    }

    private void updateStandStillUI() {
        UIUtil.setMessage(handler, UPDATE_STAND_STILL);

    }

    /**
     * Maps the device's posture and gait pair to a posture code, with gait taking priority. For
     * example, (21, 1) gives SIT, (25, 1) gives LAY, (21, 3) gives WALK, and a zero in either
     * value gives STAND.
     */
    private void updatePostureData(int posture, int gait){
        if(posture == 0 || gait == 0){
            mPostureData = POSTURE_STAND;
            return;
        }
        if(gait == 1){
            if(posture == 20){
                mPostureData = POSTURE_STAND;
            }
            else if(posture == 21){
                mPostureData = POSTURE_SIT;
            }else if(posture >= 23 && posture <= 27){
                mPostureData = POSTURE_LAY;
            }else {
                mPostureData = POSTURE_STAND;
            }
        }
        else if(gait == 2 || gait == 3) {
            mPostureData = POSTURE_WALK;
        }
        else if(gait == 4 || gait == 5){
            mPostureData = POSTURE_RUN;
        }
        else {
            mPostureData = POSTURE_STAND;
        }
    }

    /**
     * The same table as updatePostureData, but driven by a single code that can be either a gait
     * value (2 to 5) or a posture value (20 to 27).
     */
    private void updatePostureDataservice(int pose) {
        if (pose == 0) {//Station 0
            mPostureData = POSTURE_STAND;
        } else if (pose == 2 || pose == 3) {//walking 2 3
            mPostureData = POSTURE_WALK;
        } else if (pose == 4 || pose == 5) {//Running 4 5
            mPostureData = POSTURE_RUN;
        } else if (pose == 20) {//The vertical position 20
            mPostureData = POSTURE_STAND;
        } else if (pose == 21) {//21 sitting position
            mPostureData = POSTURE_SIT;
        } else if (pose >= 23 && pose <= 27) {
            mPostureData = POSTURE_LAY;
        } else {
            mPostureData = POSTURE_STAND;
        }
    }

    /**
     * Confirming clears the stored flag, sets the posture to STAND and posts a tumble update to
     * redraw. Since the posture is no longer a tumble, the handler does not reopen the dialog.
     * Declining leaves the flag on, so later tumbles raise no alert until it is cleared.
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mTheActivity);
        builder.setTitle(BaseApplication.resource.getString(R.string.ensure));
        builder.setMessage(BaseApplication.resource.getString(R.string.clear_tumble))
                .setCancelable(false)
                .setPositiveButton(BaseApplication.resource.getString(R.string.clear_flag),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                clearTumbleFlag();
                                mPostureData = POSTURE_STAND;
                                updateTumbleUI();//Free flag bit
                            }
                        })
                .setNegativeButton(BaseApplication.resource.getString(R.string.not) +
                        BaseApplication.resource.getString(R.string.clear_flag), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        final int id) {
                        dialog.cancel();
                    }
                }).show();
    }

    private void clearTumbleFlag() {
        SharedPreferences.Editor editor = spTumbleFlag.edit();
        editor.putInt(TUMBLE_FLAG, TUMBLE_FLAG_OFF);
        editor.putLong(TUMBLE_TIME, 0);
        // commit writes synchronously, so the cleared flag is on disk before the redraw message is
        // handled.
        editor.commit();
    }

    private void setTumbleFlag() {
        SharedPreferences.Editor editor = spTumbleFlag.edit();
        editor.putInt(TUMBLE_FLAG, TUMBLE_FLAG_ON);
        // The fall time is stored in epoch milliseconds next to the flag.
        editor.putLong(TUMBLE_TIME, new Date().getTime());//Save time
        editor.commit();
    }
    /**
     * Only the Steps key of Step0 changes; Today and Date stay as ReSortStepRecord set them. Index
     * 6 of mStepsList is today because getStepsRecord fills it from Step6 down to Step0.
     */
    private void updateTodaySteps(){
        SharedPreferences sp = mTheActivity.getSharedPreferences("Step0", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("Steps", mStepCount);
        editor.apply();
        mStepsList.set(6, mStepCount);
        showStepView();
    }

    /**
     * Overwrites the Step2 to Step5 records with fixed values; record i gets weekday i and i *
     * 1000 steps, so Step3 holds 3000.
     */
    void embedStepDatas(){
        for(int i = 2; i < 6; ++i){
            SharedPreferences sp = mTheActivity.getSharedPreferences("Step" + i, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("Today", i);
            editor.putInt("Steps", 1000*i);
            editor.putString("Date", "10.2" + i);
            editor.apply();
        }
    }

    /**
     * Copies the list into an int array for HistoGramView, then refreshes the percentage text,
     * histogram and ring from the current count and target.
     */
    private void showStepView(){
        int[] stepss = new int[mStepsList.size()];
        for(int i = 0; i < mStepsList.size(); ++i){
            stepss[i] = mStepsList.get(i);
        }
        mCompletedTv.setText(Float.toString(100*mStepCount/mTargetSteps) + "%");
        mHistoGramView.setParams(mtxLabel.toArray(new String[mtxLabel.size()]), mtyLabel, stepss, mColorList);
        mHistoGramView.invalidate();
        mStepCycleView.SetProcessValue(Color.YELLOW, Color.GREEN,Color.GREEN, mStepCount,mTargetSteps,20,mCalories);
        mStepCycleView.invalidate();
    }

    //SharedPreferences started with Steps.
    //make sure the first record is today's date
    private void ReSortStepRecord(){
        // DAY_OF_WEEK runs 1 to 7, so the -1 default in the check below never matches a real
        // weekday.
        Calendar calendar = Calendar.getInstance();
        int today =  calendar.get(Calendar.DAY_OF_WEEK);

        mTargetSteps = mTheActivity.getSharedPreferences("StepTarget", Context.MODE_PRIVATE).getInt("target", 10000);
        mtargetStepsTv.setText(Integer.toString(mTargetSteps));//display targetSteps 上次存储的
        // Calendar.MONTH counts from zero, hence the + 1.
        String date = calendar.get(Calendar.MONTH) + 1 + "." + calendar.get(Calendar.DAY_OF_MONTH);
        // The weekday alone matches the same day of an earlier week, so the date must match too.
        SharedPreferences step0 = mTheActivity.getSharedPreferences("Step0", Context.MODE_PRIVATE);
        if(today == step0.getInt("Today", -1) && date.equals(step0.getString("Date", null))) {//Determine whether calendar.get obtained synchronizes the value with today's day of the week.
            return;
        }
        // Moves each stored day up by one slot. With all seven filled, Step5 goes to Step6, Step4
        // to Step5 and so on, ending with Step0 into Step1, and the old Step6 is overwritten. This
        // runs only when the view is created on a new date, so slots count days the page was
        // opened, not calendar days.
        SharedPreferences toSave = mTheActivity.getSharedPreferences("Step6", Context.MODE_PRIVATE);
        SharedPreferences sp;
        for(int currentId = 5; currentId >= 0; --currentId){
            sp = mTheActivity.getSharedPreferences("Step"+currentId, Context.MODE_PRIVATE);
            //An empty record becomes the next target
            if(-1 == sp.getInt("Today", -1)) {
                toSave = sp;
            } else {
                SharedPreferences.Editor editor = toSave.edit();
                editor.putInt("Today", sp.getInt("Today", -1));
                editor.putInt("Steps", sp.getInt("Steps", 0));
                editor.putString("Date", sp.getString("Date", "null"));
                // apply updates the in-memory preferences at once, so the log line and the later
                // getStepsRecord see the moved values even before they reach disk.
                editor.apply();
                Log.e(TAG, "ReSortStepRecord: " + toSave.getString("Date", "null")+" - "+ toSave.getInt("Steps", 0));
                toSave = sp;
            }
        }
        // After the shift, Step0 becomes today's empty record, ready for updateTodaySteps.
        SharedPreferences sp2 = mTheActivity.getSharedPreferences("Step0", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp2.edit();
        editor.putString("Date", date);
        editor.putInt("Today", today);
        editor.putInt("Steps", 0);
        editor.apply();
    }

    /**
     * Index 0 holds the oldest record (Step6) and index 6 today's (Step0). A slot never written
     * gives 0 steps and the label "null".
     */
    private void getStepsRecord(List<Integer> list){
        mtxLabel.clear();
        list.clear();
        for(int i = 6; i >= 0; --i){
            SharedPreferences sp = mTheActivity.getSharedPreferences("Step"+i, Context.MODE_PRIVATE);
            list.add(sp.getInt("Steps", 0));
            String str = sp.getString("Date", "null");
            mtxLabel.add(str);
        }
        // Restores today's saved count, so the display survives a restart of the app.
        mStepCount = list.get(6);
    }

    private void shareImage(String path) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_SUBJECT, "Share");
        // Shares the saved file by file Uri; FLAG_ACTIVITY_NEW_TASK lets the chooser start as its
        // own task.
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(share, "Share"));
    }

    /**
     * True only when the stored upload-network setting is 1. SetLoginStatusThread uses it to skip
     * sending on networks other than Wi-Fi.
     */
    public boolean isUploadWifiOnly() {
        boolean prompt = false;
        SettingInfo si = new SettingInfo(mTheActivity,BaseApplication.userData.myName);
        if (si.getUploadNetwork() == 1) {
            prompt = true;
        }
        return prompt;
    }

    /**
     * Null or empty text gives 0. Any other non-numeric text throws NumberFormatException, which
     * is not a JSONException.
     */
    private int StringToInt(String result) {
        if (result == null || result.equals("")) {
            return 0;
        }
        return Integer.valueOf(result);
    }

    private long StringTOLong(String result) {
        if (result == null || result.equals("")) {
            return 0;
        }
        return Long.parseLong(result);
    }

    /**
     * Stores the state and posts two codes, so a listener for either one sees the change.
     */
    private void setBleState(int bleState) {
        mBleState = bleState;
        UIUtil.setMessage(handler, UPDATA_BLE_STATE);
        UIUtil.setMessage(handler, UPDATA_BLE_STATES);
    }

    private void setShareClickable(boolean c) {
        share_textView.setClickable(c);
    }

    private void resetPosture() {
        mPostureData = POSTURE_STAND;
        updatePostureAndGaitUI();
    }

    private void resetStepCountAndCalories() {
        // Only the fields and their text are reset; neither GlobalStatus nor the saved Step0 count
        // changes.
        mStepCount = 0;
        updateStepCountUI();
        mCalories = 0;
        updateCaloriesUI();
    }

    private void showUploadDialog() {
        // The callback nulls uploaDialog on cancel, so cancelAllTimer and dialogCancel find
        // nothing to close afterwards.
        uploaDialog = new SaveDialog(mTheActivity, saveCallBack);

        uploaDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        uploaDialog.setMessage(BaseApplication.resource.getString(R.string.loading));
        uploaDialog.setIndeterminate(false);
        uploaDialog.setCancelable(false);
        uploaDialog.show();
    }

    private SaveDialog.SaveCallBack saveCallBack = new SaveDialog.SaveCallBack() {
        @Override
        public void Cancel() {
            if (uploaDialog != null) {
                uploaDialog.cancel();
                uploaDialog = null;
            }
        }
    };

    private void dialogCancel() {
        // Guarded by the null check, so it is harmless when the dialog was already closed through
        // the callback.
        if (uploaDialog != null) {

            uploaDialog.cancel();
            uploaDialog.dismiss();
            uploaDialog = null;
        }

    }

    private void checkshowimage() {
        if ("guardian".equals(BaseApplication.userData.userRole)) {
        } else {
        }
    }

    private void set_voltage_timer() {
        // Only the user and dualRole roles get the once-a-second voltage refresh. Each tick copies
        // the voltage from GlobalStatus and posts UPDATA_VOLTAGE.
        if (mRole_user.equals("user") || mRole_user.equals("dualRole")) {
            timer_1s = new Timer();
            timer_1s.schedule(new TimerTask() {
                @Override
                public void run() {
                    voltage = GlobalStatus.getInstance().getVoltage();
                    UIUtil.setMessage(handler, UPDATA_VOLTAGE);
                }
            }, 0, 1000);

        }

    }

    /**
     * The role is read again on every resume, since the logged-in user can change while the
     * fragment stays alive.
     */
    private void tempRoleData() {
        mRole_user = BaseApplication.userData.userRole;
        set_voltage_timer();
        checkshowimage();
        mapping();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void onButtonPressed(Uri uri) {
    }

    private Runnable closeLoadDialog = new Runnable() {
        @Override
        public void run() {
            dialogCancel();
        }
    };
    /**
     * Filled by examineThread and read by the handler on UPDATE_EXAMINE_ALA; the handler shows a
     * copy of it.
     */
    private ArrayList<String> activity_List = new ArrayList<String>();

    /**
     * Fetches the messages sent to this user and keeps those of type "4" as lines of the form
     * name, then "at", then time, then prompt. With no network it posts SEND_ALARM_WRAING and
     * then, since result stays null, UPDATE_NULL as well. On a JSON error the list may be partly
     * filled, and UPDATE_EXAMINE_ALA is still posted.
     */
    class examineThread extends Thread {

        @Override
        public void run() {
            super.run();

            if (BaseApplication.userData.loginMode != BaseApplication.LOGIN_MODE_ONLINE) {
                return;
            }
            String request = "[" + "{" + "userName:" + "\""
                    + BaseApplication.userData.userName + "\"" + ",type:" + "\"" + 4 + "\"" + "}]";
            String result = null;
            int network_type = BaseApplication.getNetworkType();
            // Wi-Fi and every type other than none both send the request; only the none type skips
            // it.
            if (network_type == BaseApplication.NW_TYPE_WIFI || network_type == BaseApplication.NW_TYPE_NONE) {
                if (network_type == BaseApplication.NW_TYPE_WIFI) {//网络正常的
                    result = Client.getNewMessage(request);
                } else if (network_type == BaseApplication.NW_TYPE_NONE) {//没网络
                    UIUtil.setMessage(handler, SEND_ALARM_WRAING);
                }
            } else {
                result = Client.getNewMessage(request);
            }

            if (result == null) {
                UIUtil.setMessage(handler, UPDATE_NULL);
                return;
            }
            try {
                activity_List.clear();
                JSONArray jsonarray = new JSONArray(result);
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonobject = jsonarray.getJSONObject(i);
                    String follower_name = jsonobject.getString("name");
                    String date = jsonobject.getString("mCreateDate");
                    String type = jsonobject.getString("type");
                    if (type.equals("4")) {
                        String string = BaseApplication.resource.getString(R.string.prompt_me_move);
                        String str = follower_name + BaseApplication.resource.getString(R.string.at) + date + string;
                        activity_List.add(str);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }     //解析检查 列表
            UIUtil.setMessage(handler, UPDATE_EXAMINE_ALA);
        }
    }

    /**
     * Sends a type "4" message from my_name to the watched nameString. No network or a null reply
     * ends silently; any reply text is shown as a toast.
     */
    class sendThread extends Thread {

        @Override
        public void run() {
            super.run();
            if (BaseApplication.userData.loginMode != BaseApplication.LOGIN_MODE_ONLINE) {
                return;
            }
            int network_type;
            String result = null;
            String request = "[" + "{" + "username:" + "\"" + my_name + "\""
                    + ",acceptObj:" + "\"" + nameString + "\""
                    + "," + "type:" + "\"" + 4 + "\"" + "}]";
            network_type = BaseApplication.getNetworkType();
            if (network_type == BaseApplication.NW_TYPE_WIFI || network_type == BaseApplication.NW_TYPE_NONE) {
                if (network_type == BaseApplication.NW_TYPE_WIFI) {//网络正常的
                    result = Client.sendRequest(request);
                } else if (network_type == BaseApplication.NW_TYPE_NONE) {//没网络
                }
            } else {
                result = Client.sendRequest(request);
            }
            if (result == null) {
                return;
            } else {
                UIUtil.setMessage(handler, SEND_PRAISE_ALA, result);
            }
        }
    }

    /**
     * Reports a login status to the server. On Wi-Fi it always sends; on other networks it
     * respects the Wi-Fi-only upload setting; with no network it does nothing. Every exception is
     * swallowed, so the exit path never fails here.
     */
    class SetLoginStatusThread extends Thread {
        String status;

        public SetLoginStatusThread(String status) {
            this.status = status;
        }

        @Override
        public void run() {
            super.run();
            try {
                if (BaseApplication.userData.loginMode != BaseApplication.LOGIN_MODE_ONLINE) {
                    return;
                }

                String request = "[{username:\"" + BaseApplication.userData.myName + "\",status:\"" + status + "\"}]";
                int networkType = BaseApplication.getNetworkType();
                if (networkType == BaseApplication.NW_TYPE_WIFI || networkType == BaseApplication.NW_TYPE_NONE) {
                    if (networkType == BaseApplication.NW_TYPE_WIFI) {
                        BaseApplication.getSocketRequester().send("setLoginStatus",
                                request, BaseApplication.getNetworkType());
                    } else if (networkType == BaseApplication.NW_TYPE_NONE) {

                    }
                } else {
                    if (isUploadWifiOnly()) {
                        return;
                    }

                    BaseApplication.getSocketRequester().send("setLoginStatus",
                            request, BaseApplication.getNetworkType());
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * One guardian poll. Offline login shows the offline hint; an empty or null reply posts
     * UPDATE_DATE_WRANNING; "0" means no data. Otherwise the first JSON object fills the shared
     * fields on this worker thread, and UPDATA_NETWORK_DATA is posted even after a parse error,
     * showing whatever the fields already held.
     */
    class updataDataThread extends Thread {
        /**
         * Stamped when the thread object is built, which setNetworkTime does just before start.
         */
        private Date first_data = new Date();
        @Override
        public void run() {
            super.run();
            if (BaseApplication.userData.loginMode != BaseApplication.LOGIN_MODE_ONLINE) {
                UIUtil.setMessage(handler, LOGIN_MODE_IS_OFFLINE);
                return;
            }
            String userName = BaseApplication.userData.userName;
            int network_type;
            String result = null;
            network_type = BaseApplication.getNetworkType();
            if (network_type == BaseApplication.NW_TYPE_WIFI || network_type == BaseApplication.NW_TYPE_NONE) {
                if (network_type == BaseApplication.NW_TYPE_WIFI) {//网络正常的
                    result = Client.getStepTips("[{username:\"" + userName + "\"}]");
                } else if (network_type == BaseApplication.NW_TYPE_NONE) {//没网络
                }
            } else {
                result = Client.getStepTips("[{username:\"" + userName + "\"}]");
            }

            if ((result == null) || ("".equals(result))) {
                UIUtil.setMessage(handler, UPDATE_DATE_WRANNING);
                return;
            }
            if ("0".equals(result)) {
                UIUtil.setMessage(handler, UPDATE_NOT_MESSAGE);
                return;
            }
            try {
                // If the reply came back within 2000 ms of that stamp, the thread waits 1000 ms
                // before parsing.
                if((new Date().getTime() - first_data.getTime()) < 2000){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                JSONArray jsonarray = new JSONArray(result);

                JSONObject jsonobject = jsonarray.getJSONObject(0);

                // The numeric pose is used as is unless poseName matches one of the five names
                // below, which override it. org.json's getString throws on a missing key, which
                // skips the rest of the fields.
                mPostureData = StringToInt(jsonobject.getString("pose"));
                String posename = jsonobject.getString("poseName");

                if ("stand".equals(posename))
                    mPostureData = POSTURE_STAND;
                else if ("lay".equals(posename))
                    mPostureData = POSTURE_LAY;
                else if ("walk".equals(posename))
                    mPostureData = POSTURE_WALK;
                else if ("run".equals(posename))
                    mPostureData = POSTURE_RUN;
                else if ("tumble".equals(posename))
                    mPostureData = POSTURE_TUMBLE;
                mCalorie_string = jsonobject.getString("calories");
                mStepCount = StringToInt(jsonobject.getString("stepCount"));
                mStandStillTime = StringTOLong(jsonobject.getString("restTimes"));
                mNetwork_compare = jsonobject.getString("compareTips");
                mStatus = jsonobject.getString("status");

                //当STATUS值为空，没有获取到C7状态会去执行广播   所以要排除为空的情况
                if (mStatus != null) {
                    if (mStatus.equals("1")) {//网络上为1是未连接状态，此时本地可能为连接状态
                        UIUtil.setMessage(handler, UPDATE_UNCONNECT);
                    } else if (mStatus.equals("2")) {//此时C7为连接状态
                        UIUtil.setMessage(handler, UPDATE_C7);
                    } else if (mStatus.equals("-1")) {
                        UIUtil.setMessage(handler, UPDATE_OFF_LINE);
                    }
                }
                getResult();
                getcompare();
                getKnowledge();
                // The local variable result shadows the field, so the field that getResult filled
                // has to be named through the outer instance.
                updateKnowledge(StepCounterFragment.this.result, compare, knowledge);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            UIUtil.setMessage(handler, UPDATA_NETWORK_DATA);
        }
    }

    private class ScreenShotThread extends Thread {

        @Override
        public void run() {
            if (mScreenBitmap == null) {
                return;
            }
            // The Boolean result goes back to the handler, which shares the file or shows the
            // failure toast, and re-enables the button in both cases.
            boolean result = ScreenShotUtils.savePic(mScreenBitmap, path_image);
            UIUtil.setMessage(handler, SHARE_IMAGE, result);
        }
    }
    /**
     * Starts at creation time, so a back press within 2 s of the fragment being built already
     * takes the exit path.
     */
    private long exitTime = System.currentTimeMillis();
    private View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // The first back press shows a toast and restarts the 2000 ms window. A second press
            // inside it sends the exit status, broadcasts STOP_SERVICE, opens LoginActivity and
            // passes the back press on. The key is consumed either way.
            if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK){
                if(System.currentTimeMillis() - exitTime > 2000) {
                    UIUtil.setToast(mTheActivity, BaseApplication.resource.getString(R.string.exit_app));
                    exitTime = System.currentTimeMillis();
                } else {
                    slst = new SetLoginStatusThread(MainFragmentActivity.LOGIN_STATUS_EXIT);
                    slst.start();
                    mTheActivity.sendBroadcast(new Intent("STOP_SERVICE"));

                    mTheActivity.startActivity(new Intent(mTheActivity, LoginActivity.class));
                    mTheActivity.onBackPressed();
                }
                return true;
            }
            return false;
        }
    };
}
