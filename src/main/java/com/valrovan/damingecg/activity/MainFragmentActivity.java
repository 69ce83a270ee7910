/*
 * Hosts the app's four main screens behind a bottom tab bar and keeps a header badge in step with
 * the Bluetooth link. Tab clicks hide every existing fragment, then add the chosen one on first
 * use or show it again, so each fragment is created once and kept. A broadcast receiver registered
 * in onCreate turns GATT rssi, connect, disconnect and state broadcasts into handler messages. The
 * handler, on the main thread, switches the badge between a signal-strength icon and a status
 * text. Two repeating AlarmManager broadcasts are started, one every 3 seconds from onCreate and
 * one every second from onResume, and both are cancelled in onDestroy.
 */
package com.valrovan.damingecg.activity;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.fragment.AssessmentFragment;
import com.valrovan.damingecg.fragment.CloudSwitchFragment;
import com.valrovan.damingecg.fragment.MainFragment;
import com.valrovan.damingecg.fragment.VisualizeFragment;
import com.valrovan.damingecg.service.GlobalStatus;
import com.valrovan.damingecg.utils.UIUtil;

import java.util.Timer;

/**
 * Application主Fragment活动
 */
public class MainFragmentActivity extends BaseActivity{
	private long exitTime;
	/**底部导航栏按钮*/
	private ImageButton ib_main,ib_visualize,ib_cloud,ib_assessment;
	/**第一个Fragment*/
	private MainFragment mf;
	/**第二个Fragment*/
	private VisualizeFragment vf;
	/**第三个Fragment*/
	private CloudSwitchFragment csf;
	/**第四个Fragment*/
	private AssessmentFragment af;
	/**
	 * Cleared once the first fragment is in place; the restore branch clears it early so the fresh
	 * MainFragment add below is skipped.
	 */
	private Boolean isFirst = true;
	private LinearLayout head_linear,bottom_linear,content_linear;
	private TextView titleTv;	
	private ImageButton ib_more;
	/**
	 * Read by showOrHideHeadAndBottom as a toggle: true means the next call shows the header and
	 * tab bar, false means the next call hides them.
	 */
	public Boolean hideHeadAndBottom = true;
	public static final String LOGIN_STATUS_EXIT = "4";
	private boolean mIsFromScan;
	private static final int UPDATA_BLE_STATE = 30;
	private final int UPDATA_RSSI = 21;
	private final int UPDATA_BLE_STATES = 301;
	/**
	 * Written by setBleState just before UPDATA_BLE_STATES is sent; the handler reads it only when
	 * the message runs, so two quick state changes both render the later state.
	 */
	private int mBleState = 0;
	public TextView ble_rssi_tw;
	private ImageView ble_rssi_image;
	public static final String MORE = "MORE.ACTION";
	public static final String ACTION_ALARM = "com.valrovan.damingecg.activity.PNN50DrawActivity.ACTION_ALARM";
	/**
	 * Request code shared by the 3-second and 1-second alarms; their intents carry different
	 * actions, so the two PendingIntents stay distinct.
	 */
	private int MAIN_FRAGMENT_CODE = 15442; 
	/**
	 * Set only in putAnsView and used by stopAnsView, so putAnsView must have run first; onResume
	 * uses its own locals and leaves these untouched.
	 */
	private AlarmManager manager;
    private PendingIntent pendingIntent;
    private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 		// Window features must be requested before setContentView, which is why this call sits
 		// ahead of it.
 		requestWindowFeature(Window.FEATURE_NO_TITLE); //去除标题栏  
		setContentView(R.layout.layout);

		bindViews();
		// Runs in onCreate so that manager is set before onDestroy needs it for both cancels.
		putAnsView();
		addFilterAction();
		initUI();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();  
		// On recreation (a rotation, say) the fragment manager has already restored the fragments:
		// they are taken back and the first tab shown, so no second MainFragment is added.
		if (savedInstanceState != null) {
			for (Fragment f : getSupportFragmentManager().getFragments()) {
				if (f instanceof MainFragment) mf = (MainFragment) f;
				else if (f instanceof VisualizeFragment) vf = (VisualizeFragment) f;
				else if (f instanceof CloudSwitchFragment) csf = (CloudSwitchFragment) f;
				else if (f instanceof AssessmentFragment) af = (AssessmentFragment) f;
			}
			isFirst = false;
			// Shows the main tab through the normal click path; if no MainFragment was restored,
			// mf is null and the click adds a new one.
			onClickListener.onClick(ib_main);
		}
		 if(isFirst){
			 titleTv.setText(R.string.ans); 
			 ib_main.setBackgroundResource(R.drawable.breath_main_on_01);
			 mf = new MainFragment();
             ft.add(R.id.layout_content, mf);
             isFirst = false;
         }  
		// On the restore path this commits an empty transaction, since isFirst was already
		// cleared.
		ft.commitAllowingStateLoss();
	}

	/**
	 * 绑定控件
	 *
	 * */
	private void bindViews() {
		ib_main = (ImageButton) findViewById(R.id.btn_main);
		ib_main.setOnClickListener(onClickListener);
		ib_visualize = (ImageButton) findViewById(R.id.btn_visualize);
		ib_visualize.setOnClickListener(onClickListener);
		ib_cloud = (ImageButton) findViewById(R.id.btn_cloud);
		ib_cloud.setOnClickListener(onClickListener);
		ib_assessment = (ImageButton) findViewById(R.id.btn_assessment);
		ib_assessment.setOnClickListener(onClickListener);
		head_linear = (LinearLayout) findViewById(R.id.layout_head);
		bottom_linear = (LinearLayout) findViewById(R.id.layout_bottom);
		content_linear = (LinearLayout) findViewById(R.id.layout_content);
		titleTv = (TextView) findViewById(R.id.layout_head_title);
		ib_more = (ImageButton) findViewById(R.id.layout_more);
		ble_rssi_image = (ImageView) findViewById(R.id.layout_rssi_image);
		ble_rssi_tw = (TextView) findViewById(R.id.layout_rssi_tw);
		ib_more.setOnClickListener(onClickListener);
		// Shows the last cached rssi at start, before any new ACTION_GATT_RSSI broadcast arrives.
		UIUtil.setMessage(handler,UPDATA_RSSI,GlobalStatus.getInstance().getRssi());
	}

	@Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }
	
	/**
	 * Button监听器
	 *
	 * */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every tab case follows the same order: reset all four icons, highlight one, hide
			// every fragment in a separate transaction, then add the fragment on first use or show
			// it in this one. Fragments are never replaced, so each keeps its views and state
			// while hidden.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();  
			switch (v.getId()) {
			case R.id.btn_main:
				clearIb();
				ib_main.setBackgroundResource(R.drawable.breath_main_on_01);
				titleTv.setText(R.string.ans);
				ib_more.setVisibility(View.VISIBLE);
				hideAllFragment();
				if(mf == null){
					mf = new MainFragment();
					ft.add(R.id.layout_content, mf);
				}else{
					ft.show(mf);
				}
				ft.commitAllowingStateLoss();
				break;
			case R.id.btn_visualize:
				clearIb();
				ib_visualize.setBackgroundResource(R.drawable.breath_main_on_02);
				titleTv.setText(R.string.visualize);
				// The More button is visible only on the main and assessment tabs.
				ib_more.setVisibility(View.GONE);
				hideAllFragment();
				if(vf == null){
					vf = new VisualizeFragment(MainFragmentActivity.this);
					ft.add(R.id.layout_content, vf);
				}else{
					ft.show(vf);
				}
				ft.commitAllowingStateLoss();
				break;
			case R.id.btn_cloud:
				clearIb();
				ib_cloud.setBackgroundResource(R.drawable.breath_main_on_03);
				titleTv.setText(R.string.cloud_breath);
				ib_more.setVisibility(View.GONE);
				hideAllFragment();
				if(csf == null){
					csf = new CloudSwitchFragment(MainFragmentActivity.this);
					ft.add(R.id.layout_content, csf);
				}else{
					ft.show(csf);
				}
				ft.commitAllowingStateLoss();
				break;
			case R.id.btn_assessment:
				clearIb();
				ib_assessment.setBackgroundResource(R.drawable.breath_main_on_04);
				titleTv.setText(R.string.assessment);
				ib_more.setVisibility(View.VISIBLE);
				hideAllFragment();
				if(af == null){
					af = new AssessmentFragment();
					ft.add(R.id.layout_content, af);
				}else{
					ft.show(af);
				}
				ft.commitAllowingStateLoss();
				break;
			case R.id.layout_more:
				// Only broadcasts the MORE action; what happens next depends on whoever registered
				// for it.
				Intent intent = new Intent();
				intent.setAction(MORE);
				MainFragmentActivity.this.sendBroadcast(intent);
				break;
			default:
				break;
			}
		}

	};
	
	/**恢复所有背景为默认背景**/
	private void clearIb() {
		ib_main.setBackgroundResource(R.drawable.breath_main_01);
		ib_visualize.setBackgroundResource(R.drawable.breath_main_02);
		ib_cloud.setBackgroundResource(R.drawable.breath_main_03);
		ib_assessment.setBackgroundResource(R.drawable.breath_main_04);
	}
	
	/**隐藏所有Fragment**/
	private void hideAllFragment(){
		// Commits its own transaction, separate from the caller's; null fragments are skipped
		// because tabs create them lazily.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if(mf != null)ft.hide(mf);
		if(vf != null)ft.hide(vf);
		if(csf != null)ft.hide(csf);
		if(af != null)ft.hide(af);
		ft.commitAllowingStateLoss();
	}
	
	/**隐藏或显示顶部和底部**/
	public void showOrHideHeadAndBottom(){
		// With the bars gone, content is the only weighted child and takes the whole height. When
		// the bars are shown, weights 1 + 12 + 1 give content 12 of 14 shares.
		if(!hideHeadAndBottom){
			head_linear.setVisibility(View.GONE);
	        bottom_linear.setVisibility(View.GONE);    
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,14); 
	        content_linear.setLayoutParams(params);
	        hideHeadAndBottom = true;
		}else if(hideHeadAndBottom){
			head_linear.setVisibility(View.VISIBLE);
	        bottom_linear.setVisibility(View.VISIBLE);    
	        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1);
	        head_linear.setLayoutParams(param1);
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,12); 
	        content_linear.setLayoutParams(params);
	        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1);
	        bottom_linear.setLayoutParams(param2);
	        hideHeadAndBottom = false;
		}
	}
	
	/**退出应用方法**/
	public void finishSelf(){
		 // Finishing leads to onDestroy, which unregisters the receiver and cancels both alarms.
		 finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Wrapped in try because unregistering a receiver that is not registered throws
			// IllegalArgumentException.
			unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Drops queued rssi and state messages so none run against the destroyed views.
		handler.removeCallbacksAndMessages(null);
		// Both repeating alarms end with the screen.
		stopAnsView();
		// Rebuilds a PendingIntent equal to the one set in onResume (same request code and
		// action), which is what lets cancel find that alarm.
		manager.cancel(PendingIntent.getBroadcast(this, MAIN_FRAGMENT_CODE, new Intent(ACTION_ALARM), 0));
	}
	
	private void addFilterAction() {
		IntentFilter intentFilter = new IntentFilter();
		// These literals must match the actions the Bluetooth side broadcasts; onReceive compares
		// against the same strings.
		intentFilter.addAction("ACTION_GATT_RSSI");
		intentFilter.addAction("ACTION_GATT_CONNECTED");
		intentFilter.addAction("ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("ACTION_RESPONSE_BLE_STATE");
		this.registerReceiver(receiver, intentFilter);
	}
	
	public void putAnsView(){
		Intent intent = new Intent();
		intent.setAction("com.valrovan.damingecg.SetHeartFree.ACTION_PUT_ANSVIEW");
		manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), MAIN_FRAGMENT_CODE, intent, 0);
		// A trigger time of 0 is already past on the elapsed-realtime clock, so the first
		// broadcast goes out at once, then about every 3000 ms, waking the device if needed.
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, 3000, pendingIntent);// 每3秒

	}
	
	public void stopAnsView(){
		manager.cancel(pendingIntent);//要取消;
	}
	
	private void setBleState(int state) {
		mBleState = state;
		// The state itself travels in mBleState, not in the message.
		UIUtil.setMessage(handler,UPDATA_BLE_STATES);
	}
	
	private void initUI() {
		// 2: 已连接
		if (GlobalStatus.getInstance().getBleState() != 2) {
			setBleState(GlobalStatus.getInstance().getBleState());
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == UPDATA_RSSI) {
				try {
					// Guardian users get no change to the badge here.
					if(!"guardian".equals(BaseApplication.userData.userRole)){//不是guardian用户
						ble_rssi_image.setVisibility(View.VISIBLE);
						ble_rssi_tw.setVisibility(View.GONE);
						int rssi = Integer.valueOf(msg.obj.toString());
						// Worked cases: -90 gives the low icon; -80 and -60 fall in -80..-56 and
						// give normal; 0 gives the zero icon; -55, -40 or any positive value give
						// high.
						if (rssi < -80) {// 信号太弱
							ble_rssi_image.setBackgroundResource(R.drawable.main_wave_low_item);
						} else if (rssi > -81 && rssi < -55) {
							ble_rssi_image.setBackgroundResource(R.drawable.main_wave_nomal_item);
					
						} else if (rssi == 0) {
							ble_rssi_image.setBackgroundResource(R.drawable.main_wave_zero_item);
						} else {
							ble_rssi_image.setBackgroundResource(R.drawable.main_wave_high_item);
						}
					}
				} catch (NullPointerException e) {
				}
			} else if (msg.what == UPDATA_BLE_STATES) {
				// 2: 已连接, 6: 已开启通知
				if (mBleState == 2 || mBleState == 6) {
					ble_rssi_tw.setVisibility(View.GONE);
					ble_rssi_image.setVisibility(View.VISIBLE);
			 	}else{
					ble_rssi_image.setVisibility(View.GONE);
					ble_rssi_tw.setVisibility(View.VISIBLE);
					// 0: 已断开, 1: 连接中, 3: 扫描中
					if (mBleState == 0) {
						ble_rssi_tw.setText(BaseApplication.resource.getString(R.string.device_disconnect));
					} else if(mBleState == 1){
						ble_rssi_tw.setText(BaseApplication.resource.getString(R.string.device_connecting));
					} else if(mBleState == 3){
						ble_rssi_tw.setText(BaseApplication.resource.getString(R.string.device_scaning));
					}else {
						ble_rssi_tw.setText(BaseApplication.resource.getString(R.string.device_unknown));
					}
				}
			}
		}


	};
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ACTION_GATT_RSSI".equals(action)) {// rssi
				int rssi = intent.getIntExtra("data", 0);
				// A zero reading is not cached, so GlobalStatus keeps the last nonzero rssi, which
				// bindViews shows on the next start.
				if (rssi != 0) {
					GlobalStatus.getInstance().setRssi(rssi);
				}
				// The displayed value is the same "data" extra; if it is missing it defaults to 0
				// and shows the zero icon.
				UIUtil.setMessage(handler,UPDATA_RSSI,intent.getIntExtra("data", 0));//更新rssi信号
				
			} else if ("ACTION_GATT_CONNECTED".equals(action)) {
				// Connect and disconnect only change the badge here; GlobalStatus is updated only
				// by ACTION_RESPONSE_BLE_STATE.
				setBleState(2);
			}else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
				setBleState(0);
			} else if ("ACTION_RESPONSE_BLE_STATE".equals(action)) {
				// A missing extra stores 0, which the handler shows as disconnected.
				GlobalStatus.getInstance().setBleState(intent.getIntExtra("data", 0));
				int status =  GlobalStatus.getInstance().getBleState();
				setBleState(status);	
			} 
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			Thread.sleep(1000);
			Intent intent = new Intent();
			 intent.setAction(ACTION_ALARM);
			 AlarmManager   manager = (AlarmManager) getSystemService(ALARM_SERVICE);
			 PendingIntent pendingIntent = PendingIntent.getBroadcast(this, MAIN_FRAGMENT_CODE, intent, 0);
			 // The first broadcast comes 200 ms from now, then every 1000 ms, without waking the
			 // device. Each resume builds an equal PendingIntent, so setRepeating replaces the
			 // earlier alarm instead of stacking a second one.
			 manager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+200, 1000, pendingIntent);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}
	
}
