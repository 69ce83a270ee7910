/*
 * Reads and writes four integer flags for one user. Each setter commits synchronously, so the next
 * read sees the change, from this or any other SettingInfo for the same user. Values are not
 * checked: any int is stored and returned as given, and callers decide what a non-zero value
 * means.
 */
package com.valrovan.damingecg.global;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One user's app settings, kept in a SharedPreferences file of their own. Every value starts at
 * 0: upload on any network, low-power mode off, weak-signal and disconnect notices on.
 */
public class SettingInfo {
    private static final String KEY_UPLOAD_NETWORK = "uploadNetwork";
    private static final String KEY_LOW_POWER = "lowPower";
    private static final String KEY_WEAKNESS_NOTIFICATION = "weaknessNotification";
    private static final String KEY_DISCONNECTED_NOTIFICATION = "disconnectedNotification";

    private SharedPreferences sp;

    /**
     * @param userName the user whose settings are read; null gives the file of user "null"
     */
    public SettingInfo(Context context, String userName) {
        // User u1 reads the file SettingInfo_u1. Two objects for the same user share that file and
        // see each other's commits, and a user never seen before reads 0 for every key.
        sp = context.getSharedPreferences("SettingInfo_" + userName, Context.MODE_PRIVATE);
    }

    /**
     * @return 1 when uploads are allowed on WiFi only, 0 when on any network
     */
    public int getUploadNetwork() {
        // Returns 0 when the key was never written, which matches the default of uploading on any
        // network.
        return sp.getInt(KEY_UPLOAD_NETWORK, 0);
    }

    public void setUploadNetwork(int uploadNetwork) {
        // Any int is stored, and only 0 and 1 have a described meaning for this key.
        sp.edit().putInt(KEY_UPLOAD_NETWORK, uploadNetwork).commit();
    }

    /**
     * @return 0 when low-power mode is off, so ECG mode changes are sent to the patch
     */
    public int getLowPower() {
        // Returns 0 until setLowPower stores something else.
        return sp.getInt(KEY_LOW_POWER, 0);
    }

    public void setLowPower(int lowPower) {
        sp.edit().putInt(KEY_LOW_POWER, lowPower).commit();
    }

    /**
     * @return 0 when a weak Bluetooth signal is announced
     */
    public int getWeaknessNotification() {
        return sp.getInt(KEY_WEAKNESS_NOTIFICATION, 0);
    }

    public void setWeaknessNotification(int weaknessNotification) {
        // Stored as given, and the getter returns the same int.
        sp.edit().putInt(KEY_WEAKNESS_NOTIFICATION, weaknessNotification).commit();
    }

    /**
     * @return 0 when a lost connection to the patch is announced
     */
    public int getDisconnectedNotification() {
        return sp.getInt(KEY_DISCONNECTED_NOTIFICATION, 0);
    }

    public void setDisconnectedNotification(int disconnectedNotification) {
        sp.edit().putInt(KEY_DISCONNECTED_NOTIFICATION, disconnectedNotification).commit();
    }
}
