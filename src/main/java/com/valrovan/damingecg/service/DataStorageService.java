/*
 * Collects each value the receiver gets into a per-type list for the current wall-clock minute,
 * and when the minute changes it turns the non-empty lists into minute files, an upload task row
 * and a sleep state. onCreate registers dataReceiver and starts a tick chain. Every broadcast,
 * except a user-data update, and every tick calls rollMinute, which calls storeMinute when the
 * minute key changes; storeMinute then ends with clearMinute. The receiver and the tick both run
 * on the main thread, so the lists need no lock. heartAbnormal outlives each minute, so one heart
 * episode that spans minutes is warned once.
 */
package com.valrovan.damingecg.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import com.valrovan.damingecg.data.AccelVector;
import com.valrovan.damingecg.data.StepCaloriesEntry;
import com.valrovan.damingecg.data.UploadAcceVectorEntryFile;
import com.valrovan.damingecg.data.UploadFile;
import com.valrovan.damingecg.data.UploadList;
import com.valrovan.damingecg.data.UploadStepCaloriesEntryFile;
import com.valrovan.damingecg.data.UploadValueEntryFile;
import com.valrovan.damingecg.data.UserData;
import com.valrovan.damingecg.data.ValueEntry;
import com.valrovan.damingecg.global.Constant;
import com.valrovan.damingecg.manager.SlpDataManager;
import com.valrovan.damingecg.manager.UploadTaskManager;
import com.valrovan.damingecg.manager.WarningHteManager;
import com.valrovan.damingecg.utils.DateUtilSDF;
import com.valrovan.damingecg.utils.Program;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps the live values the patch's services broadcast and stores them per minute: one .edx file
 * per data type in Program's minute folder, an upload_task row for UploadService, heart-rate
 * warnings against the user's limits and a sleep state for the minutes spent lying down. Started
 * with the "userData" and "constantData" extras.
 */
public class DataStorageService extends BaseService {

    /** Asks the screens to show the upload-failure prompt that UploadService has flagged. */
    public static final String ACTION_SHOW_WARNING_DIALOG = "com.valrovan.damingecg.ACTION_SHOW_WARNING_DIALOG";
    /** Acceleration from the patch: int[] "ACCE_DATA" holding x, y, z triples. */
    public static final String ACTION_ACCE_DATA_AVAILABLE = "ACTION_ACCE_DATA_AVAILABLE";

    /** Data types, the first part of each minute file's name. ECG goes to OSS, the rest in batches. */
    public static final String TYPE_ECG = "ECG";
    private static final String TYPE_HEART_RATE = "HeartRate";
    private static final String TYPE_POSTURE = "Posture";
    private static final String TYPE_STEP_CALORIES = "StepCalories";
    private static final String TYPE_ACCELERATION = "Acceleration";
    private static final String TYPE_HTE_WARNING = "HteWarning";
    private static final String TYPE_TUMBLE = "TumbleData";

    /** Sleep states stored through SlpDataManager: lying still, and lying with turns. */
    private static final int SLEEP_DEEP = 12;
    private static final int SLEEP_LIGHT = 13;
    /** Posture codes of lying down, as StepCounterFragment reads them. */
    private static final int POSTURE_LAY_FIRST = 23;
    private static final int POSTURE_LAY_LAST = 27;
    /** Free space, in MB, below which the SD card alert is sent (as SDChecker). */
    private static final long MIN_FREE_MB = 10L;
    /**
     * One minute in milliseconds, used to align the tick to the next minute boundary.
     */
    private static final long MINUTE = 60 * 1000L;

    /** When the patch last connected; BluetoothLeService sets it. */
    public static Date connectDate;

    private UploadTaskManager uploadTaskManager;
    private WarningHteManager warningHteManager;
    private SlpDataManager slpDataManager;
    /**
     * Posts to the main looper, so the minute tick runs on the same thread as dataReceiver and
     * never touches the lists at the same time as it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /** The minute being collected (yyyyMMddHHmm) and its values; only the main thread uses them. */
    private String minuteData;
    private List<ValueEntry> heartList = new ArrayList<ValueEntry>();
    private List<ValueEntry> ecgList = new ArrayList<ValueEntry>();
    private List<ValueEntry> postureList = new ArrayList<ValueEntry>();
    private List<ValueEntry> hteWarningList = new ArrayList<ValueEntry>();
    private List<ValueEntry> tumbleList = new ArrayList<ValueEntry>();
    /**
     * One entry per step broadcast, holding the running step and calorie counts as they arrived,
     * not increments.
     */
    private List<StepCaloriesEntry> stepList = new ArrayList<StepCaloriesEntry>();
    /**
     * One vector per x, y, z triple; all triples of one broadcast share its arrival time.
     */
    private List<AccelVector> acceList = new ArrayList<AccelVector>();
    /** 1 while the heart rate is above the limits, -1 below, 0 within: one warning an episode. */
    private int heartAbnormal = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // The managers are built before the receiver is registered, because the first heart value
        // can already call warningHteManager.
        uploadTaskManager = new UploadTaskManager(this);
        warningHteManager = new WarningHteManager(this);
        slpDataManager = new SlpDataManager(this);
        // UPDATE_USERDATA only replaces userData; every other action is collected into the current
        // minute.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valrovan.damingecg.UPDATE_HEART_FROM_SERVICE");
        filter.addAction(BluetoothLeService.ACTION_ECG_DATA_AVAILABLE);
        filter.addAction("ACTION_UPDATE_STEP_AND_CALORIES");
        filter.addAction("ACTION_POSTURE_DATA_AVAILABLE");
        filter.addAction("ACTION_TUMBLE_HAPPENED");
        filter.addAction(ACTION_ACCE_DATA_AVAILABLE);
        filter.addAction("com.valrovan.damingecg.UPDATE_USERDATA");
        // From API 33 a runtime receiver can be registered with an export flag;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(dataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(dataReceiver, filter);
        }
        // Starts the self-rescheduling tick, so a minute is stored even when no broadcast arrives
        // after it.
        scheduleMinuteTick();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart by the system delivers a null intent; the earlier userData and Constant
        // are then kept.
        if (intent != null) {
            UserData data = (UserData) intent.getSerializableExtra("userData");
            // A missing extra leaves the current value in place rather than clearing it.
            if (data != null) {
                userData = data;
            }
            Constant constant = (Constant) intent.getSerializableExtra("constantData");
            if (constant != null) {
                Constant.setConstant(constant);
            }
        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pending ticks are removed first, so no tick can run rollMinute after the service is torn
        // down.
        handler.removeCallbacksAndMessages(null);
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, so
            // the failure is swallowed and teardown goes on.
            unregisterReceiver(dataReceiver);
        } catch (Exception e) {
        }
        // The minute in progress is stored as it is.
        storeMinute();
        super.onDestroy();
    }

    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // One timestamp per broadcast: every value in it, for example every sample of an ECG
            // array, gets the same time.
            long now = System.currentTimeMillis();
            // A user-data update returns before rollMinute, so it never stores a minute by itself.
            if ("com.valrovan.damingecg.UPDATE_USERDATA".equals(action)) {
                UserData data = (UserData) intent.getSerializableExtra("data");
                if (data != null) {
                    userData = data;
                }
                return;
            }
            // Rolling before adding puts the value into the minute it arrived in: a value at
            // 10:05:00.2 first stores 10:04 and then lands in the 10:05 lists.
            rollMinute(now);
            if ("com.valrovan.damingecg.UPDATE_HEART_FROM_SERVICE".equals(action)) {
                int heart = intent.getIntExtra("heart", 0);
                // Zero, which is also the default when the extra is missing, and negative rates
                // are dropped and never checked for warnings.
                if (heart > 0) {
                    heartList.add(new ValueEntry(now, heart));
                    checkHeartWarning(now, heart);
                }
            } else if (BluetoothLeService.ACTION_ECG_DATA_AVAILABLE.equals(action)) {
                int[] ecg = intent.getIntArrayExtra("ECGData");
                if (ecg != null) {
                    for (int value : ecg) {
                        ecgList.add(new ValueEntry(now, value));
                    }
                }
            } else if ("ACTION_UPDATE_STEP_AND_CALORIES".equals(action)) {
                // A missing step or calorie extra is stored as 0.
                stepList.add(new StepCaloriesEntry(now, intent.getIntExtra("currentStep", 0),
                        intent.getIntExtra("currentCal", 0)));
            } else if ("ACTION_POSTURE_DATA_AVAILABLE".equals(action)) {
                int[] postureGait = intent.getIntArrayExtra("POSTURE_DATA");
                // Only the first element, the posture code, is kept; the rest of the array is
                // ignored.
                if (postureGait != null && postureGait.length > 0) {
                    postureList.add(new ValueEntry(now, postureGait[0]));
                }
            } else if ("ACTION_TUMBLE_HAPPENED".equals(action)) {
                // A tumble carries no value of its own; 1 marks that one happened at this time.
                tumbleList.add(new ValueEntry(now, 1));
            } else if (ACTION_ACCE_DATA_AVAILABLE.equals(action)) {
                int[] acce = intent.getIntArrayExtra("ACCE_DATA");
                // Reads groups of three. A short tail is dropped: a length of 7 gives vectors from
                // indexes 0 and 3, and the last value is ignored.
                for (int i = 0; acce != null && i + 2 < acce.length; i += 3) {
                    AccelVector vector = new AccelVector();
                    vector.acceX = acce[i];
                    vector.acceY = acce[i + 1];
                    vector.acceZ = acce[i + 2];
                    vector.timestamp = now;
                    acceList.add(vector);
                }
            }
        }
    };

    /**
     * A heart rate above limitHeartUp or below limitHeartDown starts a warning; a limit of 0 or
     * less is not set and not checked.
     */
    private void checkHeartWarning(long now, int heart) {
        // With limits of 120 up and 50 down, 130 gives 1, 40 gives -1 and 80 gives 0.
        int abnormal = (userData.limitHeartUp > 0 && heart > userData.limitHeartUp) ? 1
                : (userData.limitHeartDown > 0 && heart < userData.limitHeartDown) ? -1 : 0;
        // Warns only on entering a new abnormal state: 130, 135, 140 warn once, but 130 then 40
        // warns twice because the state moves from 1 to -1. Without a user name nothing is
        // recorded, but the state still moves.
        if (abnormal != 0 && abnormal != heartAbnormal && !Program.isEmpty(userData.myName)) {
            hteWarningList.add(new ValueEntry(now, heart));
            warningHteManager.addWarning(userData.myName, DateUtilSDF.format(new Date(now), "yyyyMMddHHmmss"), heart);
        }
        // Updated on every reading, so one normal reading ends the episode and the next high one
        // warns again.
        heartAbnormal = abnormal;
    }

    /**
     * Stores the collected minute when time has moved past it and starts collecting the minute of
     * now.
     */
    private void rollMinute(long now) {
        // The key has minute precision. Any different key, forward or back, counts as a new
        // minute.
        String minute = DateUtilSDF.format(new Date(now), "yyyyMMddHHmm");
        // On the first call minuteData is null, so storeMinute finds nothing to name and only
        // clears the lists.
        if (!minute.equals(minuteData)) {
            storeMinute();
            // Set only after storing, because storeMinute names its files with the old key.
            minuteData = minute;
        }
    }

    /** Runs just after each minute boundary, so a minute is stored even when the values stop. */
    private void scheduleMinuteTick() {
        long now = System.currentTimeMillis();
        // Waits until the next boundary plus 100 ms. At 10:04:59.300 (now % MINUTE = 59300) the
        // delay is 700 + 100 = 800 ms, so the tick runs at 10:05:00.100, when the format already
        // yields the new minute.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rollMinute(System.currentTimeMillis());
                // Rescheduled from inside run, so each tick aligns to a boundary again instead of
                // drifting.
                scheduleMinuteTick();
            }
        }, MINUTE - now % MINUTE + 100);
    }

    /**
     * Writes the collected minute's files, records its upload task and sleep state, sends the SD
     * card and upload-failure broadcasts, and empties the lists.
     */
    private void storeMinute() {
        String uid = userData.myName;
        // Without a minute or a user name the values are discarded, not kept for later, since
        // every file is named from both.
        if (minuteData == null || Program.isEmpty(uid)) {
            clearMinute();
            return;
        }
        List<UploadFile> files = new ArrayList<UploadFile>();
        // Each non-empty list becomes one file of its type. A minute with only step values gives
        // one file.
        if (!heartList.isEmpty()) {
            files.add(new UploadValueEntryFile(uid, TYPE_HEART_RATE, minuteData, heartList));
        }
        if (!ecgList.isEmpty()) {
            files.add(new UploadValueEntryFile(uid, TYPE_ECG, minuteData, ecgList));
        }
        if (!postureList.isEmpty()) {
            files.add(new UploadValueEntryFile(uid, TYPE_POSTURE, minuteData, postureList));
        }
        if (!hteWarningList.isEmpty()) {
            files.add(new UploadValueEntryFile(uid, TYPE_HTE_WARNING, minuteData, hteWarningList));
        }
        if (!tumbleList.isEmpty()) {
            files.add(new UploadValueEntryFile(uid, TYPE_TUMBLE, minuteData, tumbleList));
        }
        if (!stepList.isEmpty()) {
            files.add(new UploadStepCaloriesEntryFile(uid, TYPE_STEP_CALORIES, minuteData, stepList));
        }
        if (!acceList.isEmpty()) {
            files.add(new UploadAcceVectorEntryFile(uid, TYPE_ACCELERATION, minuteData, acceList));
        }
        UploadList uploadList = new UploadList(files, minuteData);
        // A minute that collected nothing skips the SD check, the writing and the task.
        if (!uploadList.list.isEmpty()) {
            // The alert is only a broadcast; the files are still written after it.
            if (!isSDCardReady()) {
                sendBroadcast(new Intent("ACTION_ALERT_SD_STATUS"));
            }
            for (UploadFile file : uploadList.list) {
                file.saveToFile();
            }
            // A task only for what reached the card.
            if (new File(Program.getDataPathByMinute(uploadList.minuteData, uid)).isDirectory()) {
                // The task row is what UploadService batches minutes by. A minute folder without a
                // row is left to its leftover-folder pass.
                uploadTaskManager.addUploadTask(uid, uploadList.minuteData);
            }
        }
        // Runs before clearMinute because it reads this minute's postureList and minuteData. It
        // also runs when no files were written.
        storeSleep();
        // Checked on every stored minute, so the prompt is sent again each minute while the flag
        // stays set.
        if (getSharedPreferences("upload_llx", Context.MODE_PRIVATE).getBoolean("uploadFailed", false)) {
            sendBroadcast(new Intent(ACTION_SHOW_WARNING_DIALOG));
        }
        clearMinute();
    }

    /**
     * A minute spent lying down is sleep: deep when the posture stayed the same, light when it
     * changed. Other minutes store no sleep state.
     */
    private void storeSleep() {
        // With no posture values, or a null accountCode, no sleep state is stored.
        if (postureList.isEmpty() || userData.accountCode == null) {
            return;
        }
        // Values are compared with the first one. Postures 24, 24, 24 give deep sleep and 24, 25,
        // 24 give light sleep. Any value outside 23 to 27 returns with nothing stored.
        int first = postureList.get(0).value;
        boolean turned = false;
        for (ValueEntry posture : postureList) {
            if (posture.value < POSTURE_LAY_FIRST || posture.value > POSTURE_LAY_LAST) {
                return;
            }
            turned |= posture.value != first;
        }
        try {
            // The minute key is parsed back to the minute's start. A parse failure is logged and
            // the minute gets no sleep state.
            Timestamp timestamp = new Timestamp(DateUtilSDF.parse(minuteData, "yyyyMMddHHmm").getTime());
            slpDataManager.increase(timestamp, turned ? SLEEP_LIGHT : SLEEP_DEEP, userData.accountCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** False when the card is not mounted or has less than MIN_FREE_MB free. */
    private boolean isSDCardReady() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        try {
            StatFs statFs = new StatFs(Program.getSDPath());
            // Integer division rounds down to whole MB: 10.9 MB free counts as 10 and passes, 9.9
            // MB counts as 9 and fails.
            return statFs.getAvailableBytes() / (1024 * 1024) >= MIN_FREE_MB;
        } catch (Exception e) {
            // A StatFs that throws, for example on a path that does not exist, counts as not
            // ready.
            return false;
        }
    }

    /**
     * Empties every per-minute list. minuteData and heartAbnormal are left as they are, so a heart
     * episode can span minutes.
     */
    private void clearMinute() {
        heartList = new ArrayList<ValueEntry>();
        ecgList = new ArrayList<ValueEntry>();
        postureList = new ArrayList<ValueEntry>();
        hteWarningList = new ArrayList<ValueEntry>();
        tumbleList = new ArrayList<ValueEntry>();
        stepList = new ArrayList<StepCaloriesEntry>();
        acceList = new ArrayList<AccelVector>();
    }
}
