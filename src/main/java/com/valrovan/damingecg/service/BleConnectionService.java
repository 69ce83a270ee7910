/*
 * Runs a state machine on the main thread over one patch address. Broadcasts and binder callbacks
 * drive connect, which waits for the BluetoothLeService binding, falls back to a delayed search,
 * or starts a GATT connection. A lost link schedules searchRunnable, and its scan ends in connect
 * either when the patch shows up or when scanTimeoutRunnable fires. After service discovery,
 * queued characteristics get one descriptor write at a time, and BluetoothLeService answers each
 * with a remove or repost broadcast. mStopped gates every step until the next START_SERVICE.
 */
package com.valrovan.damingecg.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.valrovan.damingecg.ble.FrameAnalyzer;
import com.valrovan.damingecg.ble.SampleGattAttributes;
import com.valrovan.damingecg.data.UserData;
import com.valrovan.damingecg.utils.DateUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Keeps the bound patch connected through BluetoothLeService, which it binds. A START_SERVICE
 * broadcast names the patch (extra "mac", with or without colons; extra "flag" true only resumes
 * a connection STOP_SERVICE dropped), STOP_SERVICE drops the link and the reconnecting. Once the
 * patch's services are known its notifications are turned on one at a time; a lost link is
 * searched for and connected again. Every state change goes out as ACTION_RESPONSE_BLE_STATE (int
 * extra "data": 0 disconnected, 1 connecting, 2 connected, 3 scanning, 6 notifications on) and
 * into mBleState and GlobalStatus. The data frames BluetoothLeService publishes become live
 * values through a FrameAnalyzer.
 */
@SuppressLint("NewApi")
public class BleConnectionService extends BaseService {

    public static final String ACTION_RESPONSE_BLE_STATE = "ACTION_RESPONSE_BLE_STATE";
    /**
     * Both are handled only by mReceiver, not by start intents; onStartCommand reads only the
     * userData extra.
     */
    public static final String START_SERVICE = "START_SERVICE";
    public static final String STOP_SERVICE = "STOP_SERVICE";

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_SCANNING = 3;
    public static final int STATE_NOTIFYING = 6;

    /** Last state code; BluetoothLeService sets 6 itself when the patch's heartbeats arrive. */
    public static int mBleState = STATE_DISCONNECTED;

    /** Wait after a lost link before searching for the patch again. */
    private static final long RECONNECT_DELAY = 3000;
    /** Longest search; a patch not seen by then is connected to directly. */
    private static final long SCAN_PERIOD = 10000;
    /** Failed descriptor writes of one characteristic before it is skipped. */
    private static final int MAX_REPOSTS = 3;

    /**
     * Null until onServiceConnected delivers a LocalBinder, and null again after
     * onServiceDisconnected or onDestroy. While it is null, connect marks the connect pending
     * instead of failing.
     */
    private BluetoothLeService mBluetoothLeService;
    /** The patch to keep connected, as "AA:BB:CC:DD:EE:FF"; null before the first START_SERVICE. */
    private String mAddress;
    /** Set by STOP_SERVICE: no reconnecting until the next START_SERVICE. */
    private boolean mStopped;
    /** A connect asked for before BluetoothLeService was bound. */
    private boolean mConnectPending;
    /**
     * True only between a successful startLeScan and stopScan; scan results that arrive after a
     * stop are ignored through it.
     */
    private boolean mScanning;
    /** Characteristics whose notifications are still to be turned on; the head is in flight. */
    private final LinkedList<BluetoothGattCharacteristic> mPendingNotifications =
            new LinkedList<BluetoothGattCharacteristic>();
    /**
     * Counts failed writes of the current queue head and is reset to 0 whenever the head changes.
     */
    private int mReposts;
    /**
     * Reset on every GATT connection and fed every data frame this receiver gets.
     */
    private final FrameAnalyzer mFrameAnalyzer = new FrameAnalyzer();
    /**
     * Delays and scan results run on the main looper, the same thread as the receiver, so these
     * fields are touched from one thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A host that binds without a BluetoothLeService (a test's default) hands no binder.
            if (!(service instanceof BluetoothLeService.LocalBinder)) {
                return;
            }
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // A START_SERVICE or start command that came before the binding left this set, and the
            // connect runs now.
            if (mConnectPending) {
                mConnectPending = false;
                connect();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped; the next connect marks itself pending until a binder
            // arrives again.
            mBluetoothLeService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(START_SERVICE);
        filter.addAction(STOP_SERVICE);
        filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothLeService.ACTION_REMOVE_FIRST_CHARACTERISTIC);
        filter.addAction(BluetoothLeService.ACTION_REPOST_FIRST_CHARACTERISTIC);
        filter.addAction(BluetoothLeService.ACTION_GATT_DATA_ALIVE);
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        // All of these come from inside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
        // BIND_AUTO_CREATE starts BluetoothLeService if needed. Its binder arrives later in
        // onServiceConnected, so a connect asked for before then is held as pending.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Takes the "userData" extra. Its mac is connected to when no START_SERVICE or STOP_SERVICE
     * came first, as that broadcast may go out before this service exists.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart can pass a null intent, and then the current state is kept.
        if (intent != null && intent.getSerializableExtra("userData") != null) {
            userData = (UserData) intent.getSerializableExtra("userData");
            DateUtil.set_floor_upper(userData.age, userData.sex);
            // Started with a mac of aabbccddeeff and no earlier broadcast, mAddress is null and
            // mStopped is false, so the service connects to AA:BB:CC:DD:EE:FF with flag false.
            if (mAddress == null && !mStopped) {
                startConnection(userData.mac, false);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the callbacks first keeps a pending search or scan timeout from running after
        // the service is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        stopScan();
        // Both throw when the registration or the binding never happened.
        try {
            unregisterReceiver(mReceiver);
            unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mBluetoothLeService = null;
        // Screens still listening see disconnected, and GlobalStatus stops reporting a link.
        setBleState(STATE_DISCONNECTED);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (START_SERVICE.equals(action)) {
                startConnection(intent.getStringExtra("mac"), intent.getBooleanExtra("flag", false));
            } else if (STOP_SERVICE.equals(action)) {
                stopConnection();
            } else if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                mFrameAnalyzer.reset();
                setBleState(STATE_CONNECTED);
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Only here is the notification queue built; each descriptor write then answers
                // with one of the next two actions.
                enableNotifications();
            } else if (BluetoothLeService.ACTION_REMOVE_FIRST_CHARACTERISTIC.equals(action)) {
                // The head's write succeeded: drop it, restart the retry count for the new head,
                // and write that one.
                mPendingNotifications.poll();
                mReposts = 0;
                writeNextNotification();
            } else if (BluetoothLeService.ACTION_REPOST_FIRST_CHARACTERISTIC.equals(action)) {
                // With MAX_REPOSTS 3, the head is written again after failures one to three. The
                // fourth failure makes mReposts 4, so the head is skipped and the next one
                // written.
                if (++mReposts > MAX_REPOSTS) {
                    mPendingNotifications.poll();
                    mReposts = 0;
                }
                writeNextNotification();
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                // Queued characteristics belong to the lost link, and discovery on the next link
                // fills the queue again.
                mPendingNotifications.clear();
                setBleState(STATE_DISCONNECTED);
                // Also runs after the disconnect that STOP_SERVICE causes, where mStopped makes
                // scheduleReconnect do nothing.
                scheduleReconnect();
            } else if (BluetoothLeService.ACTION_GATT_DATA_ALIVE.equals(action)) {
                // Data flows, so the notifications are on; this also tells screens opened since.
                if (!mStopped) {
                    setBleState(STATE_NOTIFYING);
                }
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                mFrameAnalyzer.analyze(BleConnectionService.this, intent.getByteArrayExtra("langlangdata"));
            }
        }
    };

    /**
     * Connects to mac. A link already up to that patch is kept, and with flag true so is one
     * under way; anything else is dropped for a new connect.
     */
    private void startConnection(String mac, boolean flag) {
        String address = toAddress(mac);
        // An unbound or malformed mac leaves the current link and state as they are.
        if (address == null) {
            return;
        }
        // Connected (2) or notifying (6) to the same address returns early even with flag false.
        // Connecting (1) or scanning (3) returns early only with flag true. After STOP_SERVICE
        // nothing is kept, so a resume always reconnects.
        if (!mStopped && address.equals(mAddress)
                && (mBleState == STATE_CONNECTED || mBleState == STATE_NOTIFYING
                || (flag && mBleState != STATE_DISCONNECTED))) {
            // Sends the unchanged state again, so the sender learns it without a new connect.
            setBleState(mBleState);
            return;
        }
        mStopped = false;
        mAddress = address;
        // A search or scan timeout still pending for the old target would otherwise call connect
        // again later.
        mHandler.removeCallbacks(searchRunnable);
        mHandler.removeCallbacks(scanTimeoutRunnable);
        stopScan();
        connect();
    }

    /** Drops the link and stops reconnecting; the patch is kept for a resume. */
    private void stopConnection() {
        // Set first, so the disconnect broadcast that follows schedules no reconnect and no
        // further notification writes go out.
        mStopped = true;
        mHandler.removeCallbacks(searchRunnable);
        mHandler.removeCallbacks(scanTimeoutRunnable);
        stopScan();
        mPendingNotifications.clear();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
        setBleState(STATE_DISCONNECTED);
    }

    private void connect() {
        // Every path into a connection passes here, so this check alone stops a stopped service,
        // or one with no patch, from connecting.
        if (mStopped || mAddress == null) {
            return;
        }
        if (mBluetoothLeService == null) {
            mConnectPending = true;
            return;
        }
        // A failed initialize only reports disconnected; no search is scheduled from here.
        if (!mBluetoothLeService.initialize()) {
            setBleState(STATE_DISCONNECTED);
            return;
        }
        // BluetoothLeService keeps the device it looked up first; another patch needs a new one.
        BluetoothDevice device = mBluetoothLeService.device;
        // The addresses compare exactly, since mAddress is already upper case with colons, as
        // Android reports device addresses.
        if (device != null && !mAddress.equals(device.getAddress())) {
            mBluetoothLeService.device = null;
        }
        setBleState(STATE_CONNECTING);
        // A first call that finds an old connection only tears it down, so it is called again.
        if (!mBluetoothLeService.connect(mAddress) && !mBluetoothLeService.connect(mAddress)) {
            // Both calls failing counts as a lost link, and a search starts again after
            // RECONNECT_DELAY.
            setBleState(STATE_DISCONNECTED);
            scheduleReconnect();
        }
    }

    private void scheduleReconnect() {
        if (!mStopped && mAddress != null) {
            // Removing first keeps at most one search queued, however many disconnects arrive.
            mHandler.removeCallbacks(searchRunnable);
            mHandler.postDelayed(searchRunnable, RECONNECT_DELAY);
        }
    }

    /** Searches for the patch; it is connected to when seen or when the search times out. */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // connect then returns at once when stopped, marks a connect pending when unbound, or
            // reports disconnected when the adapter still cannot initialize.
            if (mStopped || mBluetoothLeService == null || !mBluetoothLeService.initialize()) {
                connect();
                return;
            }
            BluetoothAdapter adapter = mBluetoothLeService.getBluetoothAdapter();
            try {
                // A throw counts the same as a false return: no scan is running.
                mScanning = adapter.startLeScan(mLeScanCallback);
            } catch (Exception e) {
                mScanning = false;
            }
            if (!mScanning) {
                connect();
                return;
            }
            // The scanning state goes out only once the scan has really started.
            setBleState(STATE_SCANNING);
            mHandler.postDelayed(scanTimeoutRunnable, SCAN_PERIOD);
        }
    };

    private final Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
            // A failed connect, or a later disconnect, schedules the next search, so searching and
            // connecting alternate until the link holds or STOP_SERVICE arrives.
            connect();
        }
    };

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan results may arrive on another thread, and posting moves the check onto the main
            // looper with the rest of the state.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // mScanning is checked again because a result posted before stopScan may run
                    // after it.
                    if (mScanning && device.getAddress().equalsIgnoreCase(mAddress)) {
                        mHandler.removeCallbacks(scanTimeoutRunnable);
                        stopScan();
                        connect();
                    }
                }
            });
        }
    };

    private void stopScan() {
        // Stops only a scan this service started. The flag is cleared before the call, so a throw
        // still leaves it false.
        if (!mScanning) {
            return;
        }
        mScanning = false;
        try {
            mBluetoothLeService.getBluetoothAdapter().stopLeScan(mLeScanCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Queues every characteristic that can notify or indicate and writes the first. */
    private void enableNotifications() {
        mPendingNotifications.clear();
        mReposts = 0;
        if (mBluetoothLeService == null) {
            return;
        }
        for (ArrayList<BluetoothGattCharacteristic> list : mBluetoothLeService
                .getGattServicesInfo(true, getResources()).getHierarchicalGattCharacteristicsList()) {
            for (BluetoothGattCharacteristic characteristic : list) {
                // Bitmask test: a characteristic with either property, or both, is queued once.
                if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    mPendingNotifications.add(characteristic);
                }
            }
        }
        // With nothing queued, this goes straight to state 6.
        writeNextNotification();
    }

    /**
     * Turns on the head of the queue. One without the configuration descriptor needs no write
     * and so gets no answer: it is done at once. An empty queue means all are on.
     */
    private void writeNextNotification() {
        if (mBluetoothLeService == null || mStopped) {
            return;
        }
        UUID config = UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);
        while (!mPendingNotifications.isEmpty()) {
            BluetoothGattCharacteristic characteristic = mPendingNotifications.peek();
            mBluetoothLeService.setCharacteristicNotification(characteristic, true);
            if (characteristic.getDescriptor(config) != null) {
                // The head stays queued, and the remove or repost broadcast for its descriptor
                // write resumes this loop.
                return;
            }
            mPendingNotifications.poll();
        }
        setBleState(STATE_NOTIFYING);
    }

    private void setBleState(int state) {
        // mBleState is public and static, so readers elsewhere see the same code that GlobalStatus
        // gets.
        mBleState = state;
        GlobalStatus.getInstance().setBleState(state);
        sendBroadcast(new Intent(ACTION_RESPONSE_BLE_STATE).putExtra("data", state));
    }

    /**
     * "aabbccddeeff" or "AA:BB:CC:DD:EE:FF" as "AA:BB:CC:DD:EE:FF"; null for anything else,
     * such as no patch bound.
     */
    private static String toAddress(String mac) {
        if (mac == null) {
            return null;
        }
        // aa:bb:cc:dd:ee:ff and aabbccddeeff both become AABBCCDDEEFF before the check. A
        // dash-separated form keeps its dashes and fails the check.
        String hex = mac.replace(":", "").toUpperCase();
        if (!hex.matches("[0-9A-F]{12}")) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Copies two hex digits at a time, with a colon before every pair but the first.
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }
}
