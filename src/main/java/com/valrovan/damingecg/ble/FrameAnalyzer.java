/*
 * Dispatches one 20-byte frame by its type byte. ECG frames become a broadcast of twelve sample
 * values and acceleration frames a broadcast of three signed axes. The two status halves update
 * the GlobalStatus singleton and send the broadcasts the screens listen for. Between frames it
 * keeps only the previous step and calorie totals: a 107 frame reports them beside the new totals,
 * then replaces them, and reset clears them.
 */
package com.valrovan.damingecg.ble;

import android.content.Context;
import android.content.Intent;

import com.valrovan.damingecg.service.BluetoothLeService;
import com.valrovan.damingecg.service.DataStorageService;
import com.valrovan.damingecg.service.GlobalStatus;
import com.valrovan.damingecg.utils.DateUtil;

/**
 * Turns the data frames BluetoothLeService publishes (ACTION_DATA_AVAILABLE, extra "langlangdata":
 * 0x5A 0x5A 0x12 and 17 bytes) into the live values: GlobalStatus and the broadcasts the screens
 * wait for. Bytes d[0..19] of a frame, after the head d[0..2]:
 * <pre>
 * d[3]      type: 104 ECG, 108 ECG of a lost packet (zeros), 106 and 107 the two halves of a
 *           status packet, 102 acceleration (BluetoothLeService.DATA_TYPE_ACCE)
 * ECG       d[4] sequence, d[5..16] twelve 6-bit samples (0..63), d[17..18] 0,
 *           d[19] 0xC0 | low nibble of the patch's packet type
 * 106       d[4] status packet number, d[5] heart rate (bpm, 0 none), d[6] pNN50 (percent),
 *           d[7] breath, d[8] battery voltage (0.1 V), d[9] temperature (whole degrees C),
 *           d[10] temperature tenths, d[11] ECG mode, d[12] sleep state (0 awake), d[13..19] 0xAA
 * 107       d[4] status packet number, d[5..6] steps today, d[7..8] calories today (cal; the
 *           step page shows them / 1000 as kcal),
 *           d[9] posture, d[10] gait, d[11] fall (nonzero: a fall), d[12] minutes standing still,
 *           d[13..14] status sequence, d[15..19] 0xAA
 * 102       d[4] sequence, d[5..6] x, d[7..8] y, d[9..10] z (signed, mg), d[11..19] 0xAA
 * </pre>
 * Two-byte values are big-endian; all values are unsigned but the acceleration's.
 */
public class FrameAnalyzer {

    public static final int TYPE_ECG = 104;
    public static final int TYPE_STATUS_1 = 106;
    public static final int TYPE_STATUS_2 = 107;
    public static final int TYPE_ECG_LOST = 108;
    public static final int TYPE_ACCE = BluetoothLeService.DATA_TYPE_ACCE;

    /** Samples in one ECG frame. */
    public static final int ECG_SAMPLES = 12;

    /** Totals of the previous 107 frame, sent as "lastStep" and "lastCal". */
    private int lastStep;
    private int lastCal;

    /** Forgets the previous totals, as for a new connection. */
    public void reset() {
        // After reset, the first 107 frame reports 0 as its previous totals.
        lastStep = 0;
        lastCal = 0;
    }

    /**
     * Publishes what one frame carries. Frames that are not 20 bytes or not of a known type are
     * ignored. Mental stress uses the ranges of the last DateUtil.set_floor_upper.
     */
    public void analyze(Context context, byte[] data) {
        // The length check also guards every fixed index read below, the highest being d[16].
        if (data == null || data.length != 20) {
            return;
        }
        // u() turns the type byte into 0..255, so it can match 104..108 instead of a negative
        // value.
        switch (u(data[3])) {
            case TYPE_ECG:
            case TYPE_ECG_LOST:
                // A lost-packet frame goes the same way and carries its zero samples, so listeners
                // get twelve values for every ECG frame of either kind.
                int[] samples = new int[ECG_SAMPLES];
                for (int i = 0; i < ECG_SAMPLES; i++) {
                    // Samples start at d[5]; the sequence byte d[4] is not sent. Each value keeps
                    // the patch's 0..63 range, e.g. byte 0x3F gives 63.
                    samples[i] = u(data[5 + i]);
                }
                context.sendBroadcast(new Intent(BluetoothLeService.ACTION_ECG_DATA_AVAILABLE)
                        .putExtra("ECGData", samples));
                break;
            case TYPE_STATUS_1:
                analyzeStatus1(context, data);
                break;
            case TYPE_STATUS_2:
                analyzeStatus2(context, data);
                break;
            // Each axis is high byte then low byte, cast to short to restore the sign: 0xFF 0x38
            // gives 0xFF38, which as a short is -200 mg.
            case TYPE_ACCE:
                // x, y, z as AccelVector holds them, for DataStorageService.
                context.sendBroadcast(new Intent(DataStorageService.ACTION_ACCE_DATA_AVAILABLE)
                        .putExtra("ACCE_DATA", new int[] { (short) ((u(data[5]) << 8) | u(data[6])),
                                (short) ((u(data[7]) << 8) | u(data[8])), (short) ((u(data[9]) << 8) | u(data[10])) }));
                break;
            // Any other type byte is dropped with no broadcast.
            default:
                break;
        }
    }

    private void analyzeStatus1(Context context, byte[] data) {
        GlobalStatus status = GlobalStatus.getInstance();
        int heart = u(data[5]);
        // d[6] is a percentage, scaled here to a fraction: 25 gives 0.25.
        float pnn50 = u(data[6]) / 100f;
        // Rated only with both values, as the screens do.
        String mental = (heart > 0 && pnn50 > 0) ? DateUtil.check_mental_values(heart, pnn50) : null;
        // Heart rate and pNN50 are stored even when zero, and mental is then null, so a frame with
        // no heart rate clears the previous rating.
        status.setHeartRate(heart);
        status.setPnn50(pnn50);
        status.setMental_value(mental);
        status.setBreath(u(data[7]));
        status.setCurrentECGMode(u(data[11]));
        // The extras carry the values just stored, so a screen can read either the broadcast or
        // GlobalStatus.
        context.sendBroadcast(new Intent("com.valrovan.damingecg.UPDATE_HEART_FROM_SERVICE")
                .putExtra("heart", heart).putExtra("pnn50", pnn50).putExtra("mental", mental));

        // Voltage keeps the patch's tenths of a volt: 37 stands for 3.7 V.
        float voltage = u(data[8]);
        // Whole degrees plus tenths: bytes 36 and 5 give 36.5.
        float temp = u(data[9]) + u(data[10]) / 10f;
        status.setVoltage(voltage);
        status.setTemp(temp);
        context.sendBroadcast(new Intent("com.valrovan.damingecg.UPDATE_VOLTEMP_FROM_SERVICE")
                .putExtra("voltage", voltage).putExtra("temp", temp));
    }

    private void analyzeStatus2(Context context, byte[] data) {
        GlobalStatus status = GlobalStatus.getInstance();
        // Big-endian and unsigned, 0..65535: bytes 0x01 0x2C give 300 steps; calories below are
        // read the same way.
        int step = (u(data[5]) << 8) | u(data[6]);
        int cal = (u(data[7]) << 8) | u(data[8]);
        status.setCurrentStep(step);
        status.setCalories(cal);
        // The previous totals are stored and sent before they are replaced below, so lastStep and
        // lastCal always describe the frame before this one.
        status.setLastStepCount(lastStep);
        status.setLastCalories(lastCal);
        context.sendBroadcast(new Intent("ACTION_UPDATE_STEP_AND_CALORIES")
                .putExtra("currentStep", step).putExtra("currentCal", cal)
                .putExtra("lastStep", lastStep).putExtra("lastCal", lastCal));
        lastStep = step;
        lastCal = cal;

        // Posture and gait, as StepCounterFragment reads them; DataStorageService infers sleep
        // from the lying postures, so the patch's own sleep state (d[12] of 106) is not used.
        context.sendBroadcast(new Intent("ACTION_POSTURE_DATA_AVAILABLE")
                .putExtra("POSTURE_DATA", new int[] { u(data[9]), u(data[10]) }));
        // Comparing the raw byte catches every nonzero value, including those above 127 that are
        // negative as a Java byte.
        if (data[11] != 0) {
            context.sendBroadcast(new Intent("ACTION_TUMBLE_HAPPENED"));
        }
        context.sendBroadcast(new Intent("ACTION_GAIT_DATA_AVAILABLE")
                .putExtra("STAND_STILL_TIME", u(data[12]) * 60 * 1000L));
    }

    /**
     * Java bytes are signed; the mask gives 0..255, so 0xC8 reads 200, not -56.
     */
    private static int u(byte b) {
        return b & 0xFF;
    }
}
