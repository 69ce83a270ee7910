/*
 * Shows the current account's sleep over the last 24 hours: a graph, deep, light and valid sleep
 * totals, and tips. It also offers actions to refresh, open a report, share a screenshot or open a
 * sleep-quality dialog. Each onResume restarts a 10-minute timer whose first run fires at once.
 * That run either loads stored records through SlpDataManager or, for a guardian viewing another
 * account, asks the server with getSleepStatisticsData and parses the reply with sleepReply. Both
 * paths fill drawData, hand it to the SleepView and post UPDATE_SLP_DATA, and the Handler then
 * tallies the states on the main thread. The timers, broadcast receiver and screenshot thread
 * mostly report back by posting message codes to that Handler, and onDestroy cancels the timers
 * and thread and unregisters the receiver.
 */
package com.valrovan.damingecg.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.adapter.SleepNewAdapter;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.data.SleepGraphData2;
import com.valrovan.damingecg.data.SlpData;
import com.valrovan.damingecg.dialog.SaveDialog;
import com.valrovan.damingecg.dialog.SleepQualityDialog;
import com.valrovan.damingecg.manager.SlpDataManager;
import com.valrovan.damingecg.service.DataStorageService;
import com.valrovan.damingecg.service.GlobalStatus;
import com.valrovan.damingecg.utils.DateUtilSDF;
import com.valrovan.damingecg.utils.Program;
import com.valrovan.damingecg.utils.SDChecker;
import com.valrovan.damingecg.utils.ScreenShotUtils;
import com.valrovan.damingecg.utils.UIUtil;
import com.valrovan.damingecg.view.SleepSketchView;
import com.valrovan.damingecg.view.SleepView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SleepNewActivityTemp extends BaseActivity{
	/**
	 * Sleep entries from whichever source ran last. It starts null, so the SleepView built in
	 * onCreate holds null until a fetch calls setDrawData.
	 */
	private List<SlpData> drawData;
	private SleepView slpView;
	private TextView deep_sleep;
	private TextView light_sleep;
	private TextView valid_sleep;
	private TextView sleepClickToDetailTv;
	/**
	 * Message codes for the Handler below; each what value selects one branch. The raw values
	 * 13335 to 13337 used further down are codes of the same kind without names.
	 */
	public static final int UPDATE_DATA_GRAPH = 1;
	private static final int UPDATE_SLP_DATA = 94443;
	private final int UPDATE_DATA_KNOWLEDGE = 3;
	private final int UPDATE_NOTHING = 4;
	private final int UPDATE_DATA_WRANNING = 5;
	private final int ALERT_SD_STATUS = 30;
	private final int UPDATA_BLE_STATE = 40;
	private final int SHARE_IMAGE = 50;
	private final int SHOW_CAPTURE_SUCCESS = 51;
	private static final int UPDATA_VOLTAGE = 20;
	private static final int UPDATA_RSSI = 21;
	private static final int UPDATA_BLE_STATES = 301;
	private static final int UPDATE_TIPS = 2165;
	private TextView usertext_tw;
	private TextView suggest_tw;
	private TextView evaluates_tw;
	private TextView knowledge_tw;
	private String suggest;
	private String evaluates;
	private String knowledge;
	private ListView listView;
	private SleepNewAdapter sleepNewAdapter;
	private RelativeLayout result_tw;
	private RelativeLayout titlebg_layout;
	private LinearLayout more_lly;
	private TextView more_tv;
	private LinearLayout refresh_lly;
	private LinearLayout report_lly;
	private LinearLayout share_lly;
	private Timer timer_1s;
	private Timer timer_10min;
	private float voltage;
	/**
	 * Fixed file that ScreenShotThread saves the screenshot to and that shareImage sends.
	 */
	private String path_image = Program.getSDLangLangImagePath()+"/sleep_image.png";
	private ScreenShotThread sst;
	private SaveDialog uploaDialog = null;
	SDChecker sdChecker = new SDChecker(this,
			10, BaseApplication.userData.myName);
	SDChecker sdAlert = new SDChecker(this);
	/**
	 * Last Bluetooth state passed to setBleState, as a BluetoothProfile constant.
	 */
	private int mBleState = 0;
	/**
	 * Screenshot taken on the main thread and read by ScreenShotThread; cancelAllTimer recycles
	 * it.
	 */
	private Bitmap mScreenBitmap = null;
	private boolean first_come_in = false;
	/**
	 * Whether the more menu is open; show_lly() flips it and set_gone_lly() clears it.
	 */
	private boolean show_lly = false;

	private boolean canTouch = true;
	private int UPDATE_UNCONNECT = 4855;
	private int UPDATE_C7 = 4856;
	private String mRole_user = BaseApplication.userData.userRole;
	/**
	 * Counts of deep and light entries from the last UPDATE_SLP_DATA, where each entry stands for
	 * one minute.
	 */
	private int deepSlpTime = 0;
	private int lightSlpTime = 0;
	private SharedPreferences sp;
	private SlpDataManager slpManager;

	/**
	 * Keeps the first 16 characters; a string of 16 or fewer comes back unchanged, and null throws
	 * NullPointerException.
	 */
	private String sbuStirng(String textapp) {//长度控制在16个字符之内
		if (textapp.length() > 16) {
			return textapp.substring(0, 16);
		} else {
			return textapp;
		}
	}

	/**
	 * Called from the 1 s timer thread, so it fetches the tip there and leaves setting the text
	 * views to the UPDATE_TIPS branch on the main thread.
	 */
	private void loadAdapter() {
		knowledge = getTips();
		handler.sendEmptyMessage(UPDATE_TIPS);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The portrait and no-title requests come before setContentView, because
		// requestWindowFeature must be called before content is added.
		setFullScrean();
		setContentView(R.layout.activity_sleepitem);
		uploaDialog = null;
		sp = this.getSharedPreferences("sleepData_llx", Context.MODE_PRIVATE);
		slpManager = new SlpDataManager(this);
		// slpView must exist before getViewID, which sizes it and adds it to the layout.
		slpView = new SleepView(this, drawData);
		getViewID();
		getOnclick();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen. The timers restart, so each resume triggers an
		// immediate fetch, and initUI registers the receiver again for non-guardians.
		showUploadFailPromptDialog();
		tempRoleData();
		init();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (uploaDialog != null) {
			uploaDialog.dismiss();
			uploaDialog = null;
		}
		// Timers are cancelled before callbacks are removed, so no timer tick can queue a new
		// message afterwards.
		cancelAllTimer();
		// unregisterReceiver throws IllegalArgumentException when the receiver was never
		// registered, as for a guardian, hence the catch.
		try {
			unregisterReceiver(mGattUpdateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Toggles the more menu between visible and gone.
	 */
	private void show_lly() {
		show_lly = !show_lly;
		if (show_lly) {
			more_lly.setVisibility(View.VISIBLE);
		} else {
			more_lly.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the menu only when it is open, keeping the flag in step with the view.
	 */
	private void set_gone_lly() {
		if (show_lly) {
			more_lly.setVisibility(View.GONE);
			show_lly = false;
		}
	}

	private void init() {
		initUI();
	}

	private void initUI() {
		// Guardians get no receiver, no SD check and no Bluetooth state. For other roles, a state
		// other than connected is pushed through setBleState at once; a connected state waits for
		// broadcasts.
		if (!"guardian".equals(BaseApplication.userData.userRole)) {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
			sdChecker.checkAndAlert();
			if (GlobalStatus.getInstance().getBleState() != BluetoothProfile.STATE_CONNECTED) {
				setBleState(GlobalStatus.getInstance().getBleState());
			}
		}
	}

	/**
	 * Besides both timers, it recycles the screenshot bitmap, interrupts ScreenShotThread and
	 * drops the sketch view, so a later UPDATE_SLP_DATA would build a new one. It also cancels the
	 * loading dialog. Each step is null-checked, so repeated calls do nothing extra.
	 */
	private void cancelAllTimer() {
		if (timer_1s != null) {
			timer_1s.cancel();
			timer_1s = null;
		}
		if (timer_10min != null) {
			timer_10min.cancel();
			timer_10min = null;
		}
		if (mScreenBitmap != null) {
			mScreenBitmap.recycle();
			mScreenBitmap = null;
		}
		if (sst != null) {
			sst.interrupt();
			sst = null;
		}
		if (ssv != null) {
			ssv.clearAnimation();
			ssv = null;
		}
		if (uploaDialog != null) {
			uploaDialog.cancel();
			uploaDialog = null;
		}
	}

	private void getViewID() {
		LinearLayout show_lly_tw = (LinearLayout) findViewById(R.id.sleep_view);
		share_lly = (LinearLayout) findViewById(R.id.sleep_share_lly);
		result_tw = (RelativeLayout) findViewById(R.id.sleep_result_rly);
		deep_sleep = (TextView) findViewById(R.id.sleep_gotosleep_tw);
		light_sleep = (TextView) findViewById(R.id.sleep_wakeup_tw);
		valid_sleep = (TextView) findViewById(R.id.sleep_valid_tw);
		// sleepClickToDetailTv and valid_sleep are the same view, so tapping the valid-sleep total
		// reaches the sleep_valid_tw case of the listener.
		sleepClickToDetailTv = (TextView) findViewById(R.id.sleep_valid_tw);
		usertext_tw = (TextView) findViewById(R.id.sleep_userimage_text);
		suggest_tw = (TextView) findViewById(R.id.sleep_suggest_textview);
		evaluates_tw = (TextView) findViewById(R.id.sleep_evaluates_textview);
		knowledge_tw = (TextView) findViewById(R.id.sleep_knowledge_textview);

		initializeUIData();

		listView = (ListView) findViewById(R.id.sleep_listview);
		sleepNewAdapter = new SleepNewAdapter(SleepNewActivityTemp.this);
		listView.setAdapter(sleepNewAdapter);
		more_lly = (LinearLayout) findViewById(R.id.sleep_more_lly);
		more_tv = (TextView) findViewById(R.id.sleep_more_textview);
		refresh_lly = (LinearLayout) findViewById(R.id.sleep_refresh_lly);
		report_lly = (LinearLayout) findViewById(R.id.sleep_report_lly);
		getitem_id();
		// The graph gets a fixed width of 3120 pixels whatever the device, and the parent's full
		// height.
		int screenWidth = 3120;
		slpView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,LinearLayout.LayoutParams.MATCH_PARENT));
		show_lly_tw.addView(slpView);
		// Posted so the size is read after layout; before layout getWidth and getHeight return 0.
		slpView.post(new Runnable() {
			@Override
			public void run() {
				slpView.setHeight(slpView.getHeight());
				slpView.setWidth(slpView.getWidth());
			}
		});
	}

	/**
	 * Resets the three totals to zero minutes; the UPDATE_NOTHING branch also uses it when there
	 * is no new data.
	 */
	private void initializeUIData() {
		deep_sleep.setText("0" + BaseApplication.resource.getString(R.string.minute));
		light_sleep.setText("0" + BaseApplication.resource.getString(R.string.minute));
		valid_sleep.setText("0" + BaseApplication.resource.getString(R.string.minute));
	}

	private void getOnclick() {
		share_lly.setOnClickListener(listener);
		result_tw.setOnClickListener(listener);
		more_tv.setOnClickListener(listener);
		refresh_lly.setOnClickListener(listener);
		report_lly.setOnClickListener(listener);
		sleepClickToDetailTv.setOnClickListener(listener);
	}

	/**
	 * Every menu action first calls show_lly(), which toggles, so a tap from the open menu also
	 * closes it.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@SuppressWarnings("static-access")
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.sleep_more_textview:
				show_lly();
				break;
			case R.id.sleep_refresh_lly:
				show_lly();
				// Restarts the timers, whose first run fetches the sleep data again at once.
				set_voltage_timer();
				break;
			case R.id.sleep_report_lly:
				show_lly();
				// Yesterday's day report of the account shown, as the daily report notice opens it.
				Intent report = new Intent(SleepNewActivityTemp.this,
						ReportActivity.class).putExtra("time", DateUtilSDF.format(new Date(
						System.currentTimeMillis() - 24 * 60 * 60 * 1000L), "yyyy-MM-dd"))
						.putExtra("from", 0).putExtra("reportAccoutCode", BaseApplication.userData.reportAccountCode);
				startActivity(report);
				// The screen finishes after starting the report, so going back from the report
				// does not return here.
				SleepNewActivityTemp.this.finish();
				break;
			case R.id.sleep_share_lly:
				show_lly();
				// The share button stays disabled until the SHARE_IMAGE branch re-enables it,
				// blocking a second capture while the file is written. A null screenshot
				// re-enables it at once and posts a false result, which shows the
				// cannot-take-photo toast.
				setShareClickable(false);
				mScreenBitmap = ScreenShotUtils.takeScreenShot(SleepNewActivityTemp.this);
				if (null == mScreenBitmap) {
					setShareClickable(true);
					UIUtil.setMessage(handler, SHARE_IMAGE, false);
					return;
				}
				UIUtil.setMessage(handler, SHOW_CAPTURE_SUCCESS);
				// Saving runs off the main thread; the thread reports back with SHARE_IMAGE.
				sst = new ScreenShotThread();
				sst.start();
				break;
			case R.id.sleep_valid_tw:
				show_sleepDialog();
				break;
			case R.id.sleep_more_lly:
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Sends the saved PNG through a chooser titled with the activity title, using a file Uri built
	 * from the path.
	 */
	private void shareImage(String uri) {
		Intent imageIntent = new Intent(Intent.ACTION_SEND);
		imageIntent.setType("image/*");
		imageIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
		imageIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(uri)));
		imageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(imageIntent, getTitle()));
	}

	private void mapping() {
		// Shows the account's name in the user text view.
		usertext_tw.setText(BaseApplication.userData.name);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back removes a pending delayed showDialog so the quality dialog does not appear over a
		// finishing screen, then returns super's result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			canTouch = false;
			handler.removeCallbacks(showDialog);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private String getTips() {
		return tipsUtil.getSleepTips();
	}

	/**
	 * Created during construction on the main thread, so every branch runs there. The timer and
	 * screenshot threads post codes here to update views.
	 */
	Handler handler = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each entry counts as one minute of its status; entries that are neither deep nor
			// light add nothing. For example, 135 deep and 200 light entries give 2 hour 15 minute
			// deep, 3 hour 20 minute light and 335, that is 5 hour 35 minute, valid.
			if (msg.what == UPDATE_SLP_DATA) {
				slpView.invalidate();
				sleepNewAdapter.notifyDataSetChanged();
				deepSlpTime = 0;
				lightSlpTime = 0;
				for (int i = 0; i < drawData.size(); i++) {
					if (drawData.get(i).getStatus() == SleepGraphData2.STATUS_DEEP) {
						deepSlpTime++;
					} else if (drawData.get(i).getStatus() == SleepGraphData2.STATUS_LIGHT) {
						lightSlpTime++;
					}
				}
				// Fractional hours for the sketch view: 135 deep entries give 2.25.
				float deepSleepByHours = (float) deepSlpTime / 60;
				float lightSleepByHours = (float) lightSlpTime / 60;
				// The sketch view is added to result_tw only once; later updates just pass new
				// hours and redraw.
				if (ssv == null) {
					ssv = new SleepSketchView(getApplicationContext(),
							deepSleepByHours, lightSleepByHours, 0);
					RelativeLayout.LayoutParams ssvLp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					ssvLp.addRule(RelativeLayout.END_OF);
					ssvLp.addRule(RelativeLayout.CENTER_IN_PARENT);
					result_tw.addView(ssv, ssvLp);
				} else {
					ssv.setSleepTime(deepSleepByHours, lightSleepByHours);
					ssv.invalidate();
				}
				int deep_min = deepSlpTime % 60;
				int deep_hour = deepSlpTime / 60;
				// Under one hour only minutes are shown; 45 entries give 45 followed by the minute
				// string.
				if (deep_hour > 0) {
					deep_sleep.setText(deep_hour
							+ " "
							+ getResources().getString(R.string.hour)
							+ " "
							+ deep_min
							+ " "
							+ getResources().getString(R.string.minute));
				} else {
					deep_sleep.setText(deep_min
							+ " "
							+ getResources().getString(R.string.minute));
				}
				int light_min = lightSlpTime % 60;
				int light_hour = lightSlpTime / 60;
				if (light_hour > 0) {
					light_sleep.setText(light_hour
							+ " "
							+ getResources().getString(R.string.hour)
							+ " "
							+ light_min
							+ " "
							+ getResources().getString(R.string.minute));
				} else {
					light_sleep.setText(light_min
							+ " "
							+ getResources().getString(R.string.minute));
				}
				// Valid sleep is the sum of deep and light minutes.
				int valid_value = deepSlpTime + lightSlpTime;

				// 有效睡眠
				int valid_min = valid_value % 60;
				int valid_hour = valid_value / 60;
				if (valid_hour > 0) {
					valid_sleep
							.setText(valid_hour
									+ " "
									+ getResources().getString(R.string.hour)
									+ " "
									+ valid_min
									+ " "
									+ getResources().getString(
											R.string.minute));
				} else {
					valid_sleep.setText(valid_min
							+ " "
							+ getResources().getString(R.string.minute));
				}
			} else if (msg.what == UPDATE_UNCONNECT) {
				UIUtil.setLongToast(
						SleepNewActivityTemp.this,
						BaseApplication.userData.name
								+ BaseApplication.resource
										.getString(R.string.device_disconnect_text));
			} else if (msg.what == UPDATE_C7) {
				UIUtil.setLongToast(
						SleepNewActivityTemp.this,
						BaseApplication.userData.name
								+ BaseApplication.resource
										.getString(R.string.device_drop_down));
			} else if (msg.what == UPDATE_DATA_KNOWLEDGE) {
			} else if (msg.what == ALERT_SD_STATUS) {
				sdAlert.checkAndAlert();
			} else if (msg.what == UPDATE_NOTHING) {
				// No new data: closes any loading dialog, shows a toast and zeroes the three
				// totals.
				if (uploaDialog != null)
					uploaDialog.cancel();
				UIUtil.setToast(SleepNewActivityTemp.this,
						BaseApplication.resource.getString(R.string.no_new_sleep_data));
				initializeUIData();
			} else if (msg.what == UPDATE_DATA_WRANNING) {
				if (uploaDialog != null)
					uploaDialog.cancel();
				UIUtil.setToast(SleepNewActivityTemp.this,
						BaseApplication.resource.getString(R.string.network_err_in_sleep));
			} else if (msg.what == UPDATA_BLE_STATE) {
			} else if (msg.what == SHOW_CAPTURE_SUCCESS) {
				UIUtil.setToast(SleepNewActivityTemp.this,
						BaseApplication.resource.getString(R.string.take_photo_success));
			} else if (msg.what == SHARE_IMAGE) {
				// msg.obj must be a Boolean, and both the share click and ScreenShotThread post
				// one. Either result re-enables the share button.
				boolean result = (Boolean) msg.obj;
				if (result) {
					shareImage(path_image);
				} else {
					UIUtil.setToast(
							SleepNewActivityTemp.this,
							BaseApplication.resource.getString(R.string.can_not_take_photo));
				}
				setShareClickable(true);
			} else if (msg.what == UPDATA_RSSI) {
			} else if (msg.what == UPDATA_BLE_STATES) {
			} else if (msg.what == UPDATA_VOLTAGE) {
			} else if (msg.what == UPDATE_TIPS) {
				evaluates_tw.setText(evaluates);
				suggest_tw.setText(suggest);
				knowledge_tw.setText(knowledge);
			} else if (msg.what == 13335) {// 仅限wifi
				UIUtil.setLongToast(BaseApplication.mContext, BaseApplication.resource.getString(R.string.only_wifi));
			} else if (msg.what == 13336) {// 无网络
				UIUtil.setLongToast(BaseApplication.mContext, BaseApplication.resource.getString(R.string.no_network));
			} else if (msg.what == 13337) {// 服务器无响应
				UIUtil.setLongToast(BaseApplication.mContext, BaseApplication.resource.getString(R.string.server_do_not_response));
			}
		}
	};

	/**
	 * Actions are matched as plain strings, and onReceive compares against the same literals, so a
	 * renamed action must change in both places.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_GATT_RSSI");
		intentFilter.addAction("ACTION_ALERT_SD_STATUS");
		intentFilter.addAction("ACTION_GATT_CONNECTED");
		intentFilter.addAction("ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("ACTION_ALERT_SD_STATUS");
		intentFilter.addAction("ACTION_RESPONSE_BLE_STATE");
		intentFilter.addAction(DataStorageService.ACTION_SHOW_WARNING_DIALOG);
		return intentFilter;
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Runs on the main thread. A warning broadcast shows the upload-fail prompt, and
			// connect or disconnect events go to setBleState.
			if (DataStorageService.ACTION_SHOW_WARNING_DIALOG.equals(action)) {
				showUploadFailPromptDialog();
			} else if ("ACTION_GATT_CONNECTED".equals(action)) {
				setBleState(BluetoothProfile.STATE_CONNECTED);
			} else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
				setBleState(BluetoothProfile.STATE_DISCONNECTED);
			} else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
			} else if ("ACTION_ALERT_SD_STATUS".equals(action)) {
				if (!sdChecker.isAlertShowed()) {
					UIUtil.setMessage(handler, ALERT_SD_STATUS);
				}
			} else if ("ACTION_RESPONSE_BLE_STATE".equals(action)) {
				// The reported state goes into GlobalStatus first and is read back, so the screen
				// shows whatever GlobalStatus keeps.
				int bleState = intent.getIntExtra("data", 0);
				GlobalStatus.getInstance().setBleState(bleState);
				bleState = GlobalStatus.getInstance().getBleState();
				setBleState(bleState);
			} else if ("ACTION_GATT_RSSI".equals(action)) {
				// An RSSI of 0, which is also the default when the extra is missing, is not
				// stored; the last stored value is still posted.
				int rssi = intent.getIntExtra("data", 0);
				if (0 != rssi) {
					GlobalStatus.getInstance().setRssi(rssi);
				}
				UIUtil.setMessage(handler, UPDATA_RSSI, GlobalStatus
						.getInstance().getRssi());
			}
		}
	};

	private void setBleState(int state) {
		// Records the state and posts UPDATA_BLE_STATE and UPDATA_BLE_STATES.
		mBleState = state;
		UIUtil.setMessage(handler, UPDATA_BLE_STATE);
		UIUtil.setMessage(handler, UPDATA_BLE_STATES);
	}

	private void setShareClickable(boolean clickable) {
		share_lly.setClickable(clickable);
	}

	/**
	 * The getSleepStatisticsData request for an account's sleep states from start to end, as a
	 * guardian asks for another account's; SleepNewActivity asks the same way.
	 */
	static String sleepRequest(String accountCode, Date start, Date end) {
		// Keys are unquoted and times have second precision, giving
		// [{accountCode:"…",startTime:"yyyy-MM-dd HH:mm:ss",endTime:"yyyy-MM-dd HH:mm:ss"}].
		return "[{accountCode:\"" + accountCode + "\","
				+ "startTime:" + "\""+DateUtilSDF.format(start, "yyyy-MM-dd HH:mm:ss") + "\","
				+ "endTime:" + "\""+DateUtilSDF.format(end, "yyyy-MM-dd HH:mm:ss") + "\"}]";
	}

	/**
	 * The sleep states of a getSleepStatisticsData reply. It must be an array whose first object
	 * holds "dataList" as a string. That string parses to an array whose first element is the list
	 * of {time, status} entries. Any other shape throws.
	 */
	static List<SlpData> sleepReply(String jsonResult) throws JSONException {
		List<SlpData> slpData = new ArrayList<SlpData>();
		JSONArray allArray = new JSONArray(jsonResult);
		JSONObject allJson = allArray.getJSONObject(0);
		JSONArray dataArr = new JSONArray(allJson.getString("dataList"));
		JSONArray resultArray = (JSONArray)dataArr.get(0);
		System.out.println("json result : " + jsonResult);

		// An empty entry list yields an empty result, which set_voltage_timer then leaves undrawn.
		if (resultArray.length() > 0) {
			for (int i = 0; i < resultArray.length(); i++) {
				JSONObject result = (JSONObject)resultArray.get(i);
				System.out.println("draw data : " + result.toString());
				// Reply times lack milliseconds; appending .000 gives the same yyyy-MM-dd
				// HH:mm:ss.SSS form that getSlpData uses for its window.
				String date = result.getString("time") + ".000";
				// The cast requires "status" to arrive as a JSON integer. Anything else throws
				// ClassCastException.
				int status = (Integer)result.get("status");
				System.out.println("draw data : " + date + "   " + status);
				slpData.add(new SlpData(date, status));
			}
		}
		return slpData;
	}

	/**
	 * Runs on the 10-minute timer thread. drawData is replaced even when the query returns null or
	 * an empty list, but only a non-empty result reaches the SleepView and the handler, so the
	 * graph keeps its previous data.
	 */
	public void getSlpData() {
		Date nowTime = new Date();
		// 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int, so this window arithmetic is
		// exact.
		String startTime = DateUtilSDF.format(new Date(nowTime.getTime()
				- 24 * 60 * 60 * 1000), "yyyy-MM-dd HH:mm:ss.SSS");
		String endTime = DateUtilSDF.format(new Date(nowTime.getTime()),
				"yyyy-MM-dd HH:mm:ss.SSS");
		drawData = slpManager.getTodayData(startTime, endTime,
				BaseApplication.userData.accountCode);
		if (drawData != null && drawData.size() > 0) {
			System.out.println("draw data : " + drawData.size() + "   "
					+ drawData.get(0).getTime() + "  "
					+ drawData.get(0).getStatus());
			slpView.setDrawData(drawData);
			handler.sendEmptyMessage(UPDATE_SLP_DATA);
		}
	}

	/**
	 * Writes the bitmap to path_image off the main thread and posts the boolean result as
	 * SHARE_IMAGE. If cancelAllTimer has already cleared the bitmap, it returns without posting.
	 */
	private class ScreenShotThread extends Thread {
		@Override
		public void run() {
			if (null == mScreenBitmap)
				return;
			boolean result = ScreenShotUtils.savePic(mScreenBitmap, path_image);
			UIUtil.setMessage(handler, SHARE_IMAGE, result);
		}
	}

	/**
	 * The dialog is built once and reused. It cannot be cancelled by the user; the only way out is
	 * the SaveCallBack, which leaves for MainLayoutActivity.
	 */
	private void showUploadDialog() {
		if (uploaDialog == null) {
			uploaDialog = new SaveDialog(SleepNewActivityTemp.this, saveCallBack);
			uploaDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			uploaDialog.setMessage(BaseApplication.resource.getString(R.string.loading));
			uploaDialog.setIndeterminate(false);
			uploaDialog.setCancelable(false);
		}
		uploaDialog.show();
	}

	@Override
	public void setFullScrean() {
		// 设置竖屏显示
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Created by the first UPDATE_SLP_DATA and dropped by cancelAllTimer.
	 */
	private SleepSketchView ssv;
	private SleepQualityDialog sleepQualityDialog;

	/**
	 * Each tap builds a new dialog that back cannot dismiss and shows it 500 ms later through
	 * showDialog.
	 */
	private void show_sleepDialog() {
		if (this != null) {
			sleepQualityDialog = new SleepQualityDialog(SleepNewActivityTemp.this);
			sleepQualityDialog.setCancelable(false);
			handler.postDelayed(showDialog, 500);
		}
	}

	/**
	 * Only the latest dialog is held, and onStop dismisses it when the screen leaves view.
	 */
	private void dismissDialog() {
		if (sleepQualityDialog != null) {
			sleepQualityDialog.dismiss();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		dismissDialog();
	}

	/**
	 * Skips showing once the activity is finishing; onKeyDown also removes this runnable on back.
	 */
	private Runnable showDialog = new Runnable() {

		@Override
		public void run() {
			if (!SleepNewActivityTemp.this.isFinishing())
				sleepQualityDialog.show();
		}
	};

	private void getitem_id() {
		titlebg_layout = (RelativeLayout) findViewById(R.id.sleep_titlebg_layout);

		// Posts the stored RSSI once at start-up so the handler sees the current value.
		UIUtil.setMessage(handler, UPDATA_RSSI, GlobalStatus.getInstance()
				.getRssi());
	}

	private void checkshowimage() {
		// The title bar is hidden for guardians and shown for every other role.
		if ("guardian".equals(BaseApplication.userData.userRole)) {
			titlebg_layout.setVisibility(View.GONE);
		} else {
			titlebg_layout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Tick counter for the 1 s timer; -1 makes the very first tick load tips at once. Tick 1 makes
	 * it 0, loads and sets it to 1; ticks 2 to 10 raise it to 10, which loads again and resets it
	 * to 1, so tips reload every 9 seconds. The field is not reset when the timer restarts, so a
	 * refresh continues the count instead of loading at once.
	 */
	private int count = -1;

	/**
	 * Restarts both timers, cancelling running ones first so repeated resumes or refreshes leave
	 * one of each. The 1 s timer runs only for the user and dualRole roles, while the 10-minute
	 * fetch runs for every role.
	 */
	private void set_voltage_timer() {
		mRole_user = BaseApplication.userData.userRole;
		if (mRole_user.equals("user")
				|| mRole_user.equals("dualRole")) {

			if (timer_1s != null) {
				timer_1s.cancel();
				timer_1s = null;
			}

			timer_1s = new Timer();
			timer_1s.schedule(new TimerTask() {
				@Override
				public void run() {// 每隔1s读取电压，并定期刷新提示
					// Reads the voltage from GlobalStatus every second.
					voltage = GlobalStatus.getInstance().getVoltage();
					UIUtil.setMessage(handler, UPDATA_VOLTAGE);
					count++;
					if (count==10 || count==0) {
						loadAdapter();
						count=1;
					}
				}
			}, 0, 1000);
		}
		if (timer_10min != null) {
			timer_10min.cancel();
			timer_10min = null;
		}
		timer_10min = new Timer();
		// The period is 600000 ms, which is 10 minutes. The delay of 0
		// makes the first fetch run right away on the timer thread.
		timer_10min.schedule(new TimerTask() {

			@Override
			public void run() {
				// Only a guardian watching a different account asks the server. A guardian viewing
				// their own account, and every other role, read local storage through getSlpData.
				if ("guardian".equals(BaseApplication.userData.userRole) && !BaseApplication.userData.reportAccountCode.equals(BaseApplication.userData.accountCode)) {
					String jsonResult = null;
					int type = BaseApplication.getNetworkType();
					Date nowTime = new Date();
					String json = sleepRequest(BaseApplication.userData.reportAccountCode,
							new Date(nowTime.getTime() - 24 * 60 * 60 * 1000), nowTime);
					try {
						// A mobile network sends only when wifi-only upload is off, wifi always
						// sends, and no network posts 13336. In the cases that do not send,
						// jsonResult stays null and the list is left as it was.
						if (type != BaseApplication.NW_TYPE_WIFI && type != BaseApplication.NW_TYPE_NONE) {//不是wifi环境，检查是否仅允许wifi
							if (!isUploadWifiOnly()) {
								jsonResult = BaseApplication.getSocketRequester().send("getSleepStatisticsData", json, BaseApplication.getNetworkType());
							} else {
								UIUtil.setMessage(handler, 13335);
							}
						} else if (type == BaseApplication.NW_TYPE_WIFI) {//wifi网络
							jsonResult = BaseApplication.getSocketRequester().send("getSleepStatisticsData", json, BaseApplication.getNetworkType());
						} else {//无网络
							UIUtil.setMessage(handler, 13336);
							UIUtil.setLongToast(BaseApplication.mContext, BaseApplication.resource.getString(R.string.no_network));
						}
						// A reply equal to Timeout is treated like no reply, and the old data
						// stays.
						if (jsonResult != null && !jsonResult.equals("Timeout")) {
							// The same list object is cleared and refilled, so a SleepView that
							// already holds it sees the new entries. If sleepReply throws, the
							// list stays empty until the next run.
							if (drawData != null){
								drawData.clear();
							} else {
								drawData = new ArrayList<SlpData>();
							}
							// Any other shape of reply throws, and the catch below shows the
							// server-no-response toast.
							drawData.addAll(sleepReply(jsonResult));
							if (drawData != null && drawData.size() > 0) {
								slpView.setDrawData(drawData);
								handler.sendEmptyMessage(UPDATE_SLP_DATA);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						UIUtil.setMessage(handler, 13337);
					}
				} else {
					getSlpData();
				}
			}
		}, 0, 600000);
	}
	
	private SaveDialog.SaveCallBack saveCallBack = new SaveDialog.SaveCallBack() {

		@Override
		public void Cancel() {
			// MainLayoutActivity is started before this screen finishes, so the user lands there instead
			// of on whatever was below.
			startActivity(new Intent(SleepNewActivityTemp.this, MainLayoutActivity.class));
			uploaDialog.cancel();
			finish();
		}
	};
	
	private void tempRoleData() {
		// Reads the current role afresh on every resume through set_voltage_timer, then sets the
		// title bar visibility and the name.
		set_voltage_timer();
		checkshowimage();
		mapping();
	}
}
