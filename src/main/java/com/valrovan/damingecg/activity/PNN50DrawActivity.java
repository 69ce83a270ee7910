/*
 * Plots a scrolling pNN50 trace. While the screen is resumed, a runnable on the handler broadcasts
 * a tick every 40 ms. The receiver copies GlobalStatus's current pNN50 into a batch buffer and,
 * once the batch is full, passes it to the handler. The handler scales the batch, pushes it onto
 * the front of a history of at most 750 points, and asks the surface view to redraw. The receiver
 * is registered from onCreate to onDestroy, and the ticks run from onResume to onPause.
 */
package com.valrovan.damingecg.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.EcgPainterBase.PNN50SurfaceView;
import com.valrovan.damingecg.service.GlobalStatus;
import com.valrovan.damingecg.utils.UIUtil;

public class PNN50DrawActivity extends Activity{
	/**
	 * Broadcast action used within this activity: alarmTick sends it and receiver is the only
	 * listener registered for it here.
	 */
	public final String ACTION_ALARM = "com.valrovan.damingecg.activity.PNN50DrawActivity.ACTION_ALARM";
	
	public final int UPDATE_CANVAS = 1;
	public PNN50SurfaceView mSurfaceView;
	
	/**
	 * Batch buffer filled with one sample per tick; it has room for indices 0 to 14, and the
	 * receiver writes 0 to 10.
	 */
	public float[] data = new float[15];
	public int sampleCount = 0;
	
	public int pointNumber = 0;
	public static final int MAX_POINT = 750;
	
	/**
	 * Drawn history with the newest value at index 0; only the first pointNumber entries are
	 * valid, and pointNumber grows by 10 per batch up to MAX_POINT.
	 */
	public float[] PNN50Data = new float[MAX_POINT];
	
	private boolean mIsExplainShowed = false;
	private boolean stopPainting = false;
	
	boolean isECGCanvasInitialized = false;
	
	Object lockCapture = new Object();
	
	private float mYGridValue = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Resources are updated with a default Configuration, so later lookups use default
		// configuration values rather than the device's current ones.
		Configuration cfg = new Configuration();
		cfg.setToDefaults();
		super.getResources().updateConfiguration(cfg, getResources().getDisplayMetrics());

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.main);

		bindView();
        
        initBroadCast();
        
		stopPainting = false;
        
        mSurfaceView.setCallback(new PNN50SurfaceView.CanvasReadyCallback() {
			
			@Override
			public void notifyCanvasReady() {
				isECGCanvasInitialized = true;
			}
			
			@Override
			public boolean getCapture() {
				synchronized (lockCapture) {
					return false;
				}
			}

			@Override
			public boolean stopPainting() {
				return stopPainting;
			}

			@Override
			public void onPaintingStopped(float puGrid) {
				// Keeps the first grid value reported; later stops leave mYGridValue unchanged.
				if(!mIsExplainShowed){
					mYGridValue = puGrid;
					mIsExplainShowed = true;
				}
			}

			@Override
			public void onCaptured(Bitmap theMap) {
			
			}
		});

	}
	
	public void initBroadCast() {
		IntentFilter filter = new IntentFilter();
	    filter.addAction(ACTION_ALARM);
	    registerReceiver(receiver, filter);
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// sampleCount runs 0..10, so data[10] is written before each send, but the handler reads
			// only indices 0-9. At one alarm per 40 ms, a batch goes out about every 440 ms.
			if(ACTION_ALARM.equals(intent.getAction())){
				data[sampleCount] = GlobalStatus.getInstance().getPnn50();
				if(sampleCount < 10){
					sampleCount++;
				}else{
					UIUtil.setMessage(handler, UPDATE_CANVAS, data);
					sampleCount = 0;
				}
			}	
		}
	};

	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			float[] tempPnn50 = new float[10];
			if (msg.what == UPDATE_CANVAS) {
				float[] tempData = (float[]) msg.obj;
				if (tempData == null) {
					return;
				}
				if (tempData.length < 10)
					return;
				for (int i = 0; i < 10; i++) {
					// Raw values are divided by 128, so a reading of 64 plots as 0.5.
					tempPnn50[i] = tempData[i] * 1.0f / 128;
				}
				// 最多750个点
				if (pointNumber <= (MAX_POINT - 10)) {
					if (pointNumber != 0) {// 第一个数据不用移位
						// Copying from the top down moves existing points ten places up without
						// overwriting any not yet moved; at pointNumber 740 they fill indices 10
						// to 749.
						for (int i = pointNumber - 1; i >= 0; i--) {
							PNN50Data[i + 10] = PNN50Data[i];
						}
					}
				} else {
					// Full history: only the newest 740 points move up, so the oldest ten at
					// indices 740 to 749 are overwritten.
					for (int i = pointNumber - 10 - 1; i >= 0; i--) {
						PNN50Data[i + 10] = PNN50Data[i];
					}
				}
				// The batch goes in reversed, so its last sample lands at index 0 as the newest
				// point.
				for (int i = 0; i < 10; i++) {
					PNN50Data[9 - i] = tempPnn50[i];
				}
				pointNumber = pointNumber + 10;
				// Batches of 10 starting from 0 reach 750 exactly, and the cap holds it there on
				// every later batch.
				if (pointNumber >= MAX_POINT) {
					pointNumber = MAX_POINT;
				}
				mSurfaceView.drawECG(PNN50Data, pointNumber);
			}
		};
	};
	
	private void bindView(){
		mSurfaceView = (PNN50SurfaceView) this.findViewById(R.id.main_heartrate_abberrance_linear);
	}
	
	private int PNN50_DRAW_CODE = 52513;
	@Override
	protected void onResume() {
		super.onResume();
		try {
			Thread.sleep(1000);
			// The first broadcast comes 200 ms after resuming and then every 40 ms, posted on this
			// screen's handler: the system stretches a repeating alarm to a minute at least.
			handler.postDelayed(alarmTick, 200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private Runnable alarmTick = new Runnable() {
		@Override
		public void run() {
			sendBroadcast(new Intent(ACTION_ALARM));
			handler.postDelayed(this, 40);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// onResume starts the ticks again.
		handler.removeCallbacks(alarmTick);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
			try {
				unregisterReceiver(receiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		// Drops queued ticks and batch messages still waiting on the handler.
		handler.removeCallbacksAndMessages(null);
	}
	
}
