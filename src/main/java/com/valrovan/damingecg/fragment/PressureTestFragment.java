/*
 * Shows a mental-stress reading derived from heart rate and pNN50, and a seven-day chart of
 * average scores. Users with the "guardian" role poll the server every minute through worker
 * threads; other roles read GlobalStatus every 5 s and listen to service broadcasts. Timers and
 * worker threads never touch views themselves: they post message codes to the single handler,
 * which updates the UI. Daily history lives in seven SharedPreferences files, Mental0 for today
 * through Mental6 for the oldest day, rotated when the day changes and flushed every tenth sample.
 * onResume starts the periodic work, onPause cancels it, and onDestroy tears down everything,
 * including threads, dialogs and the bitmap.
 */
package com.valrovan.damingecg.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.LoginActivity;
import com.valrovan.damingecg.activity.MainFragmentActivity;
import com.valrovan.damingecg.activity.MentalStressActivity;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.ble.BleConnectionNotifiaction;
import com.valrovan.damingecg.data.Knowledge;
import com.valrovan.damingecg.data.StressLevelItem;
import com.valrovan.damingecg.dialog.AdjustDialog;
import com.valrovan.damingecg.dialog.SaveDialog;
import com.valrovan.damingecg.global.Client;
import com.valrovan.damingecg.global.SettingInfo;
import com.valrovan.damingecg.service.DataStorageService;
import com.valrovan.damingecg.service.GlobalStatus;
import com.valrovan.damingecg.utils.DateUtil;
import com.valrovan.damingecg.utils.Program;
import com.valrovan.damingecg.utils.SDChecker;
import com.valrovan.damingecg.utils.ScreenShotUtils;
import com.valrovan.damingecg.utils.UIUtil;
import com.valrovan.damingecg.view.ANSView;
import com.valrovan.damingecg.view.ShowPressureTrendView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PressureTestFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Message codes for the handler: each timer, worker thread or click posts one of these, and
     * the handler's switch decides the UI reaction. Codes with no case fall through to default.
     */
    private final int KNOWLEDGE = 0;
    private final int HANDLER_REFRESH_ANS = 1001;
    private final int UPDATE_NOT_MESSAGE = 113;
    private final int UPDATE_OFF_LINE = 1113;
    private final int UPDATE_ON_LINE_NO_DATA = 1115;
    private final int HANDLER_GET_LAYOUT_WIDTH = 1116;
    private final int HANDLER_GET_PNN5O_HEART_RATE = 1117;
    private final int HANDLER_GET_PNN50_INVALID = 1118;
    private final int UPDATE_DATE_WRANNING = 114;
    private final int UPDATA_NETWORK_DATA = 3;
    private final int ALERT_SD_STATUS = 30;
    private final int UPDATA_VOLTAGE = 20;
    private final int UPDATA_RSSI = 21;
    private final int UPDATA_BLE_STATE = 40;
    private final int UPDATA_BLE_STATES = 301;
    private final int SHARE_IMAGE = 50;
    private final int SHOW_CAPTURE_SUCCESS = 51;
    private final int NOTIFY_INVALID_ECG = 60;
    private final int SHOW_DIALOG = 61;
    private final int UPDATE_UNCONNECT = 4855;
    private final int UPDATE_C7 = 4856;
    private final int LOGIN_MODE_IS_OFFLINE = 895;
    private final int PROMPT_ONLY_WIFI = 4469;
    private Activity mTheActivity;
    private String mParam1;
    private String mParam2;
    private String knowledge;
    private String result;
    private String compare;
    /**
     * Timers are replaced rather than reused, because a cancelled java.util.Timer throws
     * IllegalStateException when scheduled again. Each start method therefore builds a fresh one.
     */
    private Timer timer = new Timer();
    private Timer timer1m = new Timer();
    /**
     * Set by updateMentalStressData to 3, 1 or 2 for the three label groups, or -1 when the shown
     * text matches none. getResult and getcompare branch on it.
     */
    private int mMentalevel = -1;
    /**
     * Filled by updataDataThread with five values per graph entry, stressa through stresse in
     * order. It is cleared before each fill.
     */
    private ArrayList<String> mCompare_list = new ArrayList<String>();
    private List<Integer> mMentalScoreList;

    private static Context mContext;
    private ANSView ansView;
    private LinearLayout bg_layout;
    private Button refresh_bt;
    private RelativeLayout ansLayout;

    private Timer tipsTimer;

    private TextView suggest_tw;
    private TextView evaluate_tw;
    private TextView evaluates_tw;
    private TextView knowledge_tw;
    private TextView mMentalScore;
    private TextView blerssi_tw;
    private TextView blevoltage_tw;
    private TextView voltage_tw;
    private ImageView ble_rssi_image;
    private TextView ble_rssi_tw;
    private TextView namelogo_tw;
    private TextView share_tw;
    private TextView useriamge_tw;
    private RelativeLayout notivate_layout;

    private ShowPressureTrendView mShowPressureTrendView;

    private float mMentalIconX;
    private float mMentalIconY;

    private ImageView mImageView;
    private RelativeLayout mRelativeLayout;
    private List<Integer> mMentalIconIdList;
    private List<String> mMentalStatusList;

    private DrawThread dt;
    private int user_sex;
    private int user_age;

    private String mStatus;
    private float pnn50;
    private int heart_rate;

    private ScreenShotThread sst;


    /**
     * Screenshot target written by ScreenShotThread and read by shareImage. Every share overwrites
     * the same path.
     */
    private String path_image = Program.getSDLangLangImagePath() + "/mental_image.png";

    private StressLevelItem[] mStressLevelItems = null;
    private int mBleState = BluetoothProfile.STATE_DISCONNECTED;
    private Timer timer_1s = new Timer();

    private SaveDialog uploaDialog = null;
    private AdjustDialog adjustDialog;
    private String mNetwork_result;
    private String mNetwork_compare;
    private String mMental_compare;
    private float height_y_0;
    private float height_y_1;
    private float width_x_0;
    private float width_x_1;
    private int draw_height;
    private int draw_width;

    /**
     * Captured once at construction, so "today" for the history files is the day this fragment
     * instance was created.
     */
    Calendar mCalendar = Calendar.getInstance();
    int mToday = -1;
    /**
     * Samples collected since the last flush to Mental0. UpdateHistoryMentalScore adds them to the
     * stored totals on every tenth sample and then resets both.
     */
    int mTick = 0;
    int mScore = 0;


    SDChecker sdChecker;
    SDChecker sdAlert;
    private Bitmap mScreenBitmap = null;

    private SetLoginStatusThread slst;
    private updataDataThread udt;
    private PNN50Thread pt;

    /**
     * Read at construction and refreshed in onResume. onPause uses it to decide whether the
     * receiver was registered.
     */
    private String mRole_user = BaseApplication.userData.userRole;

    public PressureTestFragment() {
        // day of the week, used as the key of today's score record
        mToday = mCalendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment PressureTestFragment.
     */

    public static PressureTestFragment newInstance(Context context, String param1, String param2) {
        mContext = context;
        PressureTestFragment fragment = new PressureTestFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the no-arg constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Cached here and used by onCreateView, the timers and the dialogs, so those all assume
        // onCreate has already run.
        mTheActivity = getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //新建诊断库
        sdChecker = new SDChecker(mTheActivity, 10L, BaseApplication.userData.myName);
        // sdAlert serves the ALERT_SD_STATUS message from the receiver, while sdChecker is checked
        // directly in onResume. The receiver posts that message only while sdChecker has not shown
        // its alert.
        sdAlert = new SDChecker(mTheActivity);
        //注册事件通知
        mBleConnectionNotifiaction = new BleConnectionNotifiaction(mTheActivity);
        View view = inflater.inflate(R.layout.fragment_pressure_test, container, false);

        // Focus in touch mode lets the root view receive key events, which keyListener needs for
        // the double-press back exit.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(keyListener);
        evaluate_tw = (TextView) view.findViewById(R.id.mental_status);
        mMentalScore = (TextView) view.findViewById(R.id.mental_score_txt);
        // share_tw below resolves to this same score view, so tapping the score starts the
        // screenshot share.
        mMentalScore.setTextColor(Color.BLUE);
        //监听分享图片
        share_tw = (TextView) view.findViewById(R.id.mental_score_txt);
        mImageView = (ImageView) view.findViewById(R.id.mental_status_pic);
        //隐藏图片
        ImageView tempImageView = (ImageView) view.findViewById(R.id.mental_status_pic_bak);
        mRelativeLayout = (RelativeLayout) view.findViewById(R.id.mental_status_reltv);

        //获取屏幕的宽和高
        WindowManager wm = mTheActivity.getWindowManager();
        Point point = new Point();
        Display display = wm.getDefaultDisplay();
        display.getSize(point);
        //获取RelativeLayout的宽高
        mRelativeLayout.measure(0, 0);
        int mRelativeLayoutW = mRelativeLayout.getWidth();
        int mRelativeLayoutH = mRelativeLayout.getHeight();

        //缩小方案，屏幕的宽高
        int swidth = point.x;
        int sheight = point.y;
        // Icon size and offset come from the screen's shorter side. On a 1080 x 1920 screen both
        // values become 1080, giving a 360 x 360 icon, mMentalIconY 180 and mMentalIconX 540.
        mRelativeLayoutW = swidth > sheight ? sheight : swidth;
        mRelativeLayoutH = swidth > sheight ? sheight : swidth;
        //获取图片的宽高
        ViewGroup.LayoutParams layoutParams = mImageView.getLayoutParams();
        float imageX = mImageView.getX();
        float imagey = mImageView.getY();
        Log.e(TAG, "onCreateView: X, Y " + mMentalIconX + " " + mMentalIconY + "mImageView.getX();" + mImageView.getX() + "mImageView.getY() " + mImageView.getY() + " " + layoutParams.height + " " + layoutParams.width);
        layoutParams.height = mRelativeLayoutH / 3;
        layoutParams.width = mRelativeLayoutW / 3;

        mMentalIconX = point.x / 2;
        mMentalIconY = mRelativeLayoutW / 6;

        draw_width = layoutParams.width;
        draw_height = layoutParams.height;
        mImageView.setY(mMentalIconY);
        // setLayoutParams applies the new size; the setY call above only moves the view.
        mImageView.setLayoutParams(layoutParams);

        mShowPressureTrendView = (ShowPressureTrendView) view.findViewById(R.id.showPressureTrendView_id);
        // getitem_id must run here so that refresh_bt and detail_bt exist before onViewCreated
        // wires their listeners.
        getitem_id(view);

        // Draws the chart from stored history as soon as the view exists, before any new sample
        // arrives.
        ShowMentalScores();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, which has already found every view that getOnclick uses.
        getOnclick();
    }

    private void getViewId(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_pressure_test, container, false);

    }


    private void getOnclick() {
        refresh_bt.setOnClickListener(listener);
        share_tw.setOnClickListener(listener);
        detail_bt.setOnClickListener(listener);
    }

    private void getitem_id(View view) {
        refresh_bt = (Button) view.findViewById(R.id.mts_refresh_bt);
        detail_bt = (Button) view.findViewById(R.id.mts_detail_bt);
        suggest_tw = (TextView) view.findViewById(R.id.mts_suggest_tv);
        evaluates_tw = (TextView) view.findViewById(R.id.mts_evaluate_tv);
        knowledge_tw = (TextView) view.findViewById(R.id.mts_knowledge_tv);
    }

    private Button detail_bt;

    /**
     * Disabled while a screenshot is pending and re-enabled by the SHARE_IMAGE case, so repeated
     * taps cannot start overlapping saves.
     */
    private void setShareClickable(boolean clickable) {
        share_tw.setClickable(clickable);
    }

    /**
     * Sends the saved PNG through the system chooser, with a file Uri for path_image and the
     * NEW_TASK flag set on the send intent.
     */
    private void shareImage(String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, "Share"));
    }

    //呈现用户近日的心理压力得分
    private void ShowMentalScores() {
        List<Integer> IntegerArrayList = new ArrayList<>();
        List<String> StringArrayList = new ArrayList<>();

        // Reads the history files from Mental6 (oldest) down to Mental0 (today), so the chart runs
        // forward in time.
        for (int i = 6; i >= 0; i--) {
            SharedPreferences sp = mTheActivity.getSharedPreferences(("Mental" + i), Context.MODE_PRIVATE);

            // Skips slots never written (Today defaults to 0) and slots with no ticks. This also
            // keeps the division below from dividing by zero.
            if (sp.getInt("Today", 0) == 0 || 0 == sp.getInt("Tick", 1)) {

            } else {
                // Daily average by integer division: Score 853 over Tick 10 shows 85.
                IntegerArrayList.add((sp.getInt("Score", 0) / sp.getInt("Tick", 1)));
                StringArrayList.add(sp.getString("Date", "-1"));
            }

        }


        mShowPressureTrendView.setDimension(mShowPressureTrendView.getWidth(), mShowPressureTrendView.getHeight());
        // The two lists are parallel, with one index per kept day, and are passed together with
        // the colour black.
        mShowPressureTrendView.setDatas(IntegerArrayList, StringArrayList, Color.BLACK );
    }

    private void set_adjustDialog() {
        // One AdjustDialog is reused across taps. onStop only dismisses it; cancelAllTimer cancels
        // and drops it.
        if (adjustDialog == null) {
            adjustDialog = new AdjustDialog(mTheActivity);
        }
        adjustDialog.show();
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mts_refresh_bt:
                    set_adjustDialog();
                    break;
                case R.id.mental_score_txt:
                    // Disabled until SHARE_IMAGE comes back; the file is written off the UI thread.
                    setShareClickable(false);
                    // Capture runs here on the UI thread. Writing the PNG runs in
                    // ScreenShotThread, whose result comes back as SHARE_IMAGE.
                    mScreenBitmap = ScreenShotUtils.takeScreenShot(mTheActivity);
                    if (mScreenBitmap == null) {
                        // A null capture posts failure straight away, so the SHARE_IMAGE case
                        // still re-enables the share view.
                        UIUtil.setMessage(handler, SHARE_IMAGE, false);
                        break;
                    }
                    // The success toast refers to the capture only; whether the file was saved is
                    // reported later through SHARE_IMAGE.
                    UIUtil.setMessage(handler, SHOW_CAPTURE_SUCCESS);
                    sst = new ScreenShotThread();
                    sst.start();
                    break;
                case R.id.mts_detail_bt:
                    startActivity(new Intent(mTheActivity, MentalStressActivity.class));
                    break;
            }
        }
    };

    /**
     * Callable from any thread: the three texts are wrapped in a Knowledge and applied by the
     * handler's KNOWLEDGE case on its looper.
     */
    private void updateKnowledge(String result, String compare, String knowledge) {
        UIUtil.setMessage(handler, KNOWLEDGE, new Knowledge(result, compare, knowledge));
    }

    /**
     * Bound to the looper of the thread that constructs the fragment. All view changes requested
     * by timers and worker threads pass through here.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case KNOWLEDGE: {
                    Knowledge know = (Knowledge) msg.obj;
                    suggest_tw.setText(know.result);
                    evaluates_tw.setText(know.compare);
                    knowledge_tw.setText(know.knowledge);
                    break;
                }
                // Re-evaluates the label, score and icon from the current heart rate and pNN50
                // fields.
                case HANDLER_GET_PNN5O_HEART_RATE:
                    set_text_value();
                    break;
                // The server reported a zero heart rate, so the status is replaced with the
                // invalid text and the score is cleared.
                case HANDLER_GET_PNN50_INVALID:
                    evaluate_tw.setText(R.string.heart_invalid);
                    mMentalScore.setText("");
                    break;
                case SHOW_DIALOG:
                    showUploadDialog();
                    break;
                // Both network outcomes only close the loading dialog shown in onResume.
                case UPDATA_NETWORK_DATA:
                case UPDATE_NOT_MESSAGE:
                    dialogCancel();
                    break;
                // Empty or null server replies from either worker thread end up here.
                case UPDATE_DATE_WRANNING:
                    dialogCancel();
                    UIUtil.setToast(mTheActivity, BaseApplication.resource.getString(R.string.network_err));
                    break;
                case PROMPT_ONLY_WIFI:
                    UIUtil.setToast(mTheActivity, BaseApplication.resource.getString(R.string.no_network));
                    break;
                // Posted each minute while the login mode is not online, instead of making any
                // request.
                case LOGIN_MODE_IS_OFFLINE:
                    dialogCancel();
                    UIUtil.setToast(mTheActivity, BaseApplication.resource.getString(R.string.in_offline_mode));
                    break;
                case ALERT_SD_STATUS:
                    sdAlert.checkAndAlert();
                    break;
                case SHOW_CAPTURE_SUCCESS:
                    UIUtil.setToast(mTheActivity, BaseApplication.resource.getString(R.string.take_photo_success));
                    break;
                // msg.obj is the Boolean from ScreenShotThread, or the false posted when the
                // capture failed. The share view is re-enabled on both paths.
                case SHARE_IMAGE:
                    if ((Boolean) msg.obj) {
                        shareImage(path_image);
                    } else {
                        UIUtil.setToast(mTheActivity, BaseApplication.resource.getString(R.string.can_not_take_photo));
                    }
                    setShareClickable(true);
                    break;
                default:
                    break;
            }
        }
    };

    String TAG = "Pressure...";

    /**
     * Writes the field result as well as returning it; updataDataThread reads that field
     * afterwards.
     */
    private String getResult() {
        if (mMentalevel == 2) {
            result = BaseApplication.resource.getString(R.string.mental_good);
        } else if (mMentalevel == 1) {
            result = BaseApplication.resource.getString(R.string.mental_not_bad);
        } else if (mMentalevel == 3) {
            result = BaseApplication.resource.getString(R.string.mental_bad);
        } else {
            result = BaseApplication.resource.getString(R.string.mental_none);
        }
        return result;
    }

    /**
     * Uses the same level mapping as getResult, with an empty string for -1 or any other level.
     */
    private String getcompare() {
        if (mMentalevel == 2) {
            compare = BaseApplication.resource.getString(R.string.keep_mind);
        } else if (mMentalevel == 1) {
            compare = BaseApplication.resource.getString(R.string.good_shot_for_mental);
        } else if (mMentalevel == 3) {
            compare = BaseApplication.resource.getString(R.string.take_easy_for_mental);
        } else
            compare = "";
        return compare;
    }

    /**
     * Classifies the label currently in evaluate_tw by exact match against localized strings. Any
     * other text, such as an empty one, gives -1.
     */
    private void updateMentalStressData() {
        String MentalStress = evaluate_tw.getText().toString();
        Log.e(TAG, "MentalStress " + MentalStress);
        if (BaseApplication.resource.getString(R.string.nervous).equals(MentalStress)
                || BaseApplication.resource.getString(R.string.anxious).equals(MentalStress)
                || BaseApplication.resource.getString(R.string.whiny).equals(MentalStress)) {
            mMentalevel = 3;
        } else if (BaseApplication.resource.getString(R.string.light_nervous).equals(MentalStress)
                || BaseApplication.resource.getString(R.string.light_anxious).equals(MentalStress)
                || BaseApplication.resource.getString(R.string.depressed).equals(MentalStress)) {
            mMentalevel = 1;
        } else if (BaseApplication.resource.getString(R.string.distraction).equals(MentalStress)
                || BaseApplication.resource.getString(R.string.lethargic).equals(MentalStress)
                || BaseApplication.resource.getString(R.string.normal).equals(MentalStress)) {
            mMentalevel = 2;
        } else {
            mMentalevel = -1;
        }
    }

    //设置计时器,负责更新知识
    private void setTipsTimer() {

        // Guardian mode only: the first update comes after 3 s, then one every 15 s, each on the
        // timer's background thread.
        tipsTimer = new Timer();
        tipsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateMentalStressData();
                updateKnowledge(getResult(), getcompare(), getKnowledge());
            }
        }, 3000, 15 * 1000);
    }

    private void cancelTipsTimer() {
        if (tipsTimer != null) {
            tipsTimer.cancel();
            tipsTimer = null;
        }
    }

    //负责更新心理压力的值
    private void setTimerTask() {


        // User mode: the same 3 s / 15 s tip refresh as setTipsTimer, plus timer2 below.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateMentalStressData();
                updateKnowledge(getResult(), getcompare(), getKnowledge());
            }
        }, 3000, 15 * 1000);

        // Every 5 s after a 1 s delay, copies the latest pNN50 and heart rate from GlobalStatus
        // and asks the handler to re-evaluate. set_text_value ignores the pair while either value
        // is zero.
        timer2 = new Timer();
        timer2.schedule(new TimerTask() {
            @Override
            public void run() {
                pnn50 = GlobalStatus.getInstance().getPnn50();
                heart_rate = GlobalStatus.getInstance().getHeartRate();
                set_ANS_x_y();
                Log.e(TAG, pnn50 + "" + heart_rate);

                UIUtil.setMessage(handler, HANDLER_GET_PNN5O_HEART_RATE);
            }
        }, 1000, 5 * 1000);
    }

    //负责更新pnn50和heart_rate的值
    private void setNetworkTimer() {
        // Fires at once and then every minute. onResume shows the loading dialog just before this,
        // and each outcome below leads to a message that closes it.
        timer1m = new Timer();
        timer1m.schedule(new TimerTask() {
            @Override
            public void run() {
                // Offline login mode makes no request; the handler closes the dialog and shows the
                // offline toast.
                if (BaseApplication.LOGIN_MODE_ONLINE != BaseApplication.userData.loginMode) {
                    UIUtil.setMessage(handler, LOGIN_MODE_IS_OFFLINE);
                } else {
                    int NetSta = BaseApplication.getNetworkType();
                    if (BaseApplication.NW_TYPE_NONE != NetSta) {
                        // Each tick starts two new threads. The fields keep only the latest pair,
                        // which is what cancelAllTimer interrupts.
                        udt = new updataDataThread();
                        udt.start();
                        pt = new PNN50Thread();
                        pt.start();
                    } else {
                        // With no network the values are zeroed, so set_text_value skips them, and
                        // the dialog is closed 2 s after the toast.
                        pnn50 = 0;
                        heart_rate = 0;
                        handler.sendEmptyMessage(PROMPT_ONLY_WIFI);
                        handler.postDelayed(cancelDialog, 2000);
                    }
                }

            }
        }, 0, 60 * 1000);
    }

    //关闭设置的计时器
    private void cancelTimer() {
        // timer starts as a field value, so it is set even in guardian mode. timer2 stays null
        // until setTimerTask first runs.
        timer.cancel();
        if (timer2 != null)
            timer2.cancel();
    }

    //关闭所有的计时器和线程
    private void cancelAllTimer() {
        // Runs from onDestroy: stops every timer, interrupts the worker threads and releases the
        // bitmap and dialogs. Nulling each one lets a later start build fresh objects.
        if (null != tipsTimer) {
            tipsTimer.cancel();
            tipsTimer = null;
        }
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        if (null != timer1m) {
            timer1m.cancel();
            timer1m = null;
        }
        if (null != timer2) {
            timer2.cancel();
            timer2 = null;
        }
        if (null != timer_1s) {
            timer_1s.cancel();
            timer_1s = null;
        }
        // interrupt wakes the one-second sleeps inside these threads; it does not by itself end a
        // call that never checks the interrupt flag.
        if (null != udt) {
            udt.interrupt();
            udt = null;
        }
        if (null != dt) {
            dt.interrupt();
            dt = null;
        }
        if (null != pt) {
            pt.interrupt();
            pt = null;
        }
        if (null != sst) {
            sst.interrupt();
            sst = null;
        }

        if (null != mScreenBitmap) {
            mScreenBitmap.recycle();
            mScreenBitmap = null;
        }
        if (null != uploaDialog) {
            uploaDialog.cancel();
            uploaDialog = null;
        }
        if (null != adjustDialog) {
            adjustDialog.cancel();
            adjustDialog = null;
        }
        if (null != ansView) {
            ansView.clearAnimation();
            ansView = null;
        }
    }

    private void cancelNetworkTimer() {
        // timer1m starts as a field value, so it is set even in user mode, where setNetworkTimer
        // never runs.
        timer1m.cancel();
    }

    private Timer timer2;

    BleConnectionNotifiaction mBleConnectionNotifiaction;
    /**
     * Guardian-mode fetch of the user's sex, age, pNN50 and heart rate, started every minute by
     * setNetworkTimer.
     */
    class PNN50Thread extends Thread {

        @Override
        public void run() {
            super.run();
            //get the user sex and age
            String username = "[{username:\"" + BaseApplication.userData.userName + "\"}]";
            String result = Client.getPNN5o(username);
            // An empty or null reply posts UPDATE_DATE_WRANNING, which closes the dialog and shows
            // the network error.
            if ("".equals(result) || null == result) {
                UIUtil.setMessage(handler, UPDATE_DATE_WRANNING);

            } else {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    // The fields arrive as strings; StringToInt and StringTOFloat turn empty
                    // values into 0.
                    user_sex = StringToInt(jsonObject.getString("sex"));
                    user_age = StringToInt(jsonObject.getString("age"));
                    pnn50 = StringTOFloat(jsonObject.getString("pnn50"));
                    heart_rate = StringToInt(jsonObject.getString("heartValue"));
                    // A zero heart rate means no usable reading, so the invalid message is posted
                    // and the thresholds are left unchanged.
                    if (heart_rate == 0) {
                        UIUtil.setMessage(handler, HANDLER_GET_PNN50_INVALID);
                        return;
                    }
                    // Sets the thresholds from the fetched age and sex before set_text_value
                    // evaluates the values.
                    DateUtil.set_floor_upper(user_age, user_sex);

                    // The sleep delays the refresh by a second. An interrupt from cancelAllTimer
                    // throws here and is caught below without posting anything.
                    Thread.sleep(1000);
                    set_ANS_x_y();
                    UIUtil.setMessage(handler, HANDLER_GET_PNN5O_HEART_RATE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }


    /**
     * Empty or null gives 0. Any other text goes to Float.parseFloat, which throws
     * NumberFormatException on non-numeric input such as "abc".
     */
    private float StringTOFloat(String s) {
        float n = 0;
        if (s == null || s.equals("")) {
            n = 0;
        } else {
            n = Float.parseFloat(s);
        }
        return n;

    }

    /**
     * Accepts only unsigned digit strings: "72" gives 72, while "-5" or "72.5" give 0. A digit
     * string beyond int range still makes Integer.valueOf throw.
     */
    private int StringToInt(String s) {
        int n = 0;
        // Empty is handled first because [0-9]* also matches the empty string, and Integer.valueOf
        // would throw on it.
        if (s == null || s.equals("")) {
            n = 0;
        } else {
            Pattern pattern = Pattern.compile("[0-9]*");
            Matcher isNum = pattern.matcher(s);
            if (isNum.matches()) {
                n = Integer.valueOf(s);
            } else {
                n = 0;
            }
        }
        return n;
    }

    class DrawThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Thread.sleep(1000);
                UIUtil.setMessage(handler, HANDLER_GET_LAYOUT_WIDTH);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void set_ANS_x_y() {

    }

    //负责通过网络请求更新知识译注
    class updataDataThread extends Thread {
        /**
         * Stamped when the thread object is built, just before start, so the elapsed time below
         * measures the request.
         */
        private Date first_data = new Date();

        @Override
        public void run() {
            super.run();
            String userName = BaseApplication.userData.userName;
            String result = null;
            try {
                result = Client.getPressureTips("[{username:\"" + userName + "\"}]");//更新知识译注
                Date secondDate = new Date();
                long time_out = secondDate.getTime() - first_data.getTime();
                // A reply that arrives within 2000 ms is held one more second before any message
                // is posted: a 400 ms reply is reported after about 1400 ms.
                if (time_out < 2000) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // An empty or null reply counts as a network error. "0" means nothing to show.
                // Both only close the dialog, and the first also shows a toast.
                if ("".equals(result) || null == result) {
                    UIUtil.setMessage(handler, UPDATE_DATE_WRANNING);
                } else if ("0".equals(result)) {
                    UIUtil.setMessage(handler, UPDATE_NOT_MESSAGE);
                } else {
                    JSONArray jsonArray = new JSONArray(result);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    mNetwork_result = jsonObject.getString("resultTips");
                    mNetwork_compare = jsonObject.getString("compareTips");
                    // graphDataList holds a JSON array encoded as a string, so it is parsed a
                    // second time below.
                    mMental_compare = jsonObject.getString("graphDataList");
                    mStatus = jsonObject.getString("status");
                    JSONArray jsonArray_compare = new JSONArray(mMental_compare);
                    mCompare_list.clear();
                    // Each graph entry adds five strings in the fixed order stressa to stresse, so
                    // seven entries give 35 values.
                    for (int i = 0; i < jsonArray_compare.length(); i++) {
                        JSONObject jsonObject2 = jsonArray_compare.getJSONObject(i);
                        mCompare_list.add(jsonObject2.getString("stressa"));
                        mCompare_list.add(jsonObject2.getString("stressb"));
                        mCompare_list.add(jsonObject2.getString("stressc"));
                        mCompare_list.add(jsonObject2.getString("stressd"));
                        mCompare_list.add(jsonObject2.getString("stresse"));
                    }
                    // The three known status codes each post their own message; any other value
                    // posts nothing.
                    if (mStatus != null) {
                        if (mStatus.equals("1")) {
                            UIUtil.setMessage(handler, UPDATE_UNCONNECT);
                        } else if (mStatus.equals("2")) {
                            UIUtil.setMessage(handler, UPDATE_C7);
                        } else if (mStatus.equals("-1")) {
                            UIUtil.setMessage(handler, UPDATE_OFF_LINE);
                        }
                    }

                    // These calls refresh the fields result, compare and knowledge, which are then
                    // sent together.
                    getResult();
                    getcompare();
                    getKnowledge();

                    // The qualified name picks the field set by getResult, since the local result
                    // here still holds the raw reply.
                    updateKnowledge(PressureTestFragment.this.result, compare, knowledge);

                    // Closes the loading dialog once the reply has been handled.
                    UIUtil.setMessage(handler, UPDATA_NETWORK_DATA);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void checkshowimage() {
        if ("guardian".equals(BaseApplication.userData.userRole)) {

        }
    }

    private void showDialog() {
        // Goes through the handler so the dialog is created on the handler's looper.
        UIUtil.setMessage(handler, SHOW_DIALOG);
    }

    private void set_voltage_timer() {
        mRole_user = BaseApplication.userData.userRole;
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

    private float voltage;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Timers and threads stop first. Then queued messages and delayed runnables such as
        // cancelDialog are dropped, so none of them touch views afterwards.
        cancelAllTimer();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops all periodic work started in onResume; the next resume creates new timers.
        cancelTipsTimer();
        cancelTimer();
        cancelNetworkTimer();
        // Only a user's page registered it (onResume).
        if (!"guardian".equals(mRole_user)) {
            mTheActivity.unregisterReceiver(mGattUpdateReceiver);//注销蓝牙广播
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        tempRoleData();
        mRole_user = BaseApplication.userData.userRole;
        // Guardian: data comes from the server, so the loading dialog is shown and the minute
        // timer starts at once.
        if ("guardian".equals(BaseApplication.userData.userRole)) {
            showDialog();
            setTipsTimer();
            setNetworkTimer();// 合并上传下载，每分钟1次
        } else {
            // User mode: the logged-in user's age and sex set the DateUtil thresholds before the 5
            // s evaluation timer starts.
            user_age = BaseApplication.userData.age;
            user_sex = BaseApplication.userData.sex;
            DateUtil.set_floor_upper(user_age, user_sex);
            // Stops a tips timer left over from guardian mode, since setTimerTask already runs the
            // same tip refresh.
            cancelTipsTimer();
            setTimerTask();
            // A receiver registered without a handler gets onReceive on the main thread, so it
            // updates views directly.
            mTheActivity.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());//注册蓝牙广播
            // A connected state arrives later as ACTION_GATT_CONNECTED; only other states are
            // pushed now.
            if (GlobalStatus.getInstance().getBleState() != BluetoothProfile.STATE_CONNECTED) {
                setBleState(GlobalStatus.getInstance().getBleState());
            }
            sdChecker.checkAndAlert();
        }
    }

    private void tempRoleData() {


    }

    private void embedTestData() {
        for (int i = 1; i < 5; i++) {
            SharedPreferences sp = mTheActivity.getSharedPreferences("Mental" + i, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("Today", mToday);
            editor.putInt("Score", 90);
            editor.putInt("Tick", 1);
            editor.apply();
        }
    }

    /**
     * Handles BLE state, RSSI, SD alerts and heart samples from the service, each branch keyed by
     * the actions in makeGattUpdateIntentFilter.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            Log.e(TAG, action);

            if (DataStorageService.ACTION_SHOW_WARNING_DIALOG.equals(action)) {  //异常
            } else if ("ACTION_GATT_CONNECTED".equals(action)) {
                setBleState(BluetoothProfile.STATE_CONNECTED);
            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                setBleState(BluetoothProfile.STATE_DISCONNECTED);
            } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {  //蓝牙服务连接成功
            } else if ("ACTION_ALERT_SD_STATUS".equals(action)) {
                // Posts ALERT_SD_STATUS only while sdChecker has not shown its alert, so the same
                // warning is not raised twice.
                if (!sdChecker.isAlertShowed()) {
                    UIUtil.setMessage(handler, ALERT_SD_STATUS);
                }
            } else if ("ACTION_RESPONSE_BLE_STATE".equals(action)) {
                // Stores the reported state and then reads it back, so the UI follows whatever
                // GlobalStatus holds.
                int ble_state_code = intent.getIntExtra("data", 0);
                GlobalStatus.getInstance().setBleState(ble_state_code);
                int mBleStates = GlobalStatus.getInstance().getBleState();
                setBleState(mBleStates);
            } else if ("ACTION_GATT_RSSI".equals(action)) {
                int set_rssi = intent.getIntExtra("data", 0);
                // A reported 0 keeps the previous RSSI; the handler receives the stored value
                // either way.
                if (set_rssi != 0) {
                    GlobalStatus.getInstance().setRssi(set_rssi);
                }
                UIUtil.setMessage(handler, UPDATA_RSSI, GlobalStatus.getInstance().getRssi());
            } else if ("com.valrovan.damingecg.UPDATE_HEART_FROM_SERVICE".equals(action)) {
                heart_rate = intent.getIntExtra("heart", 0);
                pnn50 = intent.getFloatExtra("pnn50", 0.0f);
                Log.e(TAG, "heart_rate: " + heart_rate + "pnn50: " + pnn50 + "MapSrcIdSize: " + mMapMentalIconId.size());
                // Samples with a zero heart rate or pNN50 are ignored entirely, leaving the text,
                // score and history unchanged.
                if (heart_rate != 0 && pnn50 != 0) {
                    String mCurrentMental = intent.getStringExtra("mental");

                    evaluate_tw.setText(mCurrentMental);

                    // Labels with no entry in mMapMentalScore update the text only; nothing is
                    // added to history.
                    Integer mCurrentScore = mMapMentalScore.get(mCurrentMental);
                    if (null != mCurrentScore) {
                        mMentalScore.setText(Integer.toString(mCurrentScore));//设定分数
                        UpdateHistoryMentalScore(mCurrentScore);
                    }

                    Integer mCurrentIconId = mMapMentalIconId.get(mCurrentMental);
                    if (null != mCurrentIconId) {
                        Log.e(TAG, "onReceive: mMentalIconX " + mMentalIconX + " mMentalIconY " + mMentalIconY);
                        // The image view is removed and added back after its drawable changes;
                        // addView places it as the last child of mRelativeLayout.
                        mRelativeLayout.removeView(mImageView);
                        mImageView.setImageResource(mCurrentIconId);
                        mRelativeLayout.addView(mImageView);
                    }
                }
                Log.e(TAG, "heart_rate: " + heart_rate + "pnn50: " + pnn50);
            }
        }
    };

    /**
     * Static and rebuilt for each registration. The seven actions match the branches of
     * mGattUpdateReceiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_ALERT_SD_STATUS");
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_RESPONSE_BLE_STATE");
        intentFilter.addAction("ACTION_GATT_RSSI");
        intentFilter.addAction(DataStorageService.ACTION_SHOW_WARNING_DIALOG);
        intentFilter.addAction("com.valrovan.damingecg.UPDATE_HEART_FROM_SERVICE");


        return intentFilter;
    }

    void FreshMentalScores() {
        // Moves each day's record one slot older, from Mental5 into Mental6 down to Mental0 into
        // Mental1, then resets Mental0 for today. The old Mental6 record is dropped.
        SharedPreferences sp_Today = mTheActivity.getSharedPreferences("Mental6", Context.MODE_PRIVATE);
        // Descending order reads each file before the next younger record overwrites it.
        for (int i = 5; i >= 0; i--) {
            SharedPreferences sp = mTheActivity.getSharedPreferences(("Mental" + i), Context.MODE_PRIVATE);
            // An empty slot (no Today) is skipped and becomes the target of the next copy, so gaps
            // close. With Mental0 to Mental2 filled, they move to Mental1 to Mental3, and Mental4
            // to Mental6 are left as they were.
            if (-1 == sp.getInt("Today", -1)) {
                sp_Today = sp;
                continue;
            }
            SharedPreferences.Editor mSPEditor = sp_Today.edit();
            mSPEditor.putInt("Today", sp.getInt("Today", -1));
            mSPEditor.putString("Date", sp.getString("Date", "null"));
            mSPEditor.putInt("Score", sp.getInt("Score", 0));
            mSPEditor.putInt("Tick", sp.getInt("Tick", 0));
            mSPEditor.apply();
            Log.e(TAG, "FreshMentalScores: " + sp_Today.getString("Date", "null"));
            sp_Today = sp;
        }

        SharedPreferences sharedPreferences = mTheActivity.getSharedPreferences("Mental0", Context.MODE_PRIVATE);
        SharedPreferences.Editor mSPEditor = sharedPreferences.edit();
        // The date label is month.day with Calendar.MONTH shifted from zero-based: 5 March gives
        // "3.5". ShowMentalScores displays it and UpdateHistoryMentalScore compares against it.
        mSPEditor.putString("Date", ((mCalendar.get(Calendar.MONTH) + 1) + "." + mCalendar.get(Calendar.DAY_OF_MONTH)));
        mSPEditor.putInt("Today", mToday);
        mSPEditor.putInt("Score", 0);
        mSPEditor.putInt("Tick", 0);
        mSPEditor.apply();
    }

    void UpdateHistoryMentalScore(Integer mCurrentScore) {
        // Called from the receiver for each valid sample whose label has a score.
        SharedPreferences mSPRead = mTheActivity.getSharedPreferences(("Mental0"), Context.MODE_PRIVATE);
        // The weekday alone matches the same day of an earlier week, so the date must match too.
        if (mSPRead.getInt("Today", -1) != mToday
                || !((mCalendar.get(Calendar.MONTH) + 1) + "." + mCalendar.get(Calendar.DAY_OF_MONTH)).equals(mSPRead.getString("Date", null))) {
            //更新存储
            FreshMentalScores();
        }

        // Samples accumulate in memory and reach Mental0 only on every tenth call; until then,
        // pending samples exist only in these fields.
        mTick++;
        mScore += mCurrentScore;
        if (mTick % 10 == 0) {
            SharedPreferences mSharedPreferences = mTheActivity.getSharedPreferences("Mental0", Context.MODE_PRIVATE);
            SharedPreferences.Editor mSPEditor = mSharedPreferences.edit();
            mSPEditor.putInt("Today", mToday);

            int ScoreSP = mSharedPreferences.getInt("Score", 0);
            int TickSP = mSharedPreferences.getInt("Tick", 0);

            // Adds the batch to the stored totals, so the chart shows a running mean: ten 80s then
            // ten 90s give Score 1700 and Tick 20, shown as 85.
            mSPEditor.putInt("Score", ScoreSP + mScore);
            mSPEditor.putInt("Tick", TickSP + mTick);

            mScore = 0;
            mTick = 0;

            mSPEditor.apply();

            Log.e(TAG, "UpdateHistoryMentalScore: " + mSharedPreferences.getString("Date", "-1") + "Score " + (ScoreSP + mScore) + "Ticks " + (TickSP + mTick));
            // Redraws the chart only after a flush, since the chart reads the stored totals.
            ShowMentalScores();//更新压力评分的柱状图
        }
    }

    //设置蓝牙状态，未在已连接状态去手动更新
    private void setBleState(int bleState) {
        // Records the state and posts both BLE update codes to the handler.
        mBleState = bleState;
        UIUtil.setMessage(handler, UPDATA_BLE_STATE);
        UIUtil.setMessage(handler, UPDATA_BLE_STATES);
    }

    /**
     * Posted with a 2 s delay by setNetworkTimer; onDestroy's removeCallbacksAndMessages drops it
     * if it is still pending.
     */
    private Runnable cancelDialog = new Runnable() {
        @Override
        public void run() {
            dialogCancel();
        }
    };

    /**
     * Keeps one SaveDialog until dialogCancel nulls it. It cannot be cancelled by touch or back,
     * so only dialogCancel, reached from handler messages or saveCallBack, closes it.
     */
    private void showUploadDialog() {
        if (uploaDialog == null) {
            uploaDialog = new SaveDialog(mTheActivity, saveCallBack);
        }
        uploaDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        uploaDialog.setMessage(BaseApplication.resource.getString(R.string.loading));
        uploaDialog.setIndeterminate(false);
        uploaDialog.setCancelable(false);
        uploaDialog.show();
    }

    /**
     * Lets the dialog's own cancel path clear the field through dialogCancel.
     */
    private SaveDialog.SaveCallBack saveCallBack = new SaveDialog.SaveCallBack() {
        public void Cancel() {
            dialogCancel();
        }
    };

    /**
     * Nulling the field makes the next showUploadDialog build a new dialog, and a second call does
     * nothing.
     */
    private void dialogCancel() {
        if (uploaDialog != null) {
            uploaDialog.cancel();
            uploaDialog.dismiss();
            uploaDialog = null;
        }
    }

    /**
     * Sends a login status string through the socket requester; the back-key exit path starts it
     * with the exit status.
     */
    class SetLoginStatusThread extends Thread {
        String status;

        public SetLoginStatusThread(String status) {
            super();
            this.status = status;
        }

        public void run() {
            super.run();
            try {
                // Offline login mode sends nothing.
                if (BaseApplication.LOGIN_MODE_ONLINE != BaseApplication.userData.loginMode) {
                    return;
                }
                String username = BaseApplication.userData.myName;
                int networkType = BaseApplication.getNetworkType();
                String msg = "[{username:\"" + username + "\",status:\"" + status + "\"}]";
                // Wi-Fi always sends and no network sends nothing. Any other network type sends
                // only when the upload setting is not Wi-Fi-only.
                if ((BaseApplication.NW_TYPE_WIFI == networkType) || (BaseApplication.NW_TYPE_NONE == networkType)) {
                    if (BaseApplication.NW_TYPE_WIFI == networkType) {
                        BaseApplication.getSocketRequester().send("setLoginStatus", msg, BaseApplication.getNetworkType());
                    }
                } else if (!isUploadWifiOnly()) {
                    BaseApplication.getSocketRequester().send("setLoginStatus", msg, BaseApplication.getNetworkType());
                }
            } catch (Exception ex) {

            }
        }

    }

    /**
     * A setting value of 1 means Wi-Fi only. The setting is read fresh on each call for the
     * current user name.
     */
    public boolean isUploadWifiOnly() {
        SettingInfo settingInfo = new SettingInfo(mTheActivity, BaseApplication.userData.myName);
        return settingInfo.getUploadNetwork() == 1;
    }

    public void onButtonPressed(Uri uri) {


    }

    /**
     * Runs on the handler. A zero heart rate or pNN50 leaves the previous display; otherwise
     * DateUtil picks the label from the two values and the maps supply score and icon.
     */
    private void set_text_value() {
        if (heart_rate == 0 || pnn50 == 0) {
            return;
        }
        String mental = DateUtil.check_mental_values(heart_rate, pnn50);
        evaluate_tw.setText(mental);
        Integer score = mMapMentalScore.get(mental);
        // An unknown label clears the score but keeps the last icon.
        mMentalScore.setText(score == null ? "" : Integer.toString(score));
        Integer iconId = mMapMentalIconId.get(mental);
        if (iconId != null) {
            mImageView.setImageResource(iconId);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the AdjustDialog but keeps the instance for set_adjustDialog to reuse.
        dismissDialog();
    }

    private void dismissDialog() {
        if (adjustDialog != null)
            adjustDialog.dismiss();
    }

    private String getKnowledge() {
        return knowledge;
    }

    private void mapping() {

    }

    /**
     * Starts at construction time, so a back press within 2 s of creating the fragment already
     * counts as the second press.
     */
    private long exitTime = System.currentTimeMillis();
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // A first press, or one more than 2000 ms after the last, only warns and
                    // restarts the window.
                    if (System.currentTimeMillis() - exitTime > 2000) {
                        UIUtil.setToast(mTheActivity, BaseApplication.resource.getString(R.string.exit_app));
                        exitTime = System.currentTimeMillis();
                    } else {
                        // Second press within the window: the exit status is sent on a background
                        // thread, the service is told to stop, the login screen is started and the
                        // activity handles back.
                        slst = new SetLoginStatusThread(MainFragmentActivity.LOGIN_STATUS_EXIT);
                        slst.start();
                        mTheActivity.sendBroadcast(new Intent("STOP_SERVICE"));
                        Intent mIntent = new Intent(mTheActivity, LoginActivity.class);
                        mTheActivity.startActivity(mIntent);

                        mTheActivity.onBackPressed();
                    }

                    // Both presses are consumed, so the activity's own back handling does not also
                    // run on the first press.
                    return true;
                }

            }
            return false;
        }
    };

    /**
     * Saves mScreenBitmap to path_image off the UI thread and reports the Boolean result as
     * SHARE_IMAGE.
     */
    private class ScreenShotThread extends Thread {
        public void run() {
            if (mScreenBitmap == null) {
                return;
            }
            boolean result = ScreenShotUtils.savePic(mScreenBitmap, path_image);
            UIUtil.setMessage(handler, SHARE_IMAGE, result);
        }
    }

    /**
     * Keyed by the exact status label from DateUtil or the service broadcast. A missing label
     * gives null, which every caller checks.
     */
    private Map<String, Integer> mMapMentalScore = new HashMap<>();
    private Map<String, Integer> mMapMentalIconId = new HashMap<>();

    {
        // The instance initializer runs before the constructor body and fills nine labels with
        // scores from 100 down to 50, plus their icons; the last two labels share 50.
        mMapMentalScore.put("平衡", 100);             mMapMentalIconId.put("平衡", R.drawable.phicon );  //平衡
        mMapMentalScore.put("轻度紧张", 85);      mMapMentalIconId.put("轻度紧张", R.drawable.qdjzicon);  //轻度紧张
        mMapMentalScore.put("轻度焦虑", 80);      mMapMentalIconId.put("轻度焦虑", R.drawable.qdjlicon);  //轻度焦虑
        mMapMentalScore.put("紧张", 75);              mMapMentalIconId.put("紧张", R.drawable.jzicon);  //紧张
        mMapMentalScore.put("焦虑", 70);              mMapMentalIconId.put("焦虑", R.drawable.jlicon);  //焦虑
        mMapMentalScore.put("烦躁", 65);              mMapMentalIconId.put("烦躁", R.drawable.fnicon);  //烦躁
        mMapMentalScore.put("郁闷", 60);              mMapMentalIconId.put("郁闷", R.drawable.ymicon);  //郁闷
        mMapMentalScore.put("注意力分散", 50);    mMapMentalIconId.put("注意力分散", R.drawable.zylfsicon);  //注意力分散
        mMapMentalScore.put("慵懒", 50);              mMapMentalIconId.put("慵懒", R.drawable.ylnicon);  //慵懒
    }
}
