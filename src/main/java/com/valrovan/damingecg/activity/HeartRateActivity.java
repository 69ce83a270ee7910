/*
 * The live ECG screen with a heart-rate readout and a ten-second recorder. The receiver passes
 * each incoming patch sample through the filter into a queue guarded by its own lock. Every 40 ms
 * a Timer takes 10 queued samples and posts them to the handler, whose drawBatch puts them
 * newest-first in ecgData for ECGGLSurfaceView. The same handler counts the recording's ticks and
 * saves the samples and rates on the last one. onResume clears the pipeline and starts the
 * receiver and timer; onPause stops both and drops any unfinished recording.
 */
package com.valrovan.damingecg.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.EcgPainterBase.ECGGLSurfaceView;
import com.valrovan.damingecg.service.GlobalStatus;
import com.valrovan.damingecg.utils.Filter;
import com.valrovan.damingecg.utils.UIUtil;

import org.json.JSONArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The live heart-rate and ECG screen, opened from the heart page. The patch's samples
 * (ACTION_ECG_DATA_AVAILABLE) are filtered, queued and drawn 10 every 40 ms. "Record" keeps the
 * samples drawn in the next RECORD_SECONDS and one heart rate a second, and saves them in the
 * "HeartRateRecord" preferences, which ShowHeartRecordActivity lists and PlayHeartRecordActivity
 * replays: slot n (1..5) holds "recordSeqn" = the start time, "HeartRaten" = the rates, and the
 * start time itself keys the samples. A sixth record replaces the oldest.
 */
public class HeartRateActivity extends BaseActivity {

    public static final String RECORDS = "HeartRateRecord";
    public static final int MAX_RECORDS = 5;
    public static final int RECORD_SECONDS = 10;

    /**
     * Only the fast-speed width of 750 samples is kept, matching the view's default speed, which
     * this screen never changes.
     */
    private static final int MAX_POINT = ECGGLSurfaceView.POINTS_SPEED_TWICE;
    /** Queued samples beyond this mean drawing fell behind: the trace starts over. */
    private static final int OVERFLOW_NUMBER = 1800;
    /** Fewer samples than this cannot be replayed (the painter needs 85 to start). */
    private static final int MIN_RECORD_SAMPLES = 100;

    /**
     * Both messages are handled on the main thread, so drawBatch, the record lists and the button
     * are only touched there.
     */
    private static final int UPDATE_CANVAS = 1;
    private static final int RECORD_TICK = 2;

    private ECGGLSurfaceView mSurfaceView;
    private TextView heartRateTv;
    private TextView statusTv;
    private Button recordBt;

    private final Filter filter = new Filter();
    private final Queue<Integer> queue = new LinkedList<Integer>();
    /** The drawn samples, newest at index 0. */
    private final float[] ecgData = new float[MAX_POINT];
    private int pointNumber = 0;
    private Timer drawTimer;
    private boolean stopPainting = false;

    private int heartRate = 0;
    private boolean recording = false;
    private int recordTick;
    private String recordTime;
    private final List<Integer> recordSamples = new ArrayList<Integer>();
    private final List<Integer> recordRates = new ArrayList<Integer>();
    private Timer recordTimer;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The timer threads only post messages; the work they trigger runs here.
            if (msg.what == UPDATE_CANVAS) {
                drawBatch((int[]) msg.obj);
            } else if (msg.what == RECORD_TICK) {
                // One rate is added per tick, taken from the last value shown, or 0 after a
                // disconnect, so a full recording holds 10 rates.
                recordRates.add(heartRate);
                recordTick--;
                if (recordTick <= 0) {
                    finishRecording();
                } else {
                    recordBt.setText(getString(R.string.recording, recordTick));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_heart_rate);
        mSurfaceView = (ECGGLSurfaceView) findViewById(R.id.hr_ecg_view);
        heartRateTv = (TextView) findViewById(R.id.hr_value_tv);
        statusTv = (TextView) findViewById(R.id.hr_status_tv);
        recordBt = (Button) findViewById(R.id.hr_record_bt);

        mSurfaceView.setCallback(new ECGGLSurfaceView.CanvasReadyCallback() {
            @Override
            public void notifyCanvasReady() {
            }

            @Override
            public boolean getCapture() {
                return false;
            }

            @Override
            public void onCaptured(Bitmap bitmap) {
            }

            @Override
            public boolean stopPainting() {
                return stopPainting;
            }

            @Override
            public void onPaintingStopped(float eachMV) {
            }
        });
        mSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing does not stop the batches: drawECG still stores them and updates the
                // vertices, but the view is not repainted.
                stopPainting = !stopPainting;
                UIUtil.setToast(HeartRateActivity.this,
                        getString(stopPainting ? R.string.paint_stop : R.string.paint_start));
            }
        });
        findViewById(R.id.hr_back_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recordBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRecording();
            }
        });
        findViewById(R.id.hr_records_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HeartRateActivity.this, ShowHeartRecordActivity.class));
            }
        });

        // The same request PlayHeartRecordActivity makes for its live trace.
        sendSetEcgPolicyIntent(1, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The queue and filter are cleared under the lock that the draw timer also takes.
        synchronized (queue) {
            filter.reset();
            queue.clear();
        }
        // The drawn samples and the view's baseline restart together. The view ignores batches
        // until pointNumber reaches 85, which happens on the ninth batch of 10, at 90.
        pointNumber = 0;
        mSurfaceView.reset();
        // GLSurfaceView must be told of the activity's resume and pause so it can start and stop
        // its GL thread.
        mSurfaceView.onResume();

        showBleState(GlobalStatus.getInstance().getBleState());
        showHeartRate(GlobalStatus.getInstance().getHeartRate());
        registerReceiver(receiver, makeIntentFilter());

        drawTimer = new Timer();
        drawTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                int[] batch = null;
                synchronized (queue) {
                    // Only whole batches of 10 are taken; a remainder waits for a later tick. At
                    // one batch per 40 ms, starting 200 ms after resume, at most 250 samples a
                    // second are drawn.
                    if (queue.size() >= 10) {
                        batch = new int[10];
                        for (int i = 0; i < 10; i++) {
                            batch[i] = queue.poll();
                        }
                    }
                }
                if (batch != null) {
                    // The batch is handed over as a new array, so the timer thread keeps no
                    // reference to it.
                    UIUtil.setMessage(handler, UPDATE_CANVAS, batch);
                }
            }
        }, 200, 40);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver registered in onResume is removed here, keeping the two calls paired.
        unregisterReceiver(receiver);
        if (drawTimer != null) {
            drawTimer.cancel();
            drawTimer = null;
        }
        // A recording cut short is dropped.
        stopRecording();
        // stopRecording does not reset the label, so the countdown text is replaced here.
        recordBt.setText(R.string.record_ecg);
        mSurfaceView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This second policy request is sent only on destroy, not on pause, so pausing and
        // resuming sends no new request.
        sendSetEcgPolicyIntent(3, 31);
        // Removes any posted batch or tick so none reaches views after the screen is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /** Puts a batch of 10 samples in front of the drawn ones, draws them, and records them. */
    private void drawBatch(int[] batch) {
        // Example: with 745 samples drawn, keep is 740. The new 10 fill indices 0 to 9, the oldest
        // 5 fall off, and pointNumber becomes 750.
        int keep = Math.min(pointNumber, MAX_POINT - batch.length);
        // System.arraycopy copies overlapping ranges as if through a temporary copy, so the shift
        // toward higher indices does not overwrite data it still has to read.
        System.arraycopy(ecgData, 0, ecgData, batch.length, keep);
        // Sample 0 of the batch is the oldest, so it lands at index 9.
        for (int i = 0; i < batch.length; i++) {
            ecgData[batch.length - 1 - i] = batch[i];
        }
        pointNumber = keep + batch.length;
        mSurfaceView.drawECG(ecgData, pointNumber);
        // The recording keeps each batch in arrival order, oldest first, unlike the newest-first
        // ecgData.
        if (recording) {
            for (int value : batch) {
                recordSamples.add(value);
            }
        }
    }

    private void startRecording() {
        // A tap during a recording is ignored; the button is also disabled until the recording
        // stops.
        if (recording) {
            return;
        }
        recording = true;
        recordSamples.clear();
        recordRates.clear();
        recordTick = RECORD_SECONDS;
        // This fixed-width 19-character time, in ASCII digits because of Locale.US, is both the
        // key for the samples and the text compared when saveRecord picks the oldest slot.
        recordTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        recordBt.setEnabled(false);
        recordBt.setText(getString(R.string.recording, recordTick));
        recordTimer = new Timer();
        // The first tick comes after 1 s, so the tenth, which finishes the recording, comes after
        // about 10 s.
        recordTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                UIUtil.setMessage(handler, RECORD_TICK);
            }
        }, 1000, 1000);
    }

    private void stopRecording() {
        recording = false;
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        // Also drops ticks already posted, so a cancelled recording cannot add a rate or finish
        // later.
        handler.removeMessages(RECORD_TICK);
        recordBt.setEnabled(true);
    }

    private void finishRecording() {
        stopRecording();
        recordBt.setText(R.string.record_ecg);
        // A full recording drawn at up to 250 samples a second can hold about 2500 samples. Fewer
        // than 100 means little or no ECG arrived, and nothing is saved.
        if (recordSamples.size() < MIN_RECORD_SAMPLES) {
            UIUtil.setToast(this, getString(R.string.record_no_ecg));
            return;
        }
        saveRecord();
        UIUtil.setToast(this, getString(R.string.record_saved, recordTime));
    }

    /** Writes the record into the first free slot, or over the oldest one. */
    private void saveRecord() {
        SharedPreferences sp = getSharedPreferences(RECORDS, Context.MODE_PRIVATE);
        int seq = 0;
        String oldest = null;
        // The first empty slot wins at once. If all five are full, the slot with the earliest time
        // wins; for example, if slot 3 holds the earliest time, seq is 3. Slot 1 always sets seq,
        // so seq is never 0 after the loop.
        for (int i = 1; i <= MAX_RECORDS; i++) {
            String time = sp.getString("recordSeq" + i, "null");
            if ("null".equals(time)) {
                seq = i;
                break;
            }
            // The times are fixed-width, so text order is time order.
            if (oldest == null || time.compareTo(oldest) < 0) {
                oldest = time;
                seq = i;
            }
        }
        SharedPreferences.Editor editor = sp.edit();
        // The samples of the record being overwritten are stored under its start time, so that key
        // is removed with it.
        String replaced = sp.getString("recordSeq" + seq, "null");
        if (!"null".equals(replaced)) {
            editor.remove(replaced);
        }
        JSONArray samples = new JSONArray();
        for (Integer value : recordSamples) {
            // Each sample and rate is stored as a JSON string, not a JSON number.
            samples.put(value.toString());
        }
        JSONArray rates = new JSONArray();
        for (Integer rate : recordRates) {
            rates.put(rate.toString());
        }
        editor.putString("recordSeq" + seq, recordTime);
        editor.putString(recordTime, samples.toString());
        editor.putString("HeartRate" + seq, rates.toString());
        // commit writes at once, so the records list opened next already contains the new entry.
        editor.commit();
    }

    /** A rate of 0 (none measured) leaves the last one shown. */
    private void showHeartRate(int rate) {
        if (rate > 0) {
            heartRate = rate;
            heartRateTv.setText(rate + "BPM");
        }
    }

    /** States as PlayHeartRecordActivity reads them: 2 connected, 1 connecting, 3 scanning, 0 off. */
    private void showBleState(int state) {
        // 6: the patch's data is arriving, connected as 2 is.
        if (state == 2 || state == 6) {
            statusTv.setText(R.string.connected);
        } else if (state == 1) {
            statusTv.setText(R.string.device_connecting);
        } else if (state == 3) {
            statusTv.setText(R.string.device_scaning);
        } else if (state == 0) {
            statusTv.setText(R.string.device_disconnect);
            // Cleared so that ticks during a disconnect record 0 rather than a stale rate.
            heartRate = 0;
            heartRateTv.setText("--BPM");
        } else {
            statusTv.setText(R.string.device_unknown);
        }
    }

    /** Sent only when low-power mode is off, as PlayHeartRecordActivity does. */
    private void sendSetEcgPolicyIntent(int policy, int subPolicy) {
        if (settingInfo.getLowPower() == 0) {
            Intent ecgIntent = new Intent("ACTION_SET_ECG_MODE");
            ecgIntent.putExtra("POLICY", policy);
            ecgIntent.putExtra("SUB_POLICY", subPolicy);
            ecgIntent.putExtra("FROM", 1);
            sendBroadcast(ecgIntent);
        }
    }

    private static IntentFilter makeIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_ECG_DATA_AVAILABLE");
        intentFilter.addAction("com.valrovan.damingecg.UPDATE_HEART_FROM_SERVICE");
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_RESPONSE_BLE_STATE");
        return intentFilter;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_ECG_DATA_AVAILABLE".equals(action)) {
                // A broadcast without the ECGData array is ignored.
                int[] samples = intent.getIntArrayExtra("ECGData");
                if (samples == null) {
                    return;
                }
                synchronized (queue) {
                    // The overflow check comes before adding. If drawing has fallen 1800 samples
                    // behind, about 7.2 s at 250 drawn per second, the queue, filter, drawn
                    // samples and view baseline all restart, and this packet begins the new queue.
                    if (queue.size() >= OVERFLOW_NUMBER) {
                        queue.clear();
                        filter.reset();
                        pointNumber = 0;
                        mSurfaceView.reset();
                    }
                    for (int value : samples) {
                        // One filtered value is queued for each raw value added.
                        filter.addData(value);
                        queue.offer(filter.getOne());
                    }
                }
            } else if ("com.valrovan.damingecg.UPDATE_HEART_FROM_SERVICE".equals(action)) {
                showHeartRate(intent.getIntExtra("heart", 0));
            } else if ("ACTION_GATT_CONNECTED".equals(action)) {
                showBleState(2);
            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                showBleState(0);
            } else if ("ACTION_RESPONSE_BLE_STATE".equals(action)) {
                // The state is stored first and then read back, so the label shows what
                // GlobalStatus holds.
                GlobalStatus.getInstance().setBleState(intent.getIntExtra("data", 0));
                showBleState(GlobalStatus.getInstance().getBleState());
            }
        }
    };
}
