// A plain simulated ECG patch for Robolectric: it stands in for the patch (a device) through
// Robolectric's Bluetooth shadows.
package com.valrovan.damingecg.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * A patch named "MrECG" + its number. A running LE scan hears it at each advertise(). A GATT
 * connection to it connects at once and discovers its service 0xFFF0: 0xFFF1, where
 * BluetoothLeService writes its commands, and 0xFFF4, which notifies. Once the phone has turned
 * the notifications on, it sends one second of data every second, one frame (0x5A 0x5A 0x12 and
 * 17 bytes, as FrameAnalyzer reads them) a notification: 21 ECG frames of 12 samples (about 250
 * a second), a 106 frame (heart rate, pNN50, breath, battery, temperature, sleep state) and a 107
 * frame (steps, calories, posture) and a 102 frame (acceleration x, y, z). The values are the
 * public fields, read as each second is sent.
 */
public class SimulatedPatch {

    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID COMMAND = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID DATA = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    /**
     * The signal strength is the same on every advertisement and connection, where a real radio's
     * varies with distance.
     */
    private static final int RSSI = -60;
    private static final int ECG_FRAMES = 21;
    private static final int SAMPLE_RATE = 250;

    public final String number;
    public final String name;
    public final String address;
    public volatile int heartRate = 72;
    /** Percent. */
    public volatile int pnn50 = 35;
    /** Twice the breaths a minute: MainLayoutActivity reports half of it. */
    public volatile int breath = 32;
    public volatile int steps = 1234;
    /** In cal: the step page shows 45.6 kcal. */
    public volatile int calories = 45600;
    public volatile int posture = 20;
    /** Acceleration in mg, sent once a second. */
    public volatile int acceX = 12;
    public volatile int acceY = -34;
    public volatile int acceZ = 980;
    /** 0 awake. */
    public volatile int sleepState = 0;

    private final BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattService service =
            new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    /** The newest connection the phone asked for, and the one the patch connected. */
    private volatile BluetoothGatt gatt;
    private BluetoothGatt connected;
    private Thread radio;
    private int frameNumber;
    private int statusNumber;
    private int sample;

    public SimulatedPatch(String number, String address) {
        this.number = number;
        this.name = "MrECG" + number;
        this.address = address;
        data.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(data);
    }

    /** Brings the patch in range of the phone, whose Bluetooth LE it turns on, and starts it. */
    public void switchOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(g -> {
            ShadowBluetoothGatt shadow = shadowOf(g);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(data);
            shadow.setRssi(RSSI);
            gatt = g;
        });
        radio = new Thread(this::run, name);
        radio.setDaemon(true);
        radio.start();
    }

    public void switchOff() throws InterruptedException {
        radio.interrupt();
        radio.join();
    }

    /** One advertisement: every LE scan running on the phone hears the patch. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            // The patch is heard only when a test calls advertise(), and with an empty scan
            // record, whereas a real BLE peripheral advertises over and over on its own and
            // carries advertising data.
            callback.onLeScan(device, RSSI, new byte[0]);
        }
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, null, RSSI, SystemClock.elapsedRealtimeNanos()));
    }

    /** Connects each new connection, then sends a second of data a second while notifying. */
    private void run() {
        long next = 0;
        try {
            while (true) {
                Thread.sleep(50);
                BluetoothGatt g = gatt;
                if (g == null) {
                    continue;
                }
                ShadowBluetoothGatt shadow = shadowOf(g);
                if (g != connected) {
                    // A new connection starts without notifications, as the patch keeps no bond.
                    config().setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    connected = g;
                    // Every connection request succeeds within about 50 ms and then never drops on
                    // its own, whereas a real BLE connection can time out, fail or be lost.
                    shadow.notifyConnection(address);
                } else if (shadow.isConnected() && notifying() && System.currentTimeMillis() >= next) {
                    next = System.currentTimeMillis() + 1000;
                    sendSecond(shadow);
                }
            }
        } catch (InterruptedException e) {
            // switched off
        }
    }

    private boolean notifying() {
        return Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config().getValue());
    }

    private BluetoothGattDescriptor config() {
        return data.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
    }

    private void sendSecond(ShadowBluetoothGatt shadow) {
        int samplesPerBeat = SAMPLE_RATE * 60 / Math.max(heartRate, 1);
        for (int f = 0; f < ECG_FRAMES; f++) {
            byte[] frame = frame(FrameAnalyzer.TYPE_ECG, frameNumber++);
            for (int i = 0; i < FrameAnalyzer.ECG_SAMPLES; i++, sample++) {
                // A baseline of 20 with a spike of 60 at each beat (samples are 0..63).
                int phase = sample % samplesPerBeat;
                // A rectangular spike train at the set heart rate, not a real ECG shape; a heart
                // rate of 0 or less counts as 1 beat a minute.
                frame[5 + i] = (byte) (phase == 0 ? 60 : phase < 3 ? 40 : 20);
            }
            frame[19] = (byte) 0xC0;
            notify(shadow, frame);
        }
        byte[] status1 = frame(FrameAnalyzer.TYPE_STATUS_1, statusNumber);
        status1[5] = (byte) heartRate;
        status1[6] = (byte) pnn50;
        status1[7] = (byte) breath;
        status1[8] = 37;  // 3.7 V
        status1[9] = 36;  // 36.5 degrees
        status1[10] = 5;
        status1[12] = (byte) sleepState;
        Arrays.fill(status1, 13, 20, (byte) 0xAA);
        notify(shadow, status1);
        byte[] status2 = frame(FrameAnalyzer.TYPE_STATUS_2, statusNumber);
        status2[5] = (byte) (steps >> 8);
        status2[6] = (byte) steps;
        status2[7] = (byte) (calories >> 8);
        status2[8] = (byte) calories;
        status2[9] = (byte) posture;
        status2[13] = (byte) (statusNumber >> 8);
        status2[14] = (byte) statusNumber;
        Arrays.fill(status2, 15, 20, (byte) 0xAA);
        notify(shadow, status2);
        byte[] acce = frame(FrameAnalyzer.TYPE_ACCE, statusNumber);
        int[] xyz = { acceX, acceY, acceZ };
        for (int i = 0; i < 3; i++) {
            acce[5 + 2 * i] = (byte) (xyz[i] >> 8);
            acce[6 + 2 * i] = (byte) xyz[i];
        }
        Arrays.fill(acce, 11, 20, (byte) 0xAA);
        notify(shadow, acce);
        statusNumber = (statusNumber + 1) & 0xFFFF;
    }

    private static byte[] frame(int type, int number) {
        byte[] frame = new byte[20];
        frame[0] = 0x5A;
        frame[1] = 0x5A;
        frame[2] = 0x12;
        frame[3] = (byte) type;
        frame[4] = (byte) number;
        return frame;
    }

    private void notify(ShadowBluetoothGatt shadow, byte[] frame) {
        data.setValue(frame);
        shadow.getGattCallback().onCharacteristicChanged(connected, data, frame);
    }
}
