package com.valrovan.damingecg.ble;

/**
 * GATT UUIDs the app names, in the text form UUID.fromString takes.
 */
public class SampleGattAttributes {
    /** Heart Rate Measurement characteristic (Bluetooth SIG 0x2A37). */
    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    /** Client Characteristic Configuration descriptor (0x2902): written to turn notifications on. */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
