/*
 * Replays one stored ECG recording on the drawing surface, showing a heart rate and a wave
 * amplitude beside it as it plays. getHeartRecord loads the samples and rates from shared
 * preferences, and CalculateApl turns the samples into amplitudes. Clicking the record button
 * starts a 40 ms timer, and each tick broadcasts ACTION_ALARM. The receiver cuts the next 10
 * samples from resArray, and the handler shifts them into ECGData and draws them. A separate 1 s
 * timer pops one rate and one amplitude per tick. Guardian and non-guardian roles start different
 * polling timers, and a 60 s thread refreshes the exception counts.
 */
package com.valrovan.damingecg.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.EcgPainterBase.ECGGLSurfaceView;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.ble.BleConnectionNotifiaction;
import com.valrovan.damingecg.data.Knowledge;
import com.valrovan.damingecg.data.ValueEntry;
import com.valrovan.damingecg.data.WarningHteInfo;
import com.valrovan.damingecg.dialog.AlarmUserDialog;
import com.valrovan.damingecg.dialog.ECGProgressDialog;
import com.valrovan.damingecg.dialog.HWDialog;
import com.valrovan.damingecg.dialog.HeartWDialog;
import com.valrovan.damingecg.dialog.SaveDialog;
import com.valrovan.damingecg.global.Client;
import com.valrovan.damingecg.manager.WarningHteManager;
import com.valrovan.damingecg.service.BleConnectionService;
import com.valrovan.damingecg.service.BluetoothLeService;
import com.valrovan.damingecg.service.DataStorageService;
import com.valrovan.damingecg.service.FloatService;
import com.valrovan.damingecg.service.GlobalStatus;
import com.valrovan.damingecg.service.UploadService;
import com.valrovan.damingecg.utils.DateUtilSDF;
import com.valrovan.damingecg.utils.Filter;
import com.valrovan.damingecg.utils.HttpUtils;
import com.valrovan.damingecg.utils.Program;
import com.valrovan.damingecg.utils.SDChecker;
import com.valrovan.damingecg.utils.ScreenShotUtils;
import com.valrovan.damingecg.utils.UIUtil;
import com.valrovan.damingecg.view.ReportDatePicker;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayHeartRecordActivity extends BaseActivity {
	public static final String TAG = "PlayHeartRecordActivity";
	/**
	 * Message codes for the handler; each value picks one branch of handleMessage. Together with
	 * the codes declared further down (1001-1003, 4855, 4856, 0x1D0C, 16347) they are all
	 * distinct, and a new code must not reuse any of them.
	 */
	private final int UPDATE_NOT_MESSAGE = 113;
    private final int UPDATE_OFF_LINE = 1114;
    private final int UPDATE_ON_LINE_NO_DATA = 1115;
	public final int UPDATE_CANVAS = 1;
	public final int UPDATE_WARNING = 2;
	public final int SHOW_PROGRESS = 3;
	public final int HIDE_PROGRESS = 4;
	public final int QUIT_ACTIVITY = 5;
	public final int UPDATE_HEARTRATE = 6;
	public final int UPDATE_HTE_WARNING = 7;
	private final int KNOWLEDGE = 8;
	private final int ALARM_DEFAIL_WARNING = 11;
	private final int LOGIN_MODE_IS_OFFLINE = 16347;
	private final int ALERT_SD_STATUS = 30;
	private final int CATCH_HOME = 901;
	private static final int UPDATA_BLE_STATES = 301;
	private final int UPDATA_BLE_STATE = 40;
	private final int SHARE_IMAGE = 50;
	private final int SHOW_CAPTURE_SUCCESS = 51; 
	private static final int UPDATA_VOLTAGE = 20;
	private static final int UPDATA_RSSI = 21;
	private final int SHOW_IS_PAITING_STOPPED = 52;
	private final int UPDATE_SHOW_EXPlAIN = 60;
	private final int NOTIFY_INVALID_ECG = 70;
	private final int UPDATE_HEART_RATE_WARNING = 71;
	public static final String RECORD_TIME_TIPS = "RECORD_TIME_TIPS";
    /**
     * How many points ECGData keeps and the view draws. The speed buttons switch it between 1500
     * and 750, and onResume sets it back to 750. ECGData is sized from its starting value of 1500,
     * so the shown assignments never exceed the array.
     */
    private int MAX_POINT = 1500;
	private final int UPDATE_NETWORK_DATE = 9;
	/**
	 * Reset on every resume and GATT connect. The guardian network thread feeds each downloaded
	 * sample through it before queueing.
	 */
	Filter filter = new Filter();
	/**
	 * Sample queue shared between the network thread and the receiver. Each access is inside
	 * synchronized(queue), and reaching OVERFLOW_NUMBER entries clears it through resetEcgView.
	 */
	Queue<Integer> queue = new LinkedList<Integer>();
	/**
	 * Count of valid points at the front of ECGData, kept between 0 and MAX_POINT by the
	 * UPDATE_CANVAS branch. Resume, connect and reset set it back to 0.
	 */
	int pointNumber = 0;
	/**
	 * Newest sample at index 0 and older ones toward the end, because each batch is written
	 * reversed at the front.
	 */
	float[] ECGData = new float[MAX_POINT];
	/**
	 * Created lazily by SHOW_PROGRESS and reused afterwards. cancelAllTimer cancels it and drops
	 * it.
	 */
	ECGProgressDialog progressDialog = null;
	boolean isECGCanvasInitialized =false;
	
	private HeartWDialog praiseDialog;
	private TextView blerssi_tw,blevoltage_tw;
	private ImageView ble_rssi_image;
	private TextView voltage_tw;
	private RelativeLayout titlebg_layout;
	private TextView ble_rssi_tw;

	private int mHeartRate=0;
	private int[] mDisplayHte={0,0,0,0,0};
	private int mCurrHte=0;                           //当前的数值
	private int mHteCount=0;                          //当前有多少个											
	private TextView txtHeartRate,explainX_tw,explainY_tw;

	private TextView share_textView;
	private TextView useriamge_tw, txtWarningCount, usertext_tw;
	private TextView knowledge_tw,evaluate_tw,suggest_tw;
	private LinearLayout explain_layout;
	private FrameLayout warning_layout;
	/**
	 * Each timer is cancelled and set to null by cancelAllTimer. The setters create a fresh Timer
	 * each time, because a cancelled Timer cannot take new tasks.
	 */
	private Timer timer = new Timer();
	private Timer timer1m = new Timer();
	private Object lockHeartRateTimer=new Object();
	private Timer timerForNWHeartRate = new Timer();
	private Timer hreWarningTimer = new Timer();
	/**
	 * Non-null only while a playback runs. The record button reads this to refuse a second start.
	 */
	private Timer timerForAlarm;
	private WarningHteManager warningHteManager = new WarningHteManager(this);
	private int mWarningHteCount=0;  
	private ImageView warningIv;
	private TextView aplTips,mDeviceNum;
	private FrameLayout docModeFrame;
	private LinearLayout ecg_warn_linear;
	private ImageButton readReportBtn; 

	ECGGLSurfaceView mSurfaceView;
	/**
	 * File the merged screenshot is saved to and then shared from.
	 */
	private String path_image = Program.getSDLangLangImagePath() + "/heart_image.png";
	SDChecker sdChecker = new SDChecker(this, 10L, BaseApplication.userData.myName);
	SDChecker sdAlert = new SDChecker(this);
	RelativeLayout mSurfaceViewLayout;
 	private ArrayList<ValueEntry> alarmDefail = new ArrayList<ValueEntry>();
	/**
	 * Last known connection state; UPDATA_BLE_STATES picks the title text from it.
	 */
	private int mBleState = BluetoothAdapter.STATE_CONNECTED;
	BleConnectionNotifiaction mBleConnectionNotifiaction = new BleConnectionNotifiaction(this);
 	private Bitmap mScreenBmp = null;
	private Bitmap mEcgBmp = null;
	/**
	 * Guards mScreenBmp and mEcgBmp, which the capture callback and the merge thread both touch.
	 */
	private Object lockBmps = new Object();
	/**
	 * Read by the drawing view through getCapture and cleared in onCaptured. It is volatile and
	 * locked because a thread other than the click handler reads it.
	 */
	private volatile boolean mCapture = false;
	private Object lockCapture = new Object();
	/**
	 * Toggled by tapping the surface. The view polls it through the stopPainting callback.
	 */
	private boolean stopPainting = false;
    /**
     * Queue size at which live data is dropped and the view reset, rather than drawing an
     * ever-growing backlog.
     */
    private final int OVERFLOW_NUMBER = 1800;
	/**
	 * Held while pointNumber, the queue and the view are reset together, so a reset from the
	 * receiver and one from onResume never interleave.
	 */
	private Object lockResetECGView = new Object();
	private float mYGridValue = 0;
	private boolean mIsExplainShowed = false;
	int ecg_x,ecg_y;
	private AnalyzeExceptionThread		analyzeExceptionThread;
	private int countInvalid = 0;
	private Queue <Integer> heartRateQueue = new LinkedList<Integer>();
	public final int HANDLER_EXCEPTION_WIN = 1001;
	public final int HANDLER_EXCEPTION_NULL = 1002;
	public final int HANDLER_EXCEPTION_ZERO = 1003;
	
	private final int EX_FLAG_FROM_0 = 0;//定时查询， 不需要提示无告警数据
	private final int EX_FLAG_FROM_1 = 1;//点击异常次数查询， 就需要提示无告警数据
	private final int UPDATE_UNCONNECT = 4855;
	private final int UPDATE_C7 = 4856;
	 
	private static final String ACTION_ALARM = "com.valrovan.damingecg.activity.PlayHeartRecordActivity.ACTION_ALARM";
	/**
	 * Band around the average rate that counts as valid. At an average of 80 the band is 60 to
	 * 100, bounds included.
	 */
	private static final float HEART_RATE_VALID_RANGE = 0.25f;// 25%
	  
    double A1 [] = { 1.0, -3.71304297675037, 5.17958603358448, -3.21678113843313, 0.750364681052118};
    double B1 [] = {7.91246581843915e-06, 3.16498632737566e-05, 4.74747949106349e-05, 3.16498632737566e-05, 7.91246581843915e-06};

    private int maxEcg = Integer.MAX_VALUE,minEcg = Integer.MAX_VALUE;
    private int size =1250;
    
    private int lastEcg = 0;
    private ArrayList<Double> origEcgValueList = new ArrayList<Double>();
    private int PROMPT_ONLY_WIFI = 0x1D0C;
    private ArrayList<Integer> ecgList = new ArrayList<Integer>();
    private double lastAverage = 0;
    private double lastECGForAdjust = 0;
	/**
	 * Current gain: 1 for the 5 mm/mV setting, 2 for 10 mm/mV. The gain buttons compare against it
	 * so an already-selected button does nothing.
	 */
	private int AplTimes = 2;
    private Context mContext=this; 
    private String mStatus;
    private final String MatchDviceTips = "已配对的设备"; 
	private TextView testDataShow;
	int drawCount = 0;
	
	private  boolean   ifRecord  = false;
	private Calendar mCalender = Calendar.getInstance(); 
	private String mRecordTimeTip; 

	private TextView mRecordHeartRate ;
	/**
	 * Index of the next sample of resArray to play. It always moves in steps of 10 from 0, and
	 * resume, pause, a new playback and the end of a playback set it back to 0.
	 */
	private int ecgSeq = 0;
	/**
	 * Runs on the looper of the thread that constructs the activity, which is the main thread. The
	 * timers and worker threads only post codes here through UIUtil.setMessage, and every view
	 * change happens in this method.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Posted once a second by set_voltage_timer. Each tick removes at most one rate from
			// ratList and one amplitude from aplList. A stored rate of 0 is shown as 75.
			if (msg.what == UPDATA_VOLTAGE) {	//心跳速度 
				// ecgSeq moves in tens, so ecgSeq%4 is 0 exactly on multiples of 20. A rate is
				// popped only while ecgSeq ends in an odd ten. For example, 250 pops and 260
				// skips, and before playback starts (ecgSeq 0) nothing is popped.
				if (ratList.size()>0&& (ecgSeq%4!=0 )) {

					Integer s = ratList.pop();
					int rat = (s.intValue()==0  )?75:s.intValue();
					String srat = Integer.toString(rat)+"BPM";
					Spannable spannable   =   new SpannableString(srat);
					// The number is drawn 6 px above the view's text size and the unit 6 px below
					// it. With a 40 px size and rate 72, "72BPM" gets 46 px on "72" and 34 px
					// black on "BPM", the last three characters.
					int big = (int) txtHeartRate.getTextSize() + 6, small = (int) txtHeartRate.getTextSize() - 6;
					spannable.setSpan(new AbsoluteSizeSpan(small), spannable.length() -3, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					spannable.setSpan(new ForegroundColorSpan(Color.BLACK), spannable.length() - 3, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(new AbsoluteSizeSpan(big), 0, spannable.length() - 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					txtHeartRate.setText(spannable); 
					Log.e(TAG, "handleMessage: UPDATA_VOLTAGE " + spannable);

				} 
				// Same layout for the amplitude, but the unit "mv" is two characters. 0.84 becomes
				// "0.84mv", with "0.84" large and "mv" small and black.
				if (aplList.size()>0) {

					Float s = aplList.pop();
					String srat = Float.toString(s.floatValue())+"mv";
					Spannable spannable   =   new SpannableString(srat);
					int big = (int) txtHeartRate.getTextSize() + 6, small = (int) txtHeartRate.getTextSize() - 6;
					spannable.setSpan(new AbsoluteSizeSpan(small), spannable.length() -2, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					spannable.setSpan(new ForegroundColorSpan(Color.BLACK), spannable.length() - 2, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(new AbsoluteSizeSpan(big), 0, spannable.length() - 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					aplTips.setText(spannable); 					
					Log.e(TAG, "handleMessage: UPDATA_VOLTAGE " + spannable);

				} 
			}else if(msg.what == UPDATA_RSSI){
				// Guardians never show the signal icon. Bands work like this: below -80 is low;
				// -80 to -56 is normal; -55 and above, except 0, is high; and exactly 0 is the
				// zero icon. For example, -81 is low, -80 is normal and -55 is high. msg.obj is
				// parsed from its string form.
				if(!("guardian".equals(BaseApplication.userData.userRole))){
					ble_rssi_image.setVisibility(View.VISIBLE);
					int rssi = Integer.valueOf(msg.obj.toString()).intValue();
						if(rssi < -80)  
							ble_rssi_image.setBackgroundResource(R.drawable.main_wave_low);
						else if(rssi > -81 && rssi < -55)
							ble_rssi_image.setBackgroundResource(R.drawable.main_wave_nomal);
						else if(rssi !=0)
							ble_rssi_image.setBackgroundResource(R.drawable.main_wave_high);
						else
							ble_rssi_image.setBackgroundResource(R.drawable.main_wave_zero);
			
				}
			}else if(msg.what == UPDATA_BLE_STATES){
				// Connected and notifying show the paired text; disconnected, connecting and
				// scanning have their own strings, and anything else is unknown.
				if(mBleState != BleConnectionService.STATE_CONNECTED && mBleState != BleConnectionService.STATE_NOTIFYING){
					// Any state other than connected or notifying hides the signal icon and shows
					// a status text instead. A disconnect also blanks the rate to "--BPM".
					ble_rssi_image.setVisibility(View.GONE);
					ble_rssi_tw.setVisibility(View.VISIBLE);
					if(mBleState == BleConnectionService.STATE_DISCONNECTED) {
						ble_rssi_tw.setText(BaseApplication.resource.getString(R.string.device_disconnect));
						txtHeartRate.setText("--BPM");
					} else if(mBleState == BleConnectionService.STATE_CONNECTING) {
						ble_rssi_tw.setText(BaseApplication.resource.getString(R.string.device_connecting));
					} else if(mBleState == BleConnectionService.STATE_SCANNING) {
						ble_rssi_tw.setText(BaseApplication.resource.getString(R.string.device_scaning));
					} else {
						ble_rssi_tw.setText(BaseApplication.resource.getString(R.string.device_unknown));
					}
				}else{
					ble_rssi_tw.setText("已配对的设备");
				}
			}else if (msg.what == UPDATA_BLE_STATE) {
			}else if (msg.what == LOGIN_MODE_IS_OFFLINE) {
				// Both loading dialogs are closed before the offline toast so none is left
				// spinning.
				if (bufferDialog != null) {
					bufferDialog.cancel();
				}
				if(init_Dialog!=null){
					init_Dialog.cancel();
				}
				UIUtil.setLongToast(PlayHeartRecordActivity.this, BaseApplication.resource.getString(R.string.in_offline_mode));
			} else if (msg.what == PROMPT_ONLY_WIFI) {
				UIUtil.setLongToast(PlayHeartRecordActivity.this,
						BaseApplication.resource.getString(R.string.only_wifi));
				closeLoadDialog();
			} else if(msg.what == UPDATE_UNCONNECT) {
				closeLoadDialog();
				UIUtil.setLongToast(PlayHeartRecordActivity.this, BaseApplication.resource.getString(R.string.none_new_data));
			}
			else if(msg.what == UPDATE_C7){
				closeLoadDialog();
				UIUtil.setLongToast(PlayHeartRecordActivity.this, BaseApplication.resource.getString(R.string.none_new_data));			}

			else if (msg.what == UPDATE_CANVAS) {
				float[] fecgArray = new float[10];
				int[] ecgArray = (int[]) msg.obj;
				
				if(ecgArray != null && ecgArray.length >= 10){
					for (int i = 0; i < 10; i++) {
						fecgArray[i] = ecgArray[i];
					}
				}else{
					return;
				}
	 
				// The newest 10 samples go to the front of ECGData, so the older points first
				// shift up by 10. Up to MAX_POINT - 10 points every stored point moves; above
				// that the last 10 are dropped. Example at MAX_POINT 750 and pointNumber 750:
				// indices 0..739 move to 10..749 and the old 740..749 fall off, so writes never
				// pass MAX_POINT - 1.
				if (pointNumber <= MAX_POINT - 10) {
					if (pointNumber != 0) {
						for (int i = pointNumber - 1; i >= 0; i--) {
							ECGData[i + 10] = ECGData[i];
						}
					}
				} else {
					for (int i = pointNumber - 10 - 1; i >= 0; i--) {
						ECGData[i + 10] = ECGData[i];
					}
				}
				// The batch is written reversed: ecgArray[0] lands at index 9 and ecgArray[9] at
				// index 0, so the last sample of the batch is the newest point at the front.
				for (int i = 0; i < 10; i++) {
					ECGData[9 - i] = fecgArray[i];
				}
				// Clamped because the shift drops the oldest 10 once the buffer is full. For
				// example, 750 + 10 stays 750 at MAX_POINT 750.
				pointNumber += 10;
				if (pointNumber >= MAX_POINT) {
					pointNumber = MAX_POINT;
				}
				mSurfaceView.drawECG(ECGData, pointNumber);
                //recordHeartRate
				if(ifRecord){ 
					for(int i=0;i<10;i++)
						ecgList.add(ecgArray[i]);
					if(mTick ==0){
						ifRecord = false;
						recordHeartRate();
					}
				}
			} else if (msg.what == KNOWLEDGE) {
				// With loginMode 1 only the comparison and tips are shown, and the suggestion text
				// keeps its previous content.
				Knowledge knowledgeData = (Knowledge) msg.obj;
				if(BaseApplication.userData.loginMode==1){//离线心跳记录
					evaluate_tw.setText(knowledgeData.compare);
					knowledge_tw.setText(knowledgeData.knowledge);
				}else{
					evaluate_tw.setText(knowledgeData.compare);
					suggest_tw.setText(knowledgeData.result);
					knowledge_tw.setText(knowledgeData.knowledge);
				}

			} else if (msg.what == UPDATE_WARNING) {
			} else if (msg.what == SHOW_PROGRESS) {
				// The dialog is built once and reused. Its cancel callback leads to QUIT_ACTIVITY,
				// which returns to the main screen.
				if (progressDialog == null) {
					progressDialog = new ECGProgressDialog(
							PlayHeartRecordActivity.this, onCancelCallback);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(BaseApplication.resource.getString(R.string.loading));
					progressDialog.setIndeterminate(false);
					progressDialog.setCancelable(false);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) {
						}
					});
					progressDialog.show();
				} else
					progressDialog.show();

			} else if (msg.what == HIDE_PROGRESS) {
				// Posted from notifyCanvasReady once the surface has its first frame.
				if(progressDialog!=null){
					progressDialog.cancel();
				}
			}else if (msg.what == QUIT_ACTIVITY) {
				quitActivity();
			}else if (msg.what == UPDATE_NOT_MESSAGE) {
                if (bufferDialog != null) {
                    bufferDialog.cancel();
                }
                if(init_Dialog!=null){
                    init_Dialog.cancel();
                }
                UIUtil.setToast(PlayHeartRecordActivity.this, BaseApplication.resource.getString(R.string.have_none_data));
            } else if (msg.what == UPDATE_HEARTRATE) {
			} else if (msg.what == UPDATE_HTE_WARNING){
				updateWarnCounts(mWarningHteCount);
			} else if (msg.what == UPDATE_NETWORK_DATE) {
				init_Dialog_cancel();
			} else if (msg.what == UPDATE_ON_LINE_NO_DATA) {
				init_Dialog_cancel();
				UIUtil.setToast(PlayHeartRecordActivity.this, BaseApplication.resource.getString(R.string.none_new_data));//今日暂无新数据
			}else if (msg.what == UPDATE_OFF_LINE) {
				// Clears the evaluation and suggestion and shows only the tip text, or an empty
				// text when there is no tip.
				init_Dialog_cancel();
                UIUtil.setToast(PlayHeartRecordActivity.this, BaseApplication.userData.name+BaseApplication.resource.getString(R.string.offline));
                evaluate_tw.setText("");
                suggest_tw.setText("");
                knowledge = getKnowledge();
                if (knowledge != null) {
                	knowledge_tw.setText(knowledge);
                } else {
                	knowledge_tw.setText("");
                }
			} else if (msg.what == ALARM_DEFAIL_WARNING) {
				init_Dialog_cancel();
				UIUtil.setToast(PlayHeartRecordActivity.this,BaseApplication.resource.getString(R.string.network_err_ecg));
			} else if (msg.what == ALERT_SD_STATUS) {
				sdAlert.checkAndAlert();
			} else if (msg.what == CATCH_HOME) {
				// clear notification alert when home button catched
				NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancelAll();
			} else if (msg.what == UPDATE_SHOW_EXPlAIN) {
			} else if(msg.what == SHARE_IMAGE) {
				// obj is the Boolean result of mergeBitmap. The share button was made unclickable
				// on click, and is enabled again here whatever the result, so only one capture
				// runs at a time.
				boolean isSuccess = (Boolean)msg.obj;
				if(isSuccess){
					shareImage(path_image);
				}else{
					UIUtil.setToast(PlayHeartRecordActivity.this, BaseApplication.resource.getString(R.string.can_not_take_photo));//截图失败
				}
				share_textView.setClickable(true);
			} else if (msg.what == SHOW_CAPTURE_SUCCESS){
				UIUtil.setLongToast(PlayHeartRecordActivity.this, BaseApplication.resource.getString(R.string.take_photo_success));//截图成功
			} else if(msg.what == UPDATE_HEART_RATE_WARNING) {
            	// exceptionCount is a numeric string, and "0" shows the no-warning icon. Other
            	// values go through StringToInt, so a non-number counts as 0 in updateWarnCounts
            	// and leaves the count text as it was.
            	String exceptionCount = BaseApplication.userData.exceptionCount;
            	if(!exceptionCount.equals("0")){
            		warningIv.setImageResource(R.drawable.warning);
            		updateWarnCounts(StringToInt(exceptionCount));
            	}else{
            		warningIv.setImageResource(R.drawable.warning_none);
            	}
            } else if(msg.what == SHOW_IS_PAITING_STOPPED) {
				if ((Boolean) msg.obj) {
					UIUtil.setToast(PlayHeartRecordActivity.this, BaseApplication.resource.getString(R.string.paint_stop));//暂停
				} 
				else {
					UIUtil.setToast(PlayHeartRecordActivity.this, BaseApplication.resource.getString(R.string.paint_start));//开始
				}
			} else if (msg.what == HANDLER_EXCEPTION_WIN) {//表示成功
				// The detail dialog opens only when the query came from the user's click, which
				// set is_show_dialog. Timed queries just refresh the icon and count.
				if (bufferDialog != null) {
					bufferDialog.cancel();
				}
				if(is_show_dialog) {
					show_hwdiglog();
					is_show_dialog = false;
				}
				String exceptionCount = BaseApplication.userData.exceptionCount;
				if (!exceptionCount.equals("0")) {
					warningIv.setImageResource(R.drawable.warning);
					updateWarnCounts(StringToInt(exceptionCount));
				}
				else {
					warningIv.setImageResource(R.drawable.warning_none);
				}
			} else if (msg.what == HANDLER_EXCEPTION_NULL) {
				// The timeout toast is shown only for EX_FLAG_FROM_1, a click; the 60 s timer's
				// queries fail silently.
				if (bufferDialog != null) {
					bufferDialog.cancel();
					is_show_dialog = false;
				}
				if ((Integer) msg.obj == EX_FLAG_FROM_1) {
					UIUtil.setToast(PlayHeartRecordActivity.this,  BaseApplication.resource.getString(R.string.connect_timeout));
				} 
			} else if (msg.what == HANDLER_EXCEPTION_ZERO) { 
				// Same split as above: only a click-started query tells the user there is no alarm
				// data. The icon is refreshed either way.
				if (bufferDialog != null) {
					bufferDialog.cancel();
					is_show_dialog = false;
				}
				if ((Integer) msg.obj == EX_FLAG_FROM_1) {
					UIUtil.setToast(PlayHeartRecordActivity.this,  BaseApplication.resource.getString(R.string.no_alarm_data));
				}
				String exceptionCount = BaseApplication.userData.exceptionCount; 
				if (!exceptionCount.equals("0")) {
					warningIv.setImageResource(R.drawable.warning);
					updateWarnCounts(StringToInt(exceptionCount));
				}
				else {
					warningIv.setImageResource(R.drawable.warning_none);
				}
			}
		}
	};

	/**
	 * resArray and rateArray are one slot longer than the stored arrays, so the last slot holds 0.
	 * aplArray likewise has one trailing 0.0 beyond the computed amplitudes.
	 */
	int  resArray[] =null;
	int  rateArray[] =null;
	float[]  aplArray =null; 
	/**
	 * Working queues that the 1 s tick pops from. ReadForData refills them from the arrays before
	 * each playback.
	 */
	LinkedList<Float>  aplList = new LinkedList<Float>();
	LinkedList<Integer>  ratList = new LinkedList<Integer>();

	/**
	 * Views are bound before getHeartRecord, which writes into testDataShow. The recording key
	 * must come from the intent before loading, and the launching intent must carry extras with
	 * RECORD_TIME_TIPS.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_play_heart_record);
        Bundle btd = getIntent().getExtras();
        mRecordTimeTip = btd.getString(RECORD_TIME_TIPS);
		mSurfaceView = (ECGGLSurfaceView) findViewById(R.id.ecg_painter);

		getViewId();
		getOnclick();
		getHeartRecord();
		stopPainting = false;
		mContext = PlayHeartRecordActivity.this;

		// Policy 1 with sub-policy 0 is sent on create and 3 with 31 on destroy. Both are
		// broadcast only while settingInfo reports low power as 0.
		sendSetEcgPolicyIntent(1, 0);

		// The view calls these back. Canvas ready hides the spinner, getCapture and onCaptured
		// carry out the screenshot handshake, and stopPainting reports the pause flag.
		mSurfaceView.setCallback(new ECGGLSurfaceView.CanvasReadyCallback() {
			@Override
			public void notifyCanvasReady() {
				isECGCanvasInitialized = true;
				hideProgressBar();
			}
			 
			@Override
			public boolean getCapture() {
				synchronized (lockCapture) {
					return mCapture;				
				}
			}

			@Override
			public void onCaptured(Bitmap b) {
				setCapture(false);
                onECGCaptured(b);
			}

			@Override
			public boolean stopPainting() {
				return stopPainting;
			}

			// Only the first stop after a resume records the grid value and posts
			// UPDATE_SHOW_EXPlAIN. A tap that restarts painting clears mIsExplainShowed again.
			@Override
			public void onPaintingStopped(float ygridValue) {
				if (!mIsExplainShowed) {
					mYGridValue = ygridValue;
					UIUtil.setMessage(handler, UPDATE_SHOW_EXPlAIN, true);
					mIsExplainShowed = true;
				} 
			}
		});

		// A tap on the wave toggles pause and resume, and a toast reports the new state.
		mSurfaceView.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				if (stopPainting) {
					stopPainting = false; 
					UIUtil.setMessage(handler, SHOW_IS_PAITING_STOPPED, false);
					UIUtil.setMessage(handler, UPDATE_SHOW_EXPlAIN, false);
					mIsExplainShowed = false;
				} else {
					stopPainting = true;
					UIUtil.setMessage(handler, SHOW_IS_PAITING_STOPPED, true);
				}
			}
		});
		
		// Matching false is sent in onDestroy.
		sendBroadcast(new Intent("DRAW_DATA_NEED_FILTER").putExtra("flag", true));
	}


	/**
	 * Resume always restarts at 750 points, ten ticks, sample 0 and the 60 s exception poll. The
	 * view reset happens under lockResetECGView so it cannot mix with a reset from the receiver.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		showUploadFailPromptDialog();

		bHasSetDeviceName = false;
		MAX_POINT = 750;
		mTick = 10;
		ecgSeq = 0;
		setTimerAnalyzeExceptionThread();

		synchronized (lockResetECGView) {
			filter.reset();
			pointNumber = 0;
			queue.clear();
			mSurfaceView.reset();
			isECGCanvasInitialized = false;
		}

		mSurfaceView.onResume();		
		// Guardians poll the server for data and rates. Other roles read local status, get the
		// patch broadcasts through the GATT filter, and check storage.
		if (("guardian".equals(BaseApplication.userData.userRole)) ) {//监护者模式
			setNetWorkTimerTask();
			startHeartRateTimer();
		} else {//被监护者模式updata_ui
			setTimerTask();
			initUI();
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
			UIUtil.setMessage(handler, UPDATE_HEART_RATE_WARNING);
			sdChecker.checkAndAlert();
		}
		// The playback and Home-key filter is registered for both roles, because ACTION_ALARM
		// drives the replay.
		registerReceiver(mGattUpdateReceiver, makeAlarmIntentFilter());
	}
	

	/**
	 * Starts after 200 ms and fires every 40 ms. At 10 samples per tick this plays 250 samples a
	 * second, so 1000 samples take 100 ticks, about 4 s. The broadcast is delivered to
	 * mGattUpdateReceiver on the main thread, so resArray and ecgSeq are only touched there.
	 */
	private void startAlarmTimer(){
		timerForAlarm = new Timer();
		timerForAlarm.schedule(new TimerTask() {
			public void run() {
				Intent intent = new Intent();
				intent.setAction(ACTION_ALARM);
				sendBroadcast(intent);
			}
		}, 200, 40);
	}
	
	/**
	 * Clearing the field is what lets the record button start another playback.
	 */
	private void cancelAlarmTimer(){
		if(timerForAlarm != null){
			timerForAlarm.cancel();
			timerForAlarm = null;
		}
	}

	/**
	 * Notifications are cleared, the receiver is unregistered, and every timer, thread and dialog
	 * is stopped. onResume recreates the timers it needs, while the 1 s timer and the playback
	 * timer restart only with another click.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		
		if (("guardian".equals(BaseApplication.userData.userRole))) {
			cancelNetWorkTimer();
			unregisterReceiver(mGattUpdateReceiver);
		} else {
			cancelTimer();
			unregisterReceiver(mGattUpdateReceiver);
		}
		mSurfaceView.onPause();
		if(timerForAlarm != null){
			timerForAlarm.cancel();
			timerForAlarm = null;
		}
		cancelAllTimer();
		ecgSeq = 0;
	}
 	/**
 	 * Looks up which slot 1..5 holds this record's key under "recordSeq"+n, and reads the rates
 	 * from "HeartRate"+n. With no match the slot becomes 0, so "HeartRate0" is read. Samples are
 	 * stored under the key itself as a JSON array of strings.
 	 */
 	private void getHeartRecord() {
 		resArray = null;
 		rateArray = null;
 		aplArray = null;
 		aplList.clear();
 		ratList.clear();
 		int seq = 1;

 		SharedPreferences settings = getSharedPreferences("HeartRateRecord", Context.MODE_PRIVATE);
 		for (; seq <= 5; seq++) {
 			if (settings.getString("recordSeq" + seq, "null").equals(mRecordTimeTip)) {
 				break;
 			}
 		}
 		// The loop leaves seq at 6 when nothing matched.
 		if (seq > 5) {
 			seq = 0;
 		}

 		// Any parse failure stops loading at that point. Later arrays stay null or partly filled,
 		// and the lists hold only what was added before.
 		try {
 			{
				// A missing key gives "[]", so resArray has a single 0 slot.
				JSONArray ary = new JSONArray(settings.getString(mRecordTimeTip, "[]"));
				resArray = new int[ary.length() + 1];
				Arrays.fill(resArray,0);
				// min and max start at 0, so max is never below 0 and min never above 0. Samples
				// [12, -4, 30] give max 30 and min -4.
				int min = 0;
				int max = 0;
				// Ends as the last sample whose absolute value is under 10, or -299999 when none
				// is. For [12, -4, 30] it is -4.
				int cur = -299999;
				for (int i = 0; i < ary.length(); i++) {
					resArray[i] = Integer.parseInt(ary.getString(i).toString());
					if(resArray[i] > max)
						max = resArray[i];
					if(resArray[i] < min)
						min = resArray[i];
					if(Math.abs(resArray[i])<10)
						cur = resArray[i];

					Log.e(TAG, "playHeartRecord: " + resArray[i]);
				} 
				testDataShow.setText( " "+max+" "+min+" "+cur);

				CalculateApl();
			}

 			{
				// Only the values read are added to ratList; the trailing 0 slot of rateArray is
				// not.
				JSONArray ary = new JSONArray(settings.getString("HeartRate" + seq, "[]"));
				rateArray = new int[ary.length() + 1];
				for (int i = 0; i < ary.length(); i++) {
					rateArray[i] = Integer.parseInt(ary.getString(i).toString());
					ratList.add(rateArray[i]);

					Log.e(TAG, "playRateRecord: " + rateArray[i]);
				}

				// Snapshot of the amplitudes CalculateApl just put in aplList, with one extra 0.0
				// slot at the end.
				aplArray = new float[aplList.size()+1];
				for (int i = 0; i < aplList.size(); i++) {
					aplArray[i] = aplList.get(i);

					Log.e(TAG, "playAPLRecord: " + aplArray[i]);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
 	}

	// 在波形中找出三个跳变点，对每组之间的数据计算振幅
	void CalculateApl(){
 		// Works on absolute values so negative and positive swings count alike. The search starts
 		// at index 5, skipping the first five samples.
 		int[] resArray2 = new int[resArray.length];
 		for (int i = 0; i < resArray.length; i++) {
			resArray2[i] = Math.abs(resArray[i]);
		}

		ArrayList<Integer> catchRat = new ArrayList<>();
 		int firstJump =-1,secondJump = -1;
 		for (int i = 5; i < resArray2.length; i++) {
 			// A jump is searched for only from a low point (absolute value under 10). From there,
 			// k runs to the first sample more than 10 above it. From a low point at 3, a sample at
 			// 14 counts and 13 does not.
 			if (resArray2[i]<10){
 				for (int k = i; k < resArray2.length; k++) {
 					if ((resArray2[k] - resArray2[i])>10){
						// The first two jumps are remembered. The third closes a group and hands
						// the span from the first to the third jump to CatchApl, then both markers
						// restart. One or two jumps left at the end of the record produce no
						// amplitude.
						if(-1 == firstJump){
							firstJump = k;
						}
						else if(-1 == secondJump){
							secondJump = k;
						}
						else
						{
							CatchApl(firstJump,secondJump,k);
							firstJump = -1;
							secondJump = -1;
						}
						// Scanning resumes after the jump, since the loop's own i++ then moves
						// past k. Each sample can start at most one jump.
						i  = k;
						break;
 					}
				}
			}
		}
	}

	/**
	 * Measures peak-to-peak over the raw, signed samples from start up to end - 1. The spread is
	 * scaled by 0.006 and rounded to two decimals before being appended to aplList.
	 */
	void CatchApl(int start,int cur ,int end){

		Log.e(TAG,"------------CatchApl:-------------- "+ start+" "+end);
		ArrayList<Integer> catchRat = new ArrayList<>();
		for (int i = start; i < end; i++) {
			catchRat.add(resArray[i]);
			Log.e(TAG, "CatchApl: Add " + resArray[i]);
		}
		Collections.sort(catchRat);
		// Sorting puts the minimum first and the maximum last. Min -40 and max 100 give 140 *
		// 0.006 = 0.84.
		float temp = Math.abs(catchRat.get(0)-catchRat.get(catchRat.size()-1))*0.006f;
 		// Locale.US forces a '.' separator, so Float.valueOf can parse the formatted text in any
 		// device locale.
 		String s = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(temp);
 		aplList.add(Float.valueOf(s));

	}

	/**
	 * The 1 s tick consumes both lists, so each playback rebuilds them from the arrays. This copy
	 * includes the trailing 0 slot of rateArray, which shows as 75, and the trailing 0.0 of
	 * aplArray.
	 */
	void  ReadForData(){
 		aplList.clear();
		ratList.clear(); 
		if(rateArray!=null) {
			for (int i = 0; i < rateArray.length; i++) {
				ratList.add(rateArray[i]);
			}
		}
		if(aplArray!=null) {

			for (int i = 0; i < aplArray.length; i++) {
				aplList.add(aplArray[i]);
			}
		}
	}
	/**
	 * The receiver is normally already unregistered in onPause. Unregistering twice throws
	 * IllegalArgumentException, which the catch absorbs.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		sendBroadcast(new Intent("DRAW_DATA_NEED_FILTER").putExtra("flag", false));
		sendSetEcgPolicyIntent(3, 31);

		cancelAllTimer();
		recycleAllBitmap();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		try {
			unregisterReceiver(mGattUpdateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Drops messages still queued so none reaches views after destroy.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Used both on pause and destroy and when a playback reaches the end. Even that end therefore
	 * stops the heart-rate, warning and 60 s poll timers and closes the dialogs until the next
	 * resume. Threads are only interrupted, not joined.
	 */
	private void cancelAllTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (hreWarningTimer != null) {
			hreWarningTimer.cancel();
			hreWarningTimer = null;
		}
		cancelTimer_60s();
		if (timer1m != null) {
			timer1m.cancel();
			timer1m = null;
		}
		if (timer_1s != null) {
			timer_1s.cancel();
			timer_1s = null;
		}
		if (timerForNWHeartRate != null) {
			timerForNWHeartRate.cancel();
			timerForNWHeartRate = null;
		}
		if (timerForAlarm != null) {
			timerForAlarm.cancel();
			timerForAlarm = null;
		}
		if (mbt != null) {
			mbt.interrupt();
			mbt = null;
		}
		if (updataDataThread != null) {
			updataDataThread.interrupt();
			updataDataThread = null;
		}
		if (analyzeExceptionThread != null) {
			analyzeExceptionThread.interrupt();
			analyzeExceptionThread = null;
		}
		if (praiseDialog != null) {
			praiseDialog.cancel();
			praiseDialog = null;
		}
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		if (bufferDialog != null) {
			bufferDialog.cancel();
			bufferDialog = null;
		}
		 
	}
	
	/**
	 * mSurfaceView becomes null here, so nothing after destroy may draw through it.
	 */
	private void recycleAllBitmap() {
		if (mEcgBmp != null) {
			mEcgBmp.recycle();
			mEcgBmp = null;
		}
		if (mScreenBmp != null) {
			mScreenBmp.recycle();
			mScreenBmp = null;
		}
		if (mSurfaceView != null) {
			mSurfaceView.clearAnimation();
			mSurfaceView = null;
		}
	}

	/**
	 * Binds the views and wires the gain, speed and record buttons to the shared listener.
	 * getitem_id then binds the title views and posts the stored RSSI.
	 */
	private void getViewId() {
		share_textView = (TextView) this.findViewById(R.id.heart_share_textview);
		txtHeartRate = (TextView) this.findViewById(R.id.heart_set_textview);
		aplTips = (TextView) this.findViewById(R.id.apl_tips);
		txtWarningCount = (TextView) this.findViewById(R.id.heart_waringcoutn_tv);
		mSurfaceViewLayout = (RelativeLayout) this.findViewById(R.id.hte_GLSurfaceView_ecg);

		useriamge_tw = (TextView) this.findViewById(R.id.heart_userimage_tw);
		usertext_tw = (TextView) this.findViewById(R.id.heart_userimage_text);
		suggest_tw = (TextView) this.findViewById(R.id.heart_suggest_tv);
		evaluate_tw = (TextView) this.findViewById(R.id.heart_evaluate_tv);
		knowledge_tw = (TextView) this.findViewById(R.id.text_Box);
		explain_layout = (LinearLayout) this.findViewById(R.id.hte_explain_layout);
		// The explanation panel starts hidden.
		explain_layout.setVisibility(View.GONE);
		explainY_tw = (TextView) this.findViewById(R.id.hte_explainY_tv);
		explainX_tw = (TextView) this.findViewById(R.id.hte_explainX_tv);
		warningIv = (ImageView) this.findViewById(R.id.warning_iv);
		mDeviceNum = (TextView) this.findViewById(R.id.decvice_id_tv);
		readReportBtn = (ImageButton) this.findViewById(R.id.ecgReport_btn);
		ecg_warn_linear =(LinearLayout)findViewById(R.id.ecg_warn_linear);

		mAplOnce = (TextView) findViewById(R.id.amp_once);
		mAplOnce.setOnClickListener(listener);
		mAplTwice = (TextView) findViewById(R.id.amp_twice);
		mAplTwice.setOnClickListener(listener);
		mSpeedOnce = (TextView) findViewById(R.id.speed_once);
		mSpeedOnce.setOnClickListener(listener);
		mSpeedTwice = (TextView) findViewById(R.id.speed_twice);
		mSpeedTwice.setOnClickListener(listener);
		mRecordHeartRate = (TextView) findViewById(R.id.record_heart_rate);
		mRecordHeartRate.setOnClickListener(listener);
		testDataShow = (TextView) findViewById(R.id.test_data);
		aplTitle = (TextView)findViewById(R.id.apl_title);
		speedTitle = (TextView)findViewById(R.id.speed_title);

		boolean openMode = BaseApplication.userData.openMode;
		getitem_id();

	}
	private TextView mSpeedOnce,mSpeedTwice;
	private TextView mAplOnce,mAplTwice;
	private TextView aplTitle,speedTitle;
	/**
	 * The gain and speed buttons swap their two styles through share_textView as a temporary
	 * holder. The share button takes the first button's style, the first takes the second's, and
	 * the second takes the held one. The two buttons exchange looks, and share_textView keeps the
	 * first button's old style.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch(v.getId()){
				case R.id.amp_once:
					// Clicking the button already selected leaves everything as it is. Running the
					// swap again would flip the two styles back.
					if (1 == AplTimes) break;
					aplTitle.setText("增益(5mm/mv)");
					AplTimes = 1;
					mSurfaceView.setAPLOnce();
					share_textView.setTextColor(mAplOnce.getTextColors());
					share_textView.setBackground(mAplOnce.getBackground());

					mAplOnce.setTextColor(mAplTwice.getTextColors());
					mAplOnce.setBackground(mAplTwice.getBackground());

					mAplTwice.setTextColor(share_textView.getTextColors());
					mAplTwice.setBackground(share_textView.getBackground());
					break;
				case R.id.amp_twice:
					if (2 == AplTimes) break;
					aplTitle.setText("增益(10mm/mv)");
					AplTimes = 2;
					mSurfaceView.setAPLTwice();
					share_textView.setTextColor(mAplOnce.getTextColors());
					share_textView.setBackground(mAplOnce.getBackground());

					mAplOnce.setTextColor(mAplTwice.getTextColors());
					mAplOnce.setBackground(mAplTwice.getBackground());

					mAplTwice.setTextColor(share_textView.getTextColors());
					mAplTwice.setBackground(share_textView.getBackground());
					break;
				case R.id.speed_once:
					// Speed buttons only change how many points ECGData keeps, 1500 or 750, and
					// tell the view the new setting. Points already stored stay.
					if (1500 == MAX_POINT) break;
					speedTitle.setText("走速(25mm/s)");
					MAX_POINT = 1500;
					mSurfaceView.setSpeedOnce();
					share_textView.setTextColor(mSpeedOnce.getTextColors());
					share_textView.setBackground(mSpeedOnce.getBackground());

					mSpeedOnce.setTextColor(mSpeedTwice.getTextColors());
					mSpeedOnce.setBackground(mSpeedTwice.getBackground());

					mSpeedTwice.setTextColor(share_textView.getTextColors());
					mSpeedTwice.setBackground(share_textView.getBackground());
					break;
				case R.id.speed_twice:
					if (750 == MAX_POINT) break;
					speedTitle.setText("走速(50mm/s)");
					MAX_POINT = 750;
					share_textView.setTextColor(mSpeedOnce.getTextColors());
					share_textView.setBackground(mSpeedOnce.getBackground());

					mSpeedOnce.setTextColor(mSpeedTwice.getTextColors());
					mSpeedOnce.setBackground(mSpeedTwice.getBackground());

					mSpeedTwice.setTextColor(share_textView.getTextColors());
					mSpeedTwice.setBackground(share_textView.getBackground());

					mSurfaceView.setSpeedTwice();
					break;

				case R.id.ecgReport_btn:
					// The report needs a network and a valid account. Either check failing ends
					// the click with a toast.
					if (!HttpUtils.isNetworkAvailable(PlayHeartRecordActivity.this)) {
						UIUtil.setLongToast(
								PlayHeartRecordActivity.this,
								getResources().getString(R.string.no_network));						return;
					}
	                if(BaseApplication.userData.isValid == false){
	                	UIUtil.setLongToast(PlayHeartRecordActivity.this, BaseApplication.resource.getString(R.string.base_server_outdate7));
	                    return ;
	                }
					// The picker opens on yesterday, now minus 24 hours. Calendar months run 0 to
					// 11 and are passed as they are.
					Calendar cal=Calendar.getInstance();
					cal.setTimeInMillis(System.currentTimeMillis()-24*60*60*1000L);
					int year=cal.get(Calendar.YEAR);
					int month=cal.get(Calendar.MONTH);// 0~11
					int day=cal.get(Calendar.DAY_OF_MONTH);

					ReportDatePicker rdp=new ReportDatePicker(PlayHeartRecordActivity.this,year,month,day);
					rdp.show();
					break;

				case R.id.heart_share_textview:
					share_textView.setClickable(false);
					// The window screenshot is taken first. setCapture then makes the GL view
					// render its own bitmap, because a plain screenshot does not include the
					// surface's content, and mergeBitmap later paints that bitmap over the
					// screenshot.
					mScreenBmp = ScreenShotUtils.takeScreenShot(PlayHeartRecordActivity.this);
					setCapture(true);
					break;
				case R.id.heart_waringcoutn_tv:
					// Flag 1 marks a user click, so empty or failed results produce a toast, and
					// is_show_dialog makes a success open the detail dialog.
					if (!HttpUtils.isNetworkAvailable(getApplicationContext())) {
						UIUtil.setToast(PlayHeartRecordActivity.this, BaseApplication.resource.getString(R.string.check_network));//网络异常，请检查网络连接
						return;
					} else {
						showHintDialog();
						analyzeExceptionThread = new AnalyzeExceptionThread(EX_FLAG_FROM_1);
						analyzeExceptionThread.start();
						is_show_dialog = true;
					}
					break;
				case R.id.record_heart_rate:
					// A click is ignored while playback runs, from the click on (before the first tick
					// too) until its end clears timerForAlarm. This stops a second 40 ms alarm timer
					// from being stacked on the running one.
					if(timerForAlarm != null)
						return;
					// Refills the lists, starts the 40 ms sample ticks and the 1 s rate and
					// amplitude ticks, and restarts from the first sample.
					ReadForData();
					startAlarmTimer();
					set_voltage_timer();
					ecgSeq = 0;
					break;

			}
		}
	};

	private void getOnclick() {
		share_textView.setOnClickListener(listener);
		txtWarningCount.setOnClickListener(listener);
		readReportBtn.setOnClickListener(listener);
	}

    /**
     * Loads the current rate and warning count and posts their UI updates. The connection state is
     * pushed to the title only when it is not already connected.
     */
    private void initUI() {
        updateHeartRateData();
        updateHeartRateWarningData();
        updateHteWarningUI();
        if (GlobalStatus.getInstance().getBleState() != BluetoothProfile.STATE_CONNECTED) {
        	setBleState(GlobalStatus.getInstance().getBleState());
        }
    }

	private int getAverageHte() {
		if (mHteCount == 0) {
			return 0;
		}
		int sum = 0;
		for (int i = 0; i < mHteCount; i++) {
			sum += mDisplayHte[i];
		}
		return (int) (sum * 1.0f / mHteCount);
	}

	private void recordHeartRate() {
		Date date = mCalender.getTime();
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
		SharedPreferences settings = getSharedPreferences("HeartRateRecord", Context.MODE_PRIVATE);
		
		int seq = settings.getInt("recordSeq", -1);
		if (seq != -1) {
		}
		seq = 1;
		SharedPreferences.Editor editor = settings.edit();
		JSONArray ary = new JSONArray();
		for (int i = 0; i < ecgList.size(); i++) {
			ary.put(ecgList.get(i).toString());
			Log.e(TAG, "recordHeartRate: " + String.valueOf(ecgList.get(i)));
		}
		editor.putString("Record" + seq, ary.toString());
		editor.commit();
	}
	 
	private ArrayList<ValueEntry> getArraylist(){
		ArrayList<ValueEntry> lineList = new ArrayList<ValueEntry>();
		boolean loginMode = "guardian".equals(BaseApplication.userData.userRole);
		if (!loginMode) {
			String myName = BaseApplication.userData.myName;
			if (myName != null && myName.length() > 0) {
				List<WarningHteInfo> htList = warningHteManager.getWarnings(new Date(), myName);
		        if (htList.size() > 0) {
		            for (int i= 0; i < htList.size(); i++) {
		            	WarningHteInfo  info= htList.get(i);
		                Date htScanDate;
						try {
							htScanDate = DateUtilSDF.parse(info.minuteData, "yyyyMMddHHmmss");
							lineList.add(new ValueEntry(htScanDate.getTime(), info.heartRate));
						} catch (Exception e) {
						}
		            }
		        }
			}
		}
		return lineList;
	}
	
	private void showInteract(ArrayList<ValueEntry> lineList) {
		 praiseDialog = new HeartWDialog(this, lineList);
		 praiseDialog.show();
		 praiseDialog.setCancelable(false);
	}
	
	/**
	 * Guardians get HWDialog, other roles AlarmUserDialog. Any exception while showing it is
	 * swallowed.
	 */
	private void show_hwdiglog(){
		try {
			boolean loginMode =("guardian".equals(BaseApplication.userData.userRole));
			if (loginMode) {
				new HWDialog(this).show();
			} else {
				new AlarmUserDialog(this).show();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Sends the saved image file through the system chooser, titled with the activity title.
	 */
	private void shareImage(String path) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		share.putExtra(Intent.EXTRA_SUBJECT, "Share");
		Uri contentUri = Uri.fromFile(new File(path));
		share.putExtra(Intent.EXTRA_STREAM, contentUri);
		share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(share, getTitle()));
	}
	 
	/**
	 * Back finishes the activity and is still passed on to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void hideProgressBar() {
		UIUtil.setMessage(handler, HIDE_PROGRESS);
	}

	/**
	 * Cancelling the progress dialog leaves through QUIT_ACTIVITY, which starts the main screen
	 * and finishes this one.
	 */
	ECGProgressDialog.OnCancelCallback onCancelCallback =  new ECGProgressDialog.OnCancelCallback() {
		public void onCancel() {
			UIUtil.setMessage(handler, QUIT_ACTIVITY);
		}
	};

	public void quitActivity() {
		Intent intent = new Intent(PlayHeartRecordActivity.this, MainLayoutActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * The patch's state the title shows. Live ECG and heart rate are left out: this screen draws
	 * the record and shows its rates, and nothing here drains the live queue.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DataStorageService.ACTION_SHOW_WARNING_DIALOG);
		intentFilter.addAction("ACTION_GATT_CONNECTED");
		intentFilter.addAction("ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("ACTION_ALERT_SD_STATUS");
		intentFilter.addAction("ACTION_RESPONSE_BLE_STATE");
		intentFilter.addAction("ACTION_GATT_RSSI");
		intentFilter.addAction("com.valrovan.damingecg.UPDATE_VOLTEMP_FROM_SERVICE");
		return intentFilter; 
	}
	/**
	 * High priority, so the replay and Home-key broadcasts reach this receiver ahead of
	 * lower-priority ones. The close-system-dialogs action carries reason "homekey" when Home is
	 * pressed.
	 */
	private static IntentFilter makeAlarmIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();       
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);   
 		intentFilter.addAction(ACTION_ALARM);
		intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS); 
 		return intentFilter; 
	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread. It reads resArray and
	 * ecgSeq there without locks.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// On Home, notifications are cleared at once and again through CATCH_HOME. The other
			// branches below are checked independently of this one.
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra("reason");
				Log.e("homekey", "onReceive: " + reason);
				if ("homekey".equals(reason)) {
					UIUtil.setMessage(handler, CATCH_HOME);
					NotificationManager notificationManager = (NotificationManager) mContext
							.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancelAll();
 				}
			}

			if (DataStorageService.ACTION_SHOW_WARNING_DIALOG.equals(action)) {
				showUploadFailPromptDialog();
			} else if ("ACTION_GATT_CONNECTED".equals(action)) {
                // A new connection starts drawing from an empty buffer, reset under the same lock
                // onResume uses.
                setBleState(BluetoothProfile.STATE_CONNECTED);
				synchronized (lockResetECGView) {
					filter.reset();
					pointNumber = 0;
					queue.clear();
					isECGCanvasInitialized = false;
				}
            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {

                setBleState(BluetoothProfile.STATE_DISCONNECTED);
            } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
  
            } else if (ACTION_ALARM.equals(action)) {
				// A new array for each tick is needed because the handler reads it later, after
				// the next tick may already run.
				int[] draw = new int[10];
				int end = ecgSeq + 10;

				// Only a full batch of 10 that ends before the last slot is sent. With 1000
				// samples (length 1001), the batch at 990 ends at 1000 and is drawn, and the next
				// ends at 1010 and stops playback. With 1005 samples (length 1006), the last 5 are
				// never drawn.
				if (end < resArray.length) {
					for (; ecgSeq < end; ) {
						// ecgSeq + 10 - end equals ecgSeq - start, so draw gets indexes 0 to 9 in
						// order.
						draw[ecgSeq+10-end] = resArray[ecgSeq];
						ecgSeq++;
					}
				}
				Log.e(TAG, "run: ecgSeq " + ecgSeq);
				// Set even when no batch was copied, so ecgSeq always advances by exactly 10.
				ecgSeq = end;
				if (end < resArray.length) {
					UIUtil.setMessage(handler,UPDATE_CANVAS, draw);
				}else{
					// Clearing timerForAlarm frees the record button for another playback.
					// cancelAllTimer also stops the 1 s tick, so no more rates or amplitudes are
					// popped.
					cancelAlarmTimer();
					cancelAllTimer();
					ecgSeq = 0;
				}

			}  else if ("ACTION_ECG_DATA_AVAILABLE".equals(action)) {
                synchronized (queue) {
                    if (queue.size() >= OVERFLOW_NUMBER) {
                        resetEcgView();
                        return;
                    }

					int[] draw = intent.getIntArrayExtra("ECGData");

                    if (draw != null) {
                        for (int i = 0; i < draw.length; i++) {
							queue.offer(draw[i]);
                        }
                    }
                }
            } else if ("ACTION_ALERT_SD_STATUS".equals(action)) {
				// Posts the storage alert only when none is showing yet, so repeated broadcasts
				// don't stack dialogs.
				if (!sdChecker.isAlertShowed()) {
					UIUtil.setMessage(handler, ALERT_SD_STATUS);
				}
			} else if ("ACTION_RESPONSE_BLE_STATE".equals(action)) {
				// The state is stored globally first, so other screens see it, then shown here.
				GlobalStatus.getInstance().setBleState(intent.getIntExtra("data", 0));
                int bleState = GlobalStatus.getInstance().getBleState();
                setBleState(bleState);

			} else if ("ACTION_GATT_RSSI".equals(action)) {
                int rssi = intent.getIntExtra("data", 0);
                // A reading of 0 does not overwrite the stored value. The icon then shows the last
                // nonzero reading, or the zero icon if there has never been one.
                if (rssi != 0) {
                    GlobalStatus.getInstance().setRssi(rssi);
                }
				UIUtil.setMessage(handler,UPDATA_RSSI, GlobalStatus.getInstance().getRssi());
			 
			} else if ( "com.valrovan.damingecg.UPDATE_VOLTEMP_FROM_SERVICE".equals(action)) {
				GlobalStatus.getInstance().setVoltage(intent.getFloatExtra("voltage" , 0));
				voltage = GlobalStatus.getInstance().getVoltage();

			} else if ( "com.valrovan.damingecg.UPDATE_HEART_FROM_SERVICE".equals(action)) {
				int heart = intent.getIntExtra("heart", 0);
				if (heart > 0){
					Spannable spannable   =   new SpannableString(Integer.toString(heart)+"BPM");
					int big = (int) txtHeartRate.getTextSize() + 6, small = (int) txtHeartRate.getTextSize() - 6;
					spannable.setSpan(new AbsoluteSizeSpan(small), spannable.length() -3, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					spannable.setSpan(new ForegroundColorSpan(Color.BLACK), spannable.length() - 3, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(new AbsoluteSizeSpan(big), 0, spannable.length() - 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					txtHeartRate.setText(spannable);
					SharedPreferences settings = getSharedPreferences("MrDevice", Context.MODE_PRIVATE);
					String recordDeviceName = settings.getString("DeviceName", "null");
					countInvalid = 0;
					if(!recordDeviceName.equals("null")&&mDeviceNum.getText().length()<15){
						mDeviceNum.setText("设备号: " + recordDeviceName);
						bHasSetDeviceName = true;
					}
					if(!ble_rssi_tw.getText().toString().equals("已配对的设备")){
						ble_rssi_tw.setText("已配对的设备");
					}
				} else {
					countInvalid++;
					if (countInvalid > 5) {
						UIUtil.setLongToast(PlayHeartRecordActivity.this, BaseApplication.resource.getString(R.string.not_have_much_ecg));
					}
				}
			}
		}
	};
	
	/**
	 * Runs on Timer threads, so the work only reads data and posts messages. The rate is refreshed
	 * every 2.5 s, and warnings, evaluation and tips every 5 s after a 0.5 s delay. The result,
	 * compare and knowledge fields filled here are read again by the handler.
	 */
	private  void setTimerTask(){
		timer = new Timer(); 
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				updateHeartRateData();
			}
		}, 0, 2500);
		
		hreWarningTimer = new Timer();
		hreWarningTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				updateHeartRateWarningData();
				updateHteWarningUI();
				getResult();
				getcompare();
				getKnowledge();
				updateKnowledge(result, compare, knowledge);
			}
		}, 500, 5000);
	}

	/**
	 * Every 60 s after 0.5 s, a new download thread is started. The field keeps only the newest,
	 * so cancelAllTimer interrupts only that one.
	 */
	private void setNetWorkTimerTask() {
		timer1m = new Timer();
		timer1m.schedule(new TimerTask() {
			@Override
			public void run() {
				updataDataThread = new UpdataDataThread();
				updataDataThread.start();
			}
		}, 500, 60000);
	}

	private void cancelNetWorkTimer() {
		// The end of a playback has already cancelled and cleared it.
		if (timer1m != null) {
			timer1m.cancel();
		}
	}

	/**
	 * Takes one queued rate every 5 s, starting 20 ms after the first download could have filled
	 * the queue.
	 */
	private void startHeartRateTimer() {

		synchronized (lockHeartRateTimer) {
			timerForNWHeartRate = new Timer();
			timerForNWHeartRate.schedule(new TimerTask() {
				@Override
				public void run() {
					updateHeartRateFromQueue();
				}
			}, 5020, 5000);
		}
	}

	/**
	 * Cancels without clearing the fields; cancelAllTimer, which runs right after in onPause, sets
	 * them to null.
	 */
	private void cancelTimer() {
		if(timer != null) {
			timer.cancel();			
		}
		if (hreWarningTimer != null) {
			hreWarningTimer.cancel();
		}
		cancelTimer_60s();
	}

	private void updateHeartRateData() {
		mHeartRate = GlobalStatus.getInstance().getHeartRate();
		updateHeartRateUI();
	}

	private void updateHeartRateUI() {
		UIUtil.setMessage(handler, UPDATE_HEARTRATE);
	}
	private void updateHteWarningUI(){
		UIUtil.setMessage(handler, UPDATE_HTE_WARNING);
	}
	
	/**
	 * Counts today's stored warnings for the signed-in name, or 0 when there is no name.
	 */
	private void updateHeartRateWarningData() {
		String myname = BaseApplication.userData.myName;
		if(myname != null && myname.length() > 0) {
			mWarningHteCount = warningHteManager.getWarningCount(new Date(), myname);
		} else {
			mWarningHteCount = 0;
		}
	}

	private void mapping() {
		usertext_tw.setText(BaseApplication.userData.name);//名字
		
	}

	private void updateKnowledge(String result, String compare, String knowledge) {
		UIUtil.setMessage(handler, KNOWLEDGE, new Knowledge(result, compare, knowledge));
	}


	/**
	 * Only positive counts change the view. A count of 0 leaves the red background and the last
	 * count text in place.
	 */
	private void updateWarnCounts(Integer count) {
		if(count > 0 ){
			ecg_warn_linear.setBackgroundResource(R.drawable.cycle_red);
			mWarningHteCount=count;
			txtWarningCount.setText("异常次数" + count);
		}

	}

	private String result = null;
	private String compare = null;
	private String knowledge = null;
	private Boolean is_show_dialog = false;

	/**
	 * Thresholds on heartExceptionCount: 0 is none, 1 to 3 is few, and anything else, including
	 * negatives, uses the three-or-more text. "2" gives the small text, and "abc" is 0 through
	 * StringToInt.
	 */
	private String getResult() {
		int warningHte = StringToInt(BaseApplication.userData.heartExceptionCount);
		if (warningHte == 0) {
			result = BaseApplication.resource.getString(R.string.exception_times_zero);
		} else if (warningHte > 0 && warningHte < 4) {
			result = BaseApplication.resource.getString(R.string.exception_times_small_than_three);
		} else {
			result = BaseApplication.resource.getString(R.string.exception_times_overflow_three);
		}
		return result;
	}

	/**
	 * Same thresholds as getResult, applied to exceptionCount, choosing the good, usual or bad
	 * comparison text.
	 */
	private String getcompare() {
		int warningNum = StringToInt(BaseApplication.userData.exceptionCount);
		if (warningNum == 0) {
			compare = BaseApplication.resource.getString(R.string.heart_good);
		} else if (warningNum > 0 && warningNum < 4) {
			compare = BaseApplication.resource.getString(R.string.heart_usual);
		} else {
			compare = BaseApplication.resource.getString(R.string.heart_bad);
		}
		return compare;
	}

	private String getKnowledge() {
		knowledge = tipsUtil.getHeartTips();
		return knowledge;
	}

	/**
	 * One download round for the guardian view: alarm details, today's rates and samples, then the
	 * status and tips. Results reach the UI only through handler messages.
	 */
	class UpdataDataThread extends Thread {

		public void run() {
			super.run();

			// Any login mode other than 0 means offline, and no request is made.
			if (BaseApplication.userData.loginMode != 0) {//离线模式显示
				UIUtil.setMessage(handler, LOGIN_MODE_IS_OFFLINE);
				return;
			}
		
			String responseString1;
			String payload1 = "[{username:\"" + BaseApplication.userData.userName + "\",alertType:\"1\"}]";
			int networkType = BaseApplication.getNetworkType();
			// Alarm details are fetched only on a mobile network that is not limited to Wi-Fi. On
			// Wi-Fi and without a network the response stays null.
			if (networkType == BaseApplication.NW_TYPE_NONE || networkType == BaseApplication.NW_TYPE_WIFI) {
				responseString1 = null;
			} else {
				if (isUploadWifiOnly()) {
					handler.sendEmptyMessage(PROMPT_ONLY_WIFI);
					return;
				} else {
					responseString1 = Client.getAlarmDetail(payload1);
				}
			}

			String responseString2 = null;
			String payload2 = "[{username:\""
					+ BaseApplication.userData.userName + "\",language:\""
					+ MainLayoutActivity.currentLanguage + "\"}]";
			// The tips and data request goes out on Wi-Fi, or on mobile unless uploads are Wi-Fi
			// only. Without a network it stays null and the network-error message follows.
			if (networkType == BaseApplication.NW_TYPE_NONE || networkType == BaseApplication.NW_TYPE_WIFI) {
				if (networkType == BaseApplication.NW_TYPE_WIFI) {
					responseString2 = Client.getHeartRateTips(payload2);
				}
			} else {
				if (isUploadWifiOnly()) {
					UIUtil.setLongToast(PlayHeartRecordActivity.this,
							BaseApplication.resource.getString(R.string.only_wifi));
					return;
				} else {
					responseString2 = Client.getHeartRateTips(payload2);
				}
			}

			if (responseString2 == null) {
				UIUtil.setMessage(handler, ALARM_DEFAIL_WARNING);
			} else {
				// Since responseString1 is null on Wi-Fi, both being "0" can only happen on a
				// mobile network.
				if ("0".equals(responseString2) && "0".equals(responseString1)) {
					UIUtil.setMessage(handler, UPDATE_NOT_MESSAGE);
					return;
				}
				
				// Each alarm becomes a time and value pair. A malformed entry ends the loop,
				// keeping the entries read before it.
				if (responseString1 != null) {
					try {
						JSONArray ary = new JSONArray(responseString1);
						alarmDefail.clear();
						for (int i = 0; i < ary.length(); i++) {
							JSONObject jsonObject1 = ary.getJSONObject(i);
							Date htDate;
							htDate = DateUtilSDF.parse(jsonObject1.getString("alertDate"), "yyyy-MM-dd HH:mm:ss");
							ValueEntry entry = new ValueEntry(
									htDate.getTime(), StringToInt(jsonObject1.getString("value")));
							alarmDefail.add(entry);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			 
				try {
					JSONArray jsonArray = new JSONArray(responseString2);
					JSONObject jsonObject = jsonArray.getJSONObject(0);

					// Up to 12 comma-separated rates are smoothed into heartRateQueue, which the 5
					// s timer drains one at a time.
					addListToHeartQueue(getHeartRatesFrom(jsonObject.getString("heartRate")));
					mWarningHteCount = StringToInt(jsonObject.getString("alterCount"));
						mStatus = jsonObject.getString("status");
					dataList =jsonObject.getString("dataList");
 					JSONArray ary = new JSONArray(dataList);

						if(ary !=null && ary.length() > 0){


							for (int i = 0; i < ary.length(); i++) {

								int val = Integer.parseInt(ary.get(i).toString());

								// Each sample passes through the shared filter and then the queue
								// under one lock, so a reset cannot run between the two. A failure
								// on one sample only skips that sample.
								synchronized (queue) {
									try {
										filter.addData(val);
										queue.offer(filter.getOne());
									} catch (Exception e) {
									}
								}
							}
						}
 
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Status "1" and "2" both show the no-new-data toast and close the loading dialog;
				// "-1" shows the offline state. Any other status with an empty data list also
				// shows no new data.
				if (mStatus != null) {
					if (mStatus.equals("1")) {
						UIUtil.setMessage(handler, UPDATE_UNCONNECT);
					} else if (mStatus.equals("2")) {// 连接中，今天暂无数据
						UIUtil.setMessage(handler, UPDATE_C7);
					}
					else if (mStatus.equals("-1")) {//未连接

						UIUtil.setMessage(handler, UPDATE_OFF_LINE);
					}
					else if ( dataList.equals("[]")){
						UIUtil.setMessage(handler, UPDATE_UNCONNECT);
					}
				}
				// The evaluation texts are rebuilt from the current counts even when parsing
				// failed. UPDATE_NETWORK_DATE then closes the loading dialog.
				getResult();
				getcompare();
				getKnowledge();
				updateKnowledge(result, compare, knowledge);
				UIUtil.setMessage(handler, UPDATE_NETWORK_DATE);
			}
		}
	}

	private String dataList;
	/**
	 * One query for the alarm counts. from is EX_FLAG_FROM_0 for the 60 s timer and EX_FLAG_FROM_1
	 * for a click, and it decides whether empty or failed results are shown to the user.
	 */
	class AnalyzeExceptionThread extends Thread {
		private int from = 0;
		/**
		 * Set from the main thread when the user cancels the wait dialog. The thread checks it
		 * once, after the request returns, and then drops the result.
		 */
		private volatile boolean state = false;
		/**
		 * Starts at construction, so the first request's spacing is measured from when the thread
		 * was made.
		 */
		private Date first_date = new Date();
		public AnalyzeExceptionThread(int from) {
			this.from = from;
		}
		
		public void setCancel() {
			state = true;
		}
		
		public void run() {
			super.run();
			
			String responseString_exception;
            String payload3 = "[{username:\"" + BaseApplication.userData.userName + "\",language:\""
                    + MainLayoutActivity.currentLanguage+"\"}]";
            try {
            	responseString_exception = process("getAnalyzeExceptionNew", payload3);
			    // A cancelled query posts nothing and does not touch the shared counts.
			    if(state)
				    return;
                Program.logToSDCard("Time:" + DateUtilSDF.format(new Date(), "yyyy-MM-dd HH:mm:ss") + "   " + responseString_exception + "\n", "AnalyzeException.txt");
				// Both a null result and the text "null" count as no response. They post
				// HANDLER_EXCEPTION_NULL with the origin flag.
				if (responseString_exception != null && !"null".equals(responseString_exception)) {
				    JSONArray ja = new JSONArray(responseString_exception);
					if (ja.length() > 0) {
						JSONObject jsonObject = ja.getJSONObject(0);
						// outFlag "0" zeroes both counts and posts HANDLER_EXCEPTION_ZERO.
						if (jsonObject == null || jsonObject.getString("outFlag").equals("0")) {// 表示失败
							BaseApplication.userData.exceptionCount = "0";
							BaseApplication.userData.heartExceptionCount = "0";
							UIUtil.setMessage(handler, HANDLER_EXCEPTION_ZERO, from);
						} else {
							// On success the first list entry is handed to BaseApplication, and
							// HANDLER_EXCEPTION_WIN refreshes the icon from the counts.
							JSONArray ary = new JSONArray(jsonObject.getString("dataList"));
							if (ary.length() > 0) {
								BaseApplication.setExceptionList(ary.get(0).toString());
								UIUtil.setMessage(handler, HANDLER_EXCEPTION_WIN);
							} else {
								// An empty list zeroes the counts without posting a message.
								BaseApplication.userData.exceptionCount = "0";
								BaseApplication.userData.heartExceptionCount = "0";
							}
						}
					}
				} else {
					UIUtil.setMessage(handler, HANDLER_EXCEPTION_NULL, from);
				}
			} catch (Exception e) {
			}
		}
		
		/**
		 * Sends one socket request, or returns null when offline, without a network, or on mobile
		 * with Wi-Fi-only uploads on. It may then wait up to a second, as below.
		 */
		private String process(String method, String payload) throws Exception {
            if (BaseApplication.userData.loginMode != 0) {//离线模式显示
                return null;
            }
            String respnse = null;
            int networkType = BaseApplication.getNetworkType();
            if (networkType == BaseApplication.NW_TYPE_NONE || networkType == BaseApplication.NW_TYPE_WIFI) {
                if(networkType == BaseApplication.NW_TYPE_WIFI) {
                	respnse = BaseApplication.getSocketRequester().send(method, payload, BaseApplication.getNetworkType());
                } else {
                	respnse = null;
                }
            } else {
                // On mobile with Wi-Fi-only uploads, the prompt is shown and the wait dialog is
                // closed 2 s later through closeDialog.
                if (isUploadWifiOnly()) {
                    handler.sendEmptyMessage(PROMPT_ONLY_WIFI);
                    handler.postDelayed(closeDialog, 2000);
                    respnse = null;
                } else {
                    respnse = BaseApplication.getSocketRequester().send(method, payload, BaseApplication.getNetworkType());
                }
            }
            // 避免socket访问过于频繁，每两次访问之间有一定的时间间隔
			Date tmp = new Date();
			// With first_date set at construction, a request finishing within 2 s of it adds a 1 s
			// sleep. For example, at 1.5 s the thread sleeps 1 s before returning.
			if (tmp.getTime() - first_date.getTime() < 2000) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt from cancelAllTimer during the sleep makes the call return
					// null.
					return null;
				}
			}
			first_date = tmp;
            return respnse;
		}
	}

	/**
	 * Posted 2 s after the Wi-Fi-only prompt to close the click's wait dialog and drop it.
	 */
	private Runnable closeDialog =new Runnable() {
		@Override
		public void run() {
			if(bufferDialog != null) {
				bufferDialog.cancel();
				bufferDialog.dismiss();
				bufferDialog = null;
			}
			
		}
	};

	/**
	 * Closes the guardian loading dialog and drops it, unlike init_Dialog_cancel, which keeps the
	 * reference.
	 */
	private void closeLoadDialog() {
		if(init_Dialog != null) {
			init_Dialog.cancel();
			init_Dialog.dismiss();
			init_Dialog = null;
		}
	}

	/**
	 * Null, empty and non-numeric text all give 0. "12" gives 12, and "1.5" or "abc" give 0.
	 */
	private int StringToInt(String currentDay) {
		if (currentDay != null && !currentDay.equals("")) {
			try {
				return Integer.valueOf(currentDay);
			} catch (NumberFormatException e) {
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Stores the state first, because the handler reads mBleState when it builds the title text.
	 */
	private void setBleState(int state) {
		mBleState = state;
		UIUtil.setMessage(handler, UPDATA_BLE_STATE);
		UIUtil.setMessage(handler, UPDATA_BLE_STATES);
	}

	
	/**
	 * Locks the activity and lockBmps, so the capture callback cannot swap the ECG bitmap
	 * mid-merge. It returns false until both the screenshot and the ECG bitmap exist.
	 */
	public synchronized boolean mergeBitmap() {
		synchronized (lockBmps) {	
			if (mScreenBmp == null || mEcgBmp == null) {
				return false;
			}
			// The result has the screenshot's size. The ECG bitmap is drawn over it at the offset
			// setCapture measured.
			Bitmap combinedBmp = Bitmap.createBitmap(mScreenBmp.getWidth(),
					mScreenBmp.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(combinedBmp);
			canvas.drawBitmap(mScreenBmp, 0, 0, null);
			// Each source is recycled and cleared once drawn, so a second call without a new
			// capture returns false.
			mScreenBmp.recycle();
			mScreenBmp = null;
			canvas.drawBitmap(mEcgBmp, ecg_x, ecg_y, null);
			mEcgBmp.recycle();
			mEcgBmp = null;
			// The save and restore pair has no drawing between them and leaves the canvas as it
			// was.
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			boolean isok = ScreenShotUtils.savePic(combinedBmp, path_image);
			if (combinedBmp != null) {
				combinedBmp.recycle();
			}
			return isok;
		}
	}
	
	/**
	 * Stores the view's bitmap under the lock, reports the capture, and merges on a new thread,
	 * because saving a file should stay off the main thread.
	 */
	private void onECGCaptured(Bitmap b) {
		synchronized (lockBmps) {			
			mEcgBmp = b;
		}
		UIUtil.setMessage(handler, SHOW_CAPTURE_SUCCESS);
		mbt = new MergeBitmapThread();
		mbt.start();
	}

	/**
	 * Reports the saved or failed result back as SHARE_IMAGE.
	 */
	class MergeBitmapThread extends Thread {
		public void run() {
			boolean isok = mergeBitmap();
			UIUtil.setMessage(handler, SHARE_IMAGE, isok);
		}
	}

	private MergeBitmapThread mbt;

	/**
	 * Setting the flag to true records where the surface sits, then asks the view to render one
	 * frame for capture. The view returns it through onCaptured, which clears the flag.
	 */
	private void setCapture(boolean capture) {
		synchronized (lockCapture) {		
			mCapture = capture;
			if (mCapture) {
				int [] r = new int [2];
				
				// The surface's screen position becomes the point where mergeBitmap draws the ECG
				// bitmap.
				mSurfaceView.getLocationOnScreen(r);
				ecg_x = r[0];
				ecg_y = r[1];
				
			    Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

			    // The y position is moved up by the top of the window's visible frame. A surface
			    // at y 400 under a frame top of 60 is drawn at 340.
			    int statusBarHeight = frame.top;
				ecg_y -= statusBarHeight;
				
				mSurfaceView.redrawForCapture();
			}
		}
	}

	private Timer timer_1s = new Timer();
	private SaveDialog init_Dialog = null;
	private UpdataDataThread updataDataThread = null;
	/**
	 * Cancelling the guardian loading dialog leaves this screen for the main one.
	 */
	private SaveDialog.SaveCallBack saveCallBack = new SaveDialog.SaveCallBack() {
		
		@Override
		public void Cancel() {
			startActivity(new Intent(PlayHeartRecordActivity.this, MainLayoutActivity.class));
			init_Dialog_cancel();
			finish();
		}
	};

	private void showpreDialog() {
		if(("guardian".equals(BaseApplication.userData.userRole))){//监护者模式需要给message
			init_Dialog = new SaveDialog(this, saveCallBack);
			init_Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			init_Dialog.setMessage(BaseApplication.resource.getString(R.string.loading));
			init_Dialog.setIndeterminate(false);
			init_Dialog.setCancelable(false);
			init_Dialog.show();
		}
	}
	Timer timer_60s = null;
	/**
	 * Cancels but keeps the reference, so a later cancel is harmless.
	 */
	private void init_Dialog_cancel() {
		if (init_Dialog != null) {
			init_Dialog.cancel();
		}
	}

	private int checkBleState(String str) {
		int ret = BluetoothAdapter.STATE_DISCONNECTED;
		if ("2".equals(str)) {
			ret = BluetoothAdapter.STATE_CONNECTED;
		} else if ("-2".equals(str)) {
			ret = -2;
		} else {
			ret = BluetoothAdapter.STATE_DISCONNECTED;
		}
		return ret;
	}

	/**
	 * Broadcasts the drawing policy only when low-power mode reads 0. FROM 1 tags the sender.
	 */
	private void sendSetEcgPolicyIntent(int policy, int subPolicy) {
		if (settingInfo.getLowPower() == 0) {
			Intent ecgIntent = new Intent();
			ecgIntent.setAction("ACTION_SET_ECG_MODE");
			ecgIntent.putExtra("POLICY", policy);
			ecgIntent.putExtra("SUB_POLICY", subPolicy);
			ecgIntent.putExtra("FROM", 1);
			this.sendBroadcast(ecgIntent);
		}
	}

	private void resetEcgView() {
		synchronized (lockResetECGView) {
			UIUtil.setMessage(handler, UPDATE_SHOW_EXPlAIN, false);
			pointNumber = 0;
			queue.clear();
			mSurfaceView.reset();
			isECGCanvasInitialized = false;
		}
		synchronized (heartRateQueue) {
			heartRateQueue.clear();
		}
	}

	/**
	 * Moves one rate from the smoothed queue into mHeartRate per timer tick; an empty queue keeps
	 * the last rate.
	 */
	private void updateHeartRateFromQueue() {
		synchronized (heartRateQueue) {
			if (heartRateQueue.size() > 0) {
				mHeartRate = heartRateQueue.poll();
				updateHeartRateUI();
			}
		}
	}

	/**
	 * Null or empty text gives [0]. Otherwise the first 12 comma fields are parsed, and bad ones
	 * become 0. For example, "72,75,x" gives [72, 75, 0].
	 */
	private List<Integer> getHeartRatesFrom(String heartRates) {
		List<Integer> res = new ArrayList<Integer>();
		if (heartRates == null) {
			res.add(0);
			return res;
		}
		
		if ("".equals(heartRates)) {
			res.add(0);
			return res;
		} 
		
		String [] hrArray = heartRates.split(",");
		for (int i = 0; i < hrArray.length; i++) {
			if (i < 12) {
				res.add(StringToInt(hrArray[i]));
			}
		}
		return res;
	}

	/**
	 * Smooths a batch of rates against its own average of positive values. A value outside the
	 * band is replaced by the last valid value before it, or by the first valid one for leading
	 * entries. For [0, 80, 150, 78], the average is 308/3 = 102 and the band is 76.5 to 127.5, so
	 * the queue gets [80, 80, 80, 78]. An all-zero batch queues nothing.
	 */
	private void addListToHeartQueue(List<Integer> list) {
		int avg = getAverageFrom(list);
		int firstIndex = findFirstValidHeartRate(list);
		if (firstIndex != -1) {
			int firstValidHr = list.get(firstIndex);
			synchronized (heartRateQueue) {
				int curHr = firstValidHr;
				for (int i = 0; i < list.size(); i++) {
					int temp = list.get(i);
					if (isValidHeartRate(avg, temp)) {
						heartRateQueue.offer(temp);
						curHr = temp;
					} else {
						if (i < firstIndex) {
							heartRateQueue.offer(firstValidHr);
						} else {
							heartRateQueue.offer(curHr);
						}
					}
				}
			}
		}
	}

	/**
	 * Bounds are included. With an average of 80, rates 60 and 100 pass, and 59 and 101 fail.
	 */
	private boolean isValidHeartRate(int avg, int hr) {
		if (hr > avg * (1 + HEART_RATE_VALID_RANGE) || hr < avg * (1 - HEART_RATE_VALID_RANGE)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the index of the first rate inside the band, or -1 when the average is 0 or nothing
	 * fits.
	 */
	private int findFirstValidHeartRate(List<Integer> list) {
		int avg = getAverageFrom(list);
		if (avg == 0) {
			return -1;
		}
		for (int i = 0; i < list.size(); i++) {
			int hr = list.get(i);
			if (isValidHeartRate(avg, hr)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Averages only positive entries and truncates. [0, 70, 75] gives 72, and a list of zeros
	 * gives 0.
	 */
	private int getAverageFrom(List<Integer> list) {
		if (list == null || list.size() == 0) {
			return 0;
		} else {
			int res = 0;
			int count = 0;
			for (int i = 0; i < list.size(); i++) {
				int temp = list.get(i);
				if (temp > 0) {
					res = res + temp;
					count++;
				}
			}
			if (count == 0) {
				return 0;
			}
			return (int) (res*1.0f/count);
		}
	}
	
 	private boolean bHasSetDeviceName = false;

	/**
	 * Runs a silent exception query every 60 s, starting 0.5 s after resume.
	 */
	private void setTimerAnalyzeExceptionThread() {
		timer_60s = new Timer();
		timer_60s.schedule(new TimerTask() {
			@Override
			public void run() {
				analyzeExceptionThread = new AnalyzeExceptionThread(EX_FLAG_FROM_0);
				analyzeExceptionThread.start();
			}
		}, 500, 1000 * 60);
	}

	private void cancelTimer_60s() {
		if (timer_60s != null) {
			timer_60s.cancel();
			timer_60s = null;
		}
	}

	private SaveDialog bufferDialog;
	/**
	 * The wait dialog's cancel marks the running query cancelled so its answer is dropped. It also
	 * clears the field so no one interrupts it.
	 */
	SaveDialog.SaveCallBack bufferCallBack = new SaveDialog.SaveCallBack() {
		
		@Override
		public void Cancel() {
			bufferDialog.cancel();
			if(analyzeExceptionThread != null) {
				analyzeExceptionThread.setCancel();
				analyzeExceptionThread = null;
			}
		}
	};

 	/**
 	 * Each click builds a new wait dialog; its cancel goes through bufferCallBack.
 	 */
 	private void showHintDialog() {
		bufferDialog = new SaveDialog(this, bufferCallBack);
		bufferDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		bufferDialog.setMessage(BaseApplication.resource.getString(R.string.loading));
		bufferDialog.setIndeterminate(false);
		bufferDialog.setCancelable(false);
		bufferDialog.show();
	}
	/**
	 * The signal icon starts on the zero picture. The posted RSSI then puts it in its band, unless
	 * the user is a guardian.
	 */
	private void getitem_id() {

		titlebg_layout = (RelativeLayout) this.findViewById(R.id.heart_titlebg_layout);
		ble_rssi_image =  (ImageView) this.findViewById(R.id.item_rssi_image);
		ble_rssi_tw =  (TextView) this.findViewById(R.id.connect_status_tv);
		blerssi_tw = (TextView) this.findViewById(R.id.item_blerssi_tw);
		blevoltage_tw = (TextView) this.findViewById(R.id.item_blevoltage_tw);
		voltage_tw = (TextView) this.findViewById(R.id.voltage_tv);
		ble_rssi_image.setBackgroundResource(R.drawable.main_wave_zero);
		UIUtil.setMessage(handler,UPDATA_RSSI, GlobalStatus.getInstance().getRssi());

	}

	private int mTick=10;

	private void checkshowimage() {
		boolean loginMode =("guardian".equals(BaseApplication.userData.userRole));
		if(loginMode){//监护者模式
			titlebg_layout.setVisibility(View.GONE);
		}else{
			titlebg_layout.setVisibility(View.VISIBLE);
		}
	}
 
	/**
	 * Shows the saved device number, then starts 1 s ticks at once. Each tick reads the voltage,
	 * posts one rate and amplitude update, and counts mTick down.
	 */
	private void set_voltage_timer() {
		SharedPreferences settings = getSharedPreferences("MrDevice", Context.MODE_PRIVATE);
		String recordDeviceName = settings.getString("DeviceName", "null");
		if(!recordDeviceName.equals("null")){
			mDeviceNum.setText("设备号: " + recordDeviceName);
		}
 		timer_1s = new Timer();
		timer_1s.schedule(new TimerTask() {
			@Override
			public void run() {
 				voltage =  GlobalStatus.getInstance().getVoltage();
				UIUtil.setMessage(handler,UPDATA_VOLTAGE);
 				mTick--;
			}
		}, 0, 1000);

	}
	 
  	private String mRole_user = BaseApplication.userData.userRole;
 	private void tempRoleData() {
 		mRole_user = BaseApplication.userData.userRole;
 		showpreDialog();
 		set_voltage_timer();
 		checkshowimage();
 		mapping();
	}

 
    private float voltage;
 	/**
 	 * Stops the five background services by class; nothing in this activity calls it.
 	 */
 	public void stopServices(){
		stopService(new Intent(this,BleConnectionService.class));
		stopService(new Intent(this,BluetoothLeService.class));
		stopService(new Intent(this,DataStorageService.class));
		stopService(new Intent(this,UploadService.class));
		stopService(new Intent(this,FloatService.class));

		Log.e(TAG, "stopServices:");

	}

	/**
	 * Any stop finishes the activity, so coming back to it needs a new launch with the record
	 * extra.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		finish();
		Log.e("cancelAll", "onStop: " );

	}
}
