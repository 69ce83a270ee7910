/*
 * Shows another account's live ECG wave, heart rate, mental status, sleep times and heart
 * exception count, all kept fresh by timers that poll the server. Each minute UpdataDataThread
 * fetches alarms and heart-rate tips: heart rates are smoothed into heartRateQueue, and ECG
 * samples pass through filter into queue. A 40 ms timer broadcasts RLV_ACTION_ALARM, and the
 * receiver moves ten samples at a time to handler, which scrolls them into ECGData and draws them.
 * Separate timers pop one heart rate every 5 s, fetch sleep data every 10 min, and run
 * SelectUserThread and AnalyzeExceptionThread every minute. onResume starts every timer and
 * onPause cancels them, and the two queues are locked on themselves because worker threads and the
 * main thread both use them.
 */
package com.valrovan.damingecg.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.EcgPainterBase.ECGGLSurfaceView;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.data.SleepGraphData2;
import com.valrovan.damingecg.data.SlpData;
import com.valrovan.damingecg.data.ValueEntry;
import com.valrovan.damingecg.dialog.HWDialog;
import com.valrovan.damingecg.dialog.SaveDialog;
import com.valrovan.damingecg.global.Client;
import com.valrovan.damingecg.global.SettingInfo;
import com.valrovan.damingecg.tool.Tool;
import com.valrovan.damingecg.utils.DateUtil;
import com.valrovan.damingecg.utils.DateUtilSDF;
import com.valrovan.damingecg.utils.Filter;
import com.valrovan.damingecg.utils.HttpUtils;
import com.valrovan.damingecg.utils.Program;
import com.valrovan.damingecg.utils.UIUtil;
import com.valrovan.damingecg.view.ReportDatePicker;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchRelativeActivity extends BaseActivity {

	RelativeLayout mSurfaceViewLayout;
	ECGGLSurfaceView mSurfaceView;
	Filter filter = new Filter();
	/**
	 * Filtered ECG samples: filled by UpdataDataThread and drained ten at a time by
	 * mGattUpdateReceiver, always while synchronized on the queue itself.
	 */
	Queue<Integer> queue = new LinkedList<Integer>();
	private final int MAX_POINT = 1500;
	/**
	 * Newest-first ring of drawn points: index 0 holds the latest sample, and pointNumber counts
	 * the filled slots, at most MAX_POINT.
	 */
	float[] ECGData = new float[MAX_POINT];
	private Object lockResetECGView = new Object();
	/**
	 * ecg_x and ecg_y hold the surface view's position below the status bar, set by setCapture
	 * when a capture starts.
	 */
	int pointNumber = 0, ecg_x, ecg_y;
	boolean isECGCanvasInitialized = false;
	private static final String RLV_ACTION_ALARM = "com.valrovan.damingecg.activity.WatchRelativeActivity.ACTION_ALARM";
	private TextView txtWarningCount;
	private int mWarningHteCount = 0;
	private ImageButton readReportBtn;
	private String mAccoutCode = "";
	private TextView rlvMentalStatus;
	private TextView rlvHeartRate;
	private TextView rlvLightSleepTime;
	private TextView rlvDeepSleepTime;
	private TextView rlvUserName;
	private String relativeName;
	private final int RLV_ALARM_DEFAIL_WARNING = 11;
	private final int RLV_UPDATE_ROLE_DATA = 10;
	private final int RLV_UPDATE_HEARTRATE = 6;
	private final int RLV_UPDATE_SLP_DATA = 1990;
	private LinearLayout ecg_warn_linear;
	/**
	 * Rebuilt from the alarm reply on every UpdataDataThread run.
	 */
	private ArrayList<ValueEntry> alarmDefail= new ArrayList<ValueEntry>();
	private Object lockCapture = new Object();
	private boolean stopPainting = false;
	/**
	 * Read by the surface view through getCapture under lockCapture, and cleared again in
	 * onCaptured.
	 */
	private volatile boolean mCapture = false;
	private float mYGridValue = 0;
	private boolean mIsExplainShowed = false;
	private Bitmap mScreenBmp, mEcgBmp;
	private Object lockBmps = new Object();
	private Timer timer1m = new Timer();
	private UpdataDataThread updataDataThread = null;
	private List<SlpData> drawData;
	private String dataList;

	private Queue<Integer> heartRateQueue = new LinkedList<Integer>();
	/**
	 * Heart rates within ±25% of the positive average count as valid: an average of 80 accepts 60
	 * to 100.
	 */
	private static final float HEART_RATE_VALID_RANGE = 0.25f;
	/**
	 * Marks a periodic exception run, as opposed to EX_FLAG_FROM_1 for a run started by a tap,
	 * which must close the loading dialog.
	 */
	private final int RLV_FLAG_FROM_0 = 0;
	private AnalyzeExceptionThread analyzeExceptionThread ;
	Timer timer_60s = null;
	private Timer timer_10min;
	private Object lockHeartRateTimer = new Object();
	private Timer timerForAlarm; //定时发送广播以刷新心电波形
	private Timer timerForNWHeartRate = new Timer(); //定时从心率队列中读取心率更新到界面
	
	/**
	 * Registered with no handler, so onReceive runs on the main thread. It takes samples only when
	 * at least ten are queued, so a short queue simply waits for a later tick.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (RLV_ACTION_ALARM.equals(action)) {
				int waveData[]=new int[10];
				boolean flag = false;
				synchronized (queue) {
					if (queue.size()>=10){
						flag = true;
						for(int i=0;i<10;i++)
							waveData[i]=queue.poll();
					}
				}
				Log.e(TAG, "onReceive: "+flag+"queue.size() "+queue.size() );
				if (flag){
					// Hands the ten-sample chunk to handler as RLV_UPDATE_CANVAS for drawing.
					UIUtil.setMessage(handler,RLV_UPDATE_CANVAS,waveData);
				}
			}
		}
	};
	

	public WatchRelativeActivity() {
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_relative);
		Intent intent = this.getIntent();
		// The launching intent must carry extras: username is the relative used in every request,
		// and slpCountCode is the account code for sleep data and reports.
		relativeName = (String) intent.getExtras().get("username");
		mAccoutCode=(String) intent.getExtras().get("slpCountCode");
		mSurfaceView = (ECGGLSurfaceView) findViewById(R.id.rlv_ecg_vw);
		String userName = (String) intent.getExtras().get("familyname");
		getViewId();
		getOnclick();
		rlvUserName.setText(userName);

		// The surface view polls these callbacks: capture state, whether to pause, and the grid
		// value when painting stops.
		mSurfaceView.setCallback(new ECGGLSurfaceView.CanvasReadyCallback() {

			@Override
			public void notifyCanvasReady() {
				isECGCanvasInitialized = true;

			}

			@Override
			public boolean getCapture() {
				synchronized (lockCapture) {
					return mCapture;
				}
			}

			@Override
			public void onCaptured(Bitmap bmp) {
				setCapture(false);
			}

			@Override
			public boolean stopPainting() {
				return stopPainting;
			}

			@Override
			public void onPaintingStopped(float yGridValue) {
				// yGridValue is only stored while the explanation is not shown.
				if (!mIsExplainShowed) {
					mYGridValue = yGridValue;
				}
			}
		});

		// A tap toggles stopPainting, which the view reads through the callback's stopPainting().
		mSurfaceView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (stopPainting) {
					stopPainting = false;
				} else {
					stopPainting = true;
				}

			}
		});
		
	}
	private void getViewId() {
		mSurfaceViewLayout = (RelativeLayout)findViewById(R.id.rlv_hte_GLSurfaceView_ecg);
	    RelativeLayout.LayoutParams sflp=new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		txtWarningCount = (TextView) findViewById(R.id.rlv_heart_waringcoutn_tv);
		ecg_warn_linear = (LinearLayout) this.findViewById(R.id.rlv_ecg_warn_linear);
		readReportBtn = (ImageButton) this.findViewById(R.id.rlv_readReport_btn);
		rlvMentalStatus = (TextView) this.findViewById(R.id.rlv_mental_status);
		rlvHeartRate = (TextView) this.findViewById(R.id.rlv_heartrate_tv);

		rlvLightSleepTime = (TextView) this.findViewById(R.id.rlv_light_sleep);
		rlvDeepSleepTime = (TextView) this.findViewById(R.id.rlv_deep_sleep);
		rlvUserName =  (TextView) this.findViewById(R.id.rlv_decvice_id_tv);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Started before the reset below, but its first run only comes 500 ms later.
		setTimerAnalyzeExceptionThread();//定时读取异常数据
		// The filter, sample queue, point count and view are cleared together under the lock, so
		// the wave restarts empty after every resume.
		synchronized (lockResetECGView) {
			filter.reset();
			pointNumber = 0;
			queue.clear();
			mSurfaceView.reset();
			isECGCanvasInitialized = false;
		}
		mSurfaceView.onResume();
		setNetWorkTimerTask();
		startHeartRateTimer();
		startAlarmTimer();
		get_Sleepdata_timer();
		resetTimer();

		// Registered only after startAlarmTimer; that timer's first broadcast comes 200 ms later,
		// so this runs first.
		registerReceiver(mGattUpdateReceiver, makeAlarmIntentFilter());
	}
	private static IntentFilter makeAlarmIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		// High priority for the in-app alarm action that only this activity listens for.
		intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		intentFilter.addAction(RLV_ACTION_ALARM);
		return intentFilter;
	}
	@Override
	protected void onPause() {
		super.onPause();
		cancelNetWorkTimer();
		// The timers onResume starts again.
		timer_60s.cancel();
		synchronized (lockHeartRateTimer) {
			timerForNWHeartRate.cancel();
		}
		timer_10min.cancel();
		// mTimer is the SelectUserThread timer made in resetTimer.
		mTimer.cancel();

		if(timerForAlarm != null) {
			timerForAlarm.cancel();
			timerForAlarm = null;
		}

		// Matches the registerReceiver call in onResume, which registers the receiver again on the
		// next resume.
		unregisterReceiver(mGattUpdateReceiver);
	}
	/**
	 * Releases both bitmaps and drops mSurfaceView; after this, code that touches mSurfaceView
	 * must not run.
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
	 * A new Timer each time, because a cancelled java.util.Timer cannot schedule again. It fires
	 * after 500 ms and then every 60 s, and each tick starts a fresh UpdataDataThread.
	 */
	private void setNetWorkTimerTask() {
		timer1m = new Timer();
		timer1m.schedule(new TimerTask() {
			@Override
			public void run() {
				updataDataThread = new UpdataDataThread();
				updataDataThread.start();
			}
		}, 500, 1000 * 60);
	}

	/**
	 * Same pattern as the network timer: a new Timer, then a fresh periodic exception thread after
	 * 500 ms and every 60 s.
	 */
	private void setTimerAnalyzeExceptionThread(){
		timer_60s = new Timer();
		timer_60s.schedule(new TimerTask() {
			@Override
			public void run() {
				analyzeExceptionThread = new AnalyzeExceptionThread(RLV_FLAG_FROM_0); //读取异常数据
				analyzeExceptionThread.start();
			}
		}, 500, 1000 * 60);
	}



	/**
	 * When turned on, it records the view's window position by taking the status bar height
	 * (frame.top) off its screen y, then asks for a redraw. Example: view at screen y 300 with a
	 * 75-pixel status bar gives ecg_y 225.
	 */
	private void setCapture(boolean choice) {
		synchronized (lockCapture) {
			mCapture = choice;

			if (mCapture) {
				int[] l = new int[2];
				mSurfaceView.getLocationOnScreen(l);
				ecg_x = l[0];
				ecg_y = l[1];
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				int statusBarHeight = frame.top;
				ecg_y -= statusBarHeight;
				mSurfaceView.redrawForCapture();
			}
		}
	}



	/**
	 * Message code for drawing a ten-sample chunk.
	 */
	public final int RLV_UPDATE_CANVAS = 1;
	/**
	 * A broadcast every 40 ms after a 200 ms delay is 25 ticks a second, so up to 250 queued
	 * samples are drawn each second.
	 */
	private  void startAlarmTimer(){
		timerForAlarm = new Timer();
		timerForAlarm.schedule(new TimerTask() {
			@Override
			public void run()	{
				Intent intent = new Intent();
				intent.setAction(RLV_ACTION_ALARM);
				sendBroadcast(intent);
			}
		}, 200, 40);
	}
	private  void cancelNetWorkTimer() {
		timer1m.cancel();
	}




	/**
	 * Valid means within ±25% of the average of the positive values. Invalid entries are replaced:
	 * those before the first valid one by that first valid value, and later ones by the last valid
	 * value. Example: [0,80,84,120] has average 94 and range 70.5–117.5, so it queues
	 * [80,80,84,84]. If nothing is valid, nothing is queued.
	 */
	private void addListToHeartQueue(List<Integer> heartRates) {
		int averageValidHeartRate = getAverageFrom(heartRates);
		int firstValidIndex = findFirstValidHeartRate(heartRates);
		if (firstValidIndex != -1) {
			int firstValidHeartRate = heartRates.get(firstValidIndex);
			int preHeartRate = firstValidHeartRate;
			synchronized (heartRateQueue) {
                for(int i=0;i<heartRates.size();i++) {
                    int heartRate = heartRates.get(i);

                    if (isValidHeartRate(heartRate, averageValidHeartRate)) {
                        heartRateQueue.offer(heartRate);
                        preHeartRate = heartRate;
                    } else {
                        if (i < firstValidIndex) {
                            heartRateQueue.offer(firstValidHeartRate);
                        } else {
                            heartRateQueue.offer(preHeartRate);
                        }
                    }
                }
			}
		}
	}

	private int findFirstValidHeartRate(List<Integer> heartRates) {
		// An average of 0 means the list is empty or all values are zero or less, so there is no
		// valid rate.
		int averageValidHeartRate = getAverageFrom(heartRates);
		if (averageValidHeartRate == 0) {
			return -1;
		}
		for (int i = 0; i < heartRates.size(); i++) {
			int heartRate = heartRates.get(i);
			if (isValidHeartRate(heartRate, averageValidHeartRate)) {
				return i;
			}
		}

		return -1;
	}

	private boolean isValidHeartRate(int heartRate, int averageValidHeartRate) {
		// The average times 1.25 or 0.75 is a float, so the bounds are not rounded: 94 gives 70.5
		// to 117.5.
		return (heartRate <= (averageValidHeartRate * (1 + HEART_RATE_VALID_RANGE))) && (heartRate >= (averageValidHeartRate * (1 - HEART_RATE_VALID_RANGE)));
	}

	/**
	 * A null or empty string gives [0], which later yields no valid rate. Only the first 12
	 * comma-separated values are kept.
	 */
	private List<Integer> getHeartRatesFrom(String heartRateStringWithCommas) {
		List<Integer> heartRates = new ArrayList<Integer>();
		if (heartRateStringWithCommas == null) {
			heartRates.add(0);
			return heartRates;
		}
		if ("".equals(heartRateStringWithCommas)) {
			heartRates.add(0);
			return heartRates;
		}

		String[] heartRateStrings = heartRateStringWithCommas.split(",");
		for (int i = 0; i < heartRateStrings.length; i++) {
			String heartRateString = heartRateStrings[i];
			if (i < 12) {
				heartRates.add(Tool.StringToInt(heartRateString));
			}
		}
		return heartRates;
	}

	/**
	 * 有些值为0，只对大于0的值求平均
	 */
	private int getAverageFrom(List<Integer> values) {
		// Example: [0,70,80] averages the positive values to 75, and the float result is truncated
		// toward zero.
		if (values == null || values.size() == 0) {
			return 0;
		}
		int sum = 0;
		int num = 0;
		for (int i = 0; i < values.size(); i++) {
			int value = values.get(i);
			if (value > 0) {
				sum += value;
				num++;
			}
		}
		if (num == 0) {
			return 0;
		}
		return (int) (1.0f * sum / num);
	}

	/**
	 * One rate every 5 s, starting after 5020 ms, so a full list of 12 lasts 60 s, the same as the
	 * poll period.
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
	 * Pops one rate under the queue lock into mRlvHeartRate, which the handler then shows; an
	 * empty queue leaves the display as it was.
	 */
	private void updateHeartRateFromQueue() {
		synchronized (heartRateQueue) {
			if (heartRateQueue.size() > 0) {
				mRlvHeartRate = heartRateQueue.poll();
				UIUtil.setMessage(handler, RLV_UPDATE_HEARTRATE);
			}
		}
	}

	/**
	 * Each sleep entry counts as one minute: 135 deep entries show as 2小时 15分钟. Entries with other
	 * statuses are not counted.
	 */
	private void displaySlpData() {
		if (drawData == null) {
			return;
		}
		int lightSleepTime = 0;
		int deepSleepTime = 0;
		for (int i = 0; i < drawData.size(); i++) {
			if (drawData.get(i).getStatus() == SleepGraphData2.STATUS_DEEP) {
				deepSleepTime++;
			} else if (drawData.get(i).getStatus() == SleepGraphData2.STATUS_LIGHT) {
				lightSleepTime++;
			}
		}
		int mindeep = deepSleepTime % 60;
		int hourdeep = deepSleepTime / 60;
		int minlight = lightSleepTime % 60;
		int hourlight = lightSleepTime / 60;
		rlvLightSleepTime.setText(hourlight + "小时 " + minlight + "分钟");
		rlvDeepSleepTime.setText(hourdeep + "小时 " + mindeep + "分钟");
	}
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			int[] waveData=null;
			float[] newData=new float[10];
			switch (msg.what) {
				case RLV_UPDATE_CANVAS:
					waveData = (int[]) msg.obj;
					Log.e(TAG, "handleMessage: RLV_UPDATE_CANVAS"+waveData.length );
					if(waveData!=null&&waveData.length>=10) {
						Log.e(TAG, "handleMessage: RLV_UPDATE_CANVAS"+waveData.length );
						for (int i = 0; i < 10; i++)
							newData[i] = waveData[i] * 1.0f;
						// When more than 1490 points are stored, the shift starts at
						// pointNumber-11, so the ten oldest points fall off the end. Example: at
						// 1500, index 1489 moves to 1499 and the old 1490–1499 are lost. Otherwise
						// every stored point moves ten places right.
						if (pointNumber > MAX_POINT - 10) {
							for (int i = pointNumber - 10 - 1; i >= 0; i--) {
								ECGData[i + 10] = ECGData[i];
							}
						} else {
							if (pointNumber!=0)
								for (int i = pointNumber - 1; i >= 0; i--) {
									ECGData[i + 10] = ECGData[i];
								}
						}


						// The chunk is written reversed, so its last sample lands at index 0 and
						// newData[0] at index 9, keeping the array newest-first.
						for (int m = 0; m < 10; m++) {
							ECGData[10 - 1 - m] = newData[m];
						}
						// pointNumber grows in steps of ten from 0 and stops at MAX_POINT.
						pointNumber = pointNumber + 10;
						if (pointNumber >= MAX_POINT) {
							pointNumber = MAX_POINT;
						}
						mSurfaceView.drawECG(ECGData, pointNumber);
					}
					break;
				case RLV_UPDATE_HEARTRATE:
					rlvHeartRate.setText("心率: " + mRlvHeartRate);
					break;
				case RLV_UPDATE_SLP_DATA:
					displaySlpData();
					break;
				case 13335:// sleep poll: Wi-Fi only on another network, nothing asked
					UIUtil.setLongToast(WatchRelativeActivity.this,
							BaseApplication.resource.getString(R.string.only_wifi));
					break;
				case 13336:// sleep poll: no network, the poll showed its toast
					break;
				case 13337:// sleep poll: the reply could not be read
					UIUtil.setToast(WatchRelativeActivity.this,
							BaseApplication.resource.getString(R.string.network_err_in_sleep));
					break;
				case RLV_UPDATE_ROLE_DATA:
					displayRlvData();
					break;
				case RLV_ALARM_DEFAIL_WARNING:
					UIUtil.setToast(WatchRelativeActivity.this,
							BaseApplication.resource.getString(R.string.network_err_ecg));
					break;
				// The exception run has finished: close any loading dialog, change the count text
				// only when the shared count changed, and open the exception window only when a
				// tap asked for it.
				case RLV_HANDLER_EXCEPTION_WIN:
					if(bufferDialog != null){
						bufferDialog.cancel();
					}
					String tmp_hte_exception = BaseApplication.userData.rlvHeartExceptionCount;
					if (tmp_hte_exception != null ) {
						if(!tmp_hte_exception.equals(preWarnningCount) ) {
							txtWarningCount.setText("异常次数 " + tmp_hte_exception);
							preWarnningCount = tmp_hte_exception;
						}
					}
					if (btnShowClicked) {
						show_hwdiglog();//显示异常窗口
						btnShowClicked = false;
					}
					break;
				default:
					break;
			}
		};
	};
	/**
	 * The last count shown, used to skip setting the same text again.
	 */
	private String preWarnningCount = "0";

	private int mRlvStepCount = 0;
	private int mRlvHeartRate = 0;
	private int mRlvHteWarning = 0;
	private int mRlvMentalStress = 0;
	private int mRlvPostureData=0;
	private int mTumble = 0;
	private String serviceMentalStress = "-";//JAVA 算法得出的精神压力
	private String mSleep_Quotient = "";
	private float pnn_50 = 0;
	/**
	 * Fetches the relative's live summary only in login mode 0. On Wi-Fi it always asks, with no
	 * network it never asks, and on other networks it asks unless uploads are Wi-Fi-only. Only the
	 * first object of the reply is read.
	 */
	class SelectUserThread extends Thread {
		private boolean state=false;
		public void setCancel(){state=true;}
		@Override
		public void run() {
			super.run();
			String userinfo = null;
			JSONArray jsonArray = null;
			if(BaseApplication.userData.loginMode!=0) return;
			String req = "[{username:\"" + relativeName + "\",language:\"0\"}]";
			int mode = BaseApplication.getNetworkType();
			if (mode == BaseApplication.NW_TYPE_WIFI || mode==BaseApplication.NW_TYPE_NONE) {
				if (mode == BaseApplication.NW_TYPE_WIFI) {
					userinfo = Client.getRealTimeByUserInfo(req);
				}
			} else {
				if (isUploadWifiOnly()) {
					return;
				}
				userinfo = Client.getRealTimeByUserInfo(req);
			}
			// A null, empty or "0" reply leaves every field as it was and posts nothing.
			if (userinfo == null || "".equals(userinfo)) {
			} else if (userinfo.equals("0")) {

			} else {
				if(state)return;
				try {
					jsonArray = new JSONArray(userinfo);
					JSONObject obj = jsonArray.getJSONObject(0);
					DateUtil.set_floor_upper(
							Tool.StringToInt(obj.getString("age")),
							Tool.StringToInt(obj.getString("sex")));
					mRlvStepCount = Tool.StringToInt(obj.getString("stepsValue"));
					mRlvHeartRate = Tool.StringToInt(obj.getString("heartValue"));
					pnn_50 = Tool.StringToFloat(obj.getString("pnn50"));
					mRlvHteWarning = Tool.StringToInt(obj
							.getString("heartCount"));
					mRlvMentalStress = Tool.StringToInt(obj
							.getString("stressValue"));
					// Stress is worked out from heart rate and pnn50 only when both are non-zero;
					// otherwise it shows "平衡".
					if (mRlvHeartRate >0&&pnn_50!=0) {
						serviceMentalStress = DateUtil.check_mental_values(
								mRlvHeartRate, pnn_50);
					}else{
						serviceMentalStress="平衡";
					}
					mTumble = Tool.StringToInt(obj.getString("fallCount"));
					mSleep_Quotient = obj.getString("sleep");
					mRlvPostureData = Tool.StringToInt(obj.getString("pose"));
					String pose = obj.getString("poseName");
					// Whatever the numeric pose value was, a poseName of "lay" sets 23 and
					// anything else sets 0.
					if("lay".equals(pose)){
						mRlvPostureData = 23;
					}else{
						mRlvPostureData = 0;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Posted even after a JSON error, so the view shows the last stress value that was
				// set.
				UIUtil.setMessage(handler, RLV_UPDATE_ROLE_DATA);
			}
		}
	}

	/**
	 * 定时刷新报警、心率和心电数据
	*/
	
	class UpdataDataThread extends Thread {

		@Override
		public void run() {
			// Sends the alarm request and the tips request under the same network rule as
			// SelectUserThread.
			super.run();

			String alarmReply = null;
			String tipsReply = null;
			String alarmRequest = "[{username:\"" + relativeName
					+ "\",alertType:\"1\"}]";
			String tipsRequest = "[{username:\"" + relativeName
					+ "\",language:\"" + MainLayoutActivity.currentLanguage + "\"}]";
			Log.e(TAG,"UpdataDataThread "+ alarmRequest);
			int mode = BaseApplication.getNetworkType();
			if (mode == BaseApplication.NW_TYPE_WIFI || mode==BaseApplication.NW_TYPE_NONE) {
				if (mode == BaseApplication.NW_TYPE_WIFI) {
					alarmReply = Client.getAlarmDetail(alarmRequest);
				}
			} else {
				if (isUploadWifiOnly()) {
					return;
				}
				alarmReply = Client.getAlarmDetail(alarmRequest);
			}

			String loginName = BaseApplication.userData.userName;

			Log.e(TAG,"UpdataDataThread "+ tipsRequest);
			if (mode == BaseApplication.NW_TYPE_WIFI || mode==BaseApplication.NW_TYPE_NONE) {
				if (mode == BaseApplication.NW_TYPE_WIFI) {
					tipsReply = Client.getHeartRateTips(tipsRequest);
				}
			} else {
				if (isUploadWifiOnly()) {
					UIUtil.setLongToast(
							WatchRelativeActivity.this,
							BaseApplication.resource
									.getString(R.string.only_wifi));// 只允许WIFI上传
					return;
				}
				tipsReply = Client.getHeartRateTips(tipsRequest);

			}
			// With no network, tipsReply stays null, so this warning comes on every one-minute
			// run.
			if (tipsReply == null) { // 连接有问题 提示用户检查网络

				UIUtil.setMessage(handler, RLV_ALARM_DEFAIL_WARNING);

			} else {
				if("0".equals(tipsReply)&&"0".equals(alarmReply) ){
					Log.e(TAG,"UpdataDataThread userInfo return");//连接没问题，但服务器返回数据为0 0 则直接返回
					return;
				}

				// The list is cleared only after the reply parses as an array, so a bad entry
				// partway through leaves the list partly rebuilt.
				if (alarmReply!=null) {
					try {
						JSONArray jsonAlarm = new JSONArray(alarmReply);
						alarmDefail.clear();
						for (int i = 0; i < jsonAlarm.length(); i++) {
							JSONObject obj = jsonAlarm.getJSONObject(i);
							Date date = DateUtilSDF.parse(obj.getString("alertDate"), "yyyy-MM-dd HH:mm:ss");
							ValueEntry mValueEntry = new ValueEntry(date.getTime(),Tool.StringToInt(obj.getString("value")));
							alarmDefail.add(mValueEntry);
							Log.e(TAG,"UpdataDataThread  recieve Data");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				try{
					Log.e(TAG,"run: AddData" );
					JSONArray jsonArray = new JSONArray(tipsReply);
					JSONObject obj = jsonArray.getJSONObject(0);
					// Heart rates from the first tips object are smoothed into heartRateQueue
					// before the ECG samples in dataList are read.
					addListToHeartQueue(getHeartRatesFrom(obj.getString("heartRate")));
					mWarningHteCount = Tool.StringToInt(obj.getString("alterCount"));
					dataList = obj.getString("dataList");

					JSONArray jsonArray1 =new JSONArray(dataList);
					if (jsonArray1.length()>0){
						for (int j=0;j<jsonArray1.length();j++){
							int p=Integer.parseInt(jsonArray1.get(j)+"");
							// Each sample passes through the filter, and its output is queued
							// under the same lock the receiver uses; a sample that fails inside
							// this block is skipped.
							synchronized (queue) {
								try {
									filter.addData(p);
									queue.offer(filter.getOne());
								}catch (Exception e){}
							}
						}
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	// HWDialog
	private void show_hwdiglog() {
		// Any error while building or showing the dialog is swallowed.
		try {
			HWDialog mDialog = new HWDialog(this, true);
			mDialog.show();
		} catch (Exception e) {

		}
	}

	private void displayRlvData() {
		rlvMentalStatus.setText(serviceMentalStress);
	}

	/**
	 * 是否仅允许WIFI上传
	 */
	@Override
	public boolean isUploadWifiOnly() {
		SettingInfo mInfo = new SettingInfo(this,
				BaseApplication.userData.myName);
		// 获取手机上传设置
		int internettip = mInfo.getUploadNetwork();
		if (internettip == 1) {
			return true;
		} else {
			return false;
		}
	}

	private SaveDialog bufferDialog;
	private boolean btnShowClicked = false;

	/**
	 * A spinner that the back key cannot cancel; only bufferCallBack or closeDialog end it.
	 */
	private void showHintDialog() {
		bufferDialog = new SaveDialog(this, bufferCallBack);
		bufferDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		bufferDialog.setMessage(BaseApplication.resource
				.getString(R.string.loading));

		bufferDialog.setIndeterminate(false);
		bufferDialog.setCancelable(false);
		bufferDialog.show();
	}

	/**
	 * 控件事件
	 */
	private void getOnclick() {
		ecg_warn_linear.setOnClickListener(listener);
		readReportBtn.setOnClickListener(listener);
	}
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			
			// Needs a network. It shows the loading dialog, sets btnShowClicked so the result
			// opens the exception window, and starts a tapped run.
			case R.id.rlv_ecg_warn_linear:
				if (!HttpUtils
						.isNetworkAvailable(getApplicationContext())) {
					UIUtil.setToast(
							WatchRelativeActivity.this,
							BaseApplication.resource
									.getString(R.string.check_network));
					return;
				}
				// 开始请求数据
				showHintDialog();
				btnShowClicked = true;

				analyzeExceptionThread = new AnalyzeExceptionThread(EX_FLAG_FROM_1);//获取异常数据
				analyzeExceptionThread.start();
				break;
			case R.id.rlv_readReport_btn:
				if (!HttpUtils.isNetworkAvailable(WatchRelativeActivity.this)) {
					UIUtil.setLongToast(WatchRelativeActivity.this,
							getResources().getString(R.string.no_network));
				} else {
					if(BaseApplication.userData.isValid==false){
						UIUtil.setLongToast(WatchRelativeActivity.this,
								BaseApplication.resource
										.getString(R.string.base_server_outdate7));
						return;
					}
					//观察阅读按钮点击   用于打开选择日期
					Calendar c = Calendar.getInstance();
					// The date picker starts on yesterday, 24 hours before now.
					c.setTimeInMillis(System.currentTimeMillis() - (1 * 24 * 60 * 60 * 1000));
					int Year = c.get(Calendar.YEAR);
					int Month = c.get(Calendar.MONTH);
					int Day = c.get(Calendar.DAY_OF_MONTH);

					ReportDatePicker dp = new ReportDatePicker(WatchRelativeActivity.this, Year, Month, Day,
							relativeName, mAccoutCode);
					dp.show();
				}
				break;
			default:
				break;
			}
		}
	};
	
	private String TAG = "WatchRelative ";
	/**
	 * 定时获取睡眠数据
	 */
	private void get_Sleepdata_timer() {
		if (timer_10min!=null) {
			timer_10min.cancel();
			timer_10min=null;
		}
		 timer_10min =new Timer();
		 timer_10min.schedule(new TimerTask() {
			
			@Override
			public void run() {
				
				int net_mode = BaseApplication.getNetworkType();
				Date curDate = new Date();
				String sleepRequest = "[{accountCode:\"" + mAccoutCode + "\","
						+"startTime:\""+DateUtilSDF.format(new Date(curDate.getTime()-24*3600*1000),"yyyy-MM-dd HH:mm:ss")+"\"," 
						+"endTime:\""+DateUtilSDF.format(curDate,"yyyy-MM-dd HH:mm:ss")+"\"}]";
				Log.e(TAG,"get_Sleepdata_timer: "+sleepRequest);
				try {
				String json_result =null;
				
					if (net_mode == BaseApplication.NW_TYPE_WIFI|| net_mode==BaseApplication.NW_TYPE_NONE) {
						if (net_mode == BaseApplication.NW_TYPE_WIFI) {
							json_result = BaseApplication.getSocketRequester().send(
									"getSleepStatisticsData", sleepRequest,
									BaseApplication.getNetworkType());
						} else {
							UIUtil.setMessage(handler, 13336);
							UIUtil.setLongToast(BaseApplication.mContext,// 无网络提示
									BaseApplication.resource
											.getString(R.string.no_network));
						}
					} else {
						if (isUploadWifiOnly()) { // 仅wifi模式
							UIUtil.setMessage(handler, 13335);
						} else {
							json_result = BaseApplication.getSocketRequester()
									.send("getSleepStatisticsData", sleepRequest,
											BaseApplication.getNetworkType());
						}
					}
					
					// A null or "Timeout" reply returns quietly and keeps the previous drawData.
					if (json_result == null || json_result.equals("Timeout")) {
						return;
					}
					if (drawData != null) {
						drawData.clear();
					} else {
						drawData = new ArrayList<SlpData>();
					}
					Log.e(TAG, "get_Sleepdata_timer: json result " +json_result );
					JSONArray jsonArray = new JSONArray(json_result);
					JSONObject jsonObject = jsonArray.getJSONObject(0);
					JSONArray jsonArray2 = new JSONArray(jsonObject.getString("dataList"));
					// Only the first inner array of dataList holds the points; the time of each
					// point gets ".000" added.
					JSONArray jsonArray3 = (JSONArray) jsonArray2.get(0);

					System.out.println("json result : " + json_result);
					if (jsonArray3.length() > 0) {
						for (int i = 0; i < jsonArray3.length(); i++) {
							JSONObject drawdata_j_obj = (JSONObject) jsonArray3.get(i);
							System.out.println("draw data : " + drawdata_j_obj.toString());
							String drawdata_time = drawdata_j_obj.getString("time") + ".000";
							// A status that is not an Integer throws here, and the catch posts
							// 13337.
							int drawdata_status =  (Integer)drawdata_j_obj.get("status");
							System.out.println("draw data : " + drawdata_time + "   " + drawdata_status);
							drawData.add(new SlpData(drawdata_time, drawdata_status));
						}
					}
					// An empty result posts nothing, so the sleep text keeps its old value.
					if(drawData!=null&&drawData.size()>0)
						handler.sendEmptyMessage(RLV_UPDATE_SLP_DATA);

				}catch (Exception e){
					e.printStackTrace();
					UIUtil.setMessage(handler, 13337);
				}
			}
		}, 0, 1000 * 60 * 10);
	}	
	private Timer mTimer;
	/**
	 * Starts a SelectUserThread at once and then every 60 s (20 × 1000 × 3 ms).
	 */
	private void resetTimer(){
		try {
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					new SelectUserThread().start();
				}
			}, 0, 20 * 1000 * 3);
		} catch (NullPointerException e) {

		}
	
	}
	// 按返回键 关闭窗口
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Nulling the field lets onPause, which runs after finish, skip this timer.
			if(timerForAlarm != null) {
				timerForAlarm.cancel();
				timerForAlarm = null;
			}
			WatchRelativeActivity.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Message code for a finished exception run.
	 */
	public final int RLV_HANDLER_EXCEPTION_WIN = 1001;
	/**
	 * Marks a run started by tapping the warning area.
	 */
	private final int EX_FLAG_FROM_1 = 1;
	/**
	 * 读取异常数据
	 */
	class AnalyzeExceptionThread extends Thread {
		private int from = 0;
		private volatile boolean state = false;
		private Date first_date = new Date();
		public AnalyzeExceptionThread(int flagFrom) {
			super();
			from = flagFrom;
		}
		public void setCancel(){state = true;}

		@Override
		public void run() {
			super.run();
			int idx = 0;
			String result = null;
			String exceptionRequest = "[{username:\"" + relativeName + "\","+
					"language:\"" + MainLayoutActivity.currentLanguage + "\"}]";
			Log.e(TAG,"AnalyzeExceptionThread: "+exceptionRequest );
			try {
				result = process("getAnalyzeExceptionNew", exceptionRequest);
				// Set by bufferCallBack when the user cancels the dialog, so a cancelled run stops
				// before logging or updating counts.
				if (state) return;

				Program.logToSDCard("Time:"+DateUtilSDF.format(new Date(),"yyyy-MM-dd HH:mm:ss")+"   "+result+"\n","AnalyzeException.txt");
				if (result != null && !"null".equals(result)) {
					JSONArray baseArray = new JSONArray(result);
                    if (baseArray.length()>0){
						JSONObject jsonObject = baseArray.getJSONObject(idx);
						if (jsonObject==null||jsonObject.getString("outFlag").equals("0"))
							return;
						JSONArray jsonArray = new JSONArray(jsonObject.getString("dataList"));
						if (jsonArray.length() <= 0) {
							BaseApplication.userData.rlvExceptionCount = "0";
							BaseApplication.userData.rlvHeartExceptionCount = "0";
						} else {
							Log.e(TAG,"AnalyzeExceptionThread "+jsonArray.length()+BaseApplication.userData.rlvExceptionCount+BaseApplication.userData.rlvHeartExceptionCount);

							BaseApplication.setExceptionList(jsonArray.get(idx).toString(),true);
							UIUtil.setMessage(handler,RLV_HANDLER_EXCEPTION_WIN);
						}
					}

				}
			} catch (Exception e) {
			} finally {
				// A tapped run closes its loading dialog and drops the tap also when no list came
				// back (outFlag 0, an empty list, no reply), so no later periodic run opens it.
				if (from == EX_FLAG_FROM_1) handler.post(closeDialog);
			}
		}

		private String process(String urlKey, String data) throws Exception {
			// Returns null outside login mode 0. On Wi-Fi it always sends, with no network it
			// never sends, and on other networks it sends unless uploads are Wi-Fi-only.
			if(BaseApplication.userData.loginMode!=0) return null;
			String result = null;
			int mode = BaseApplication.getNetworkType();
			if (mode == BaseApplication.NW_TYPE_NONE || mode == BaseApplication.NW_TYPE_WIFI) {
				if (mode == BaseApplication.NW_TYPE_WIFI) {
					result = BaseApplication.getSocketRequester().send(urlKey,
							data, BaseApplication.getNetworkType());
				}
			} else {
				// In Wi-Fi-only mode no request is sent, and the loading dialog is closed 2 s
				// later, or when a tapped run ends.
				if (isUploadWifiOnly()) { // 仅wifi模式
					handler.postDelayed(closeDialog,2000);
				} else {
					result = BaseApplication.getSocketRequester().send(urlKey,
							data, BaseApplication.getNetworkType());
				}
			}
			Date curDate = new Date();
			// first_date is set when the thread is built, and each thread calls process once, so
			// the gap is normally under 2 s and the run sleeps 1 s before returning. An interrupt
			// returns null and drops the reply.
			if(curDate.getTime()-first_date.getTime()<2000){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return null;
				}
			}
			first_date = curDate;
			return result;
		}
	}


	/**
	 * Closes the dialog and marks the running exception thread cancelled. The thread still
	 * finishes its request but updates nothing after it.
	 */
	SaveDialog.SaveCallBack bufferCallBack = new SaveDialog.SaveCallBack() {
		@Override
		public void Cancel() {
			bufferDialog.cancel();
			if(analyzeExceptionThread!=null) {
				analyzeExceptionThread.setCancel();
				analyzeExceptionThread=null;
			}
		}
	};

	/**
	 * Posted to handler, so it runs on the main thread. A second run finds bufferDialog null and
	 * only clears btnShowClicked.
	 */
	private Runnable closeDialog = new Runnable() {
		@Override
		public void run() {
			if(bufferDialog!=null){
				bufferDialog.cancel();
				bufferDialog.dismiss();
				bufferDialog = null;
			}
			btnShowClicked = false;// the tap's run is over
		}
	};


}
