/*
 * Holds one shared set of live readings and upload state in a singleton created on first use. Each
 * field is set by one part of the app and read by others, with no logic beyond get, set and reset.
 * UploadService, for example, writes currentUploadFile around each zip it sends so a cleanup
 * running elsewhere can read it.
 */
package com.valrovan.damingecg.service;

/**
 * Process-wide live values from the patch and the services, reached through getInstance().
 * Services write them and screens read them from other threads, so every field is volatile.
 */
public class GlobalStatus {
    /**
     * Created on the first getInstance call and only assigned under that method's class lock.
     */
    private static GlobalStatus instance;

    /**
     * Volatile makes each value visible on its own, but nothing groups them: a reader can see a
     * heart rate and a pnn50 from different updates.
     */
    private volatile int heartRate;
    private volatile float pnn50;
    private volatile int rssi;
    /**
     * Bluetooth state code: 0 disconnected, 1 connecting, 2 connected, 3 scanning, 6
     * notifications on.
     */
    private volatile int bleState;
    private volatile float voltage;
    private volatile float temp;
    private volatile int breath;
    private volatile int currentStep;
    private volatile int calories;
    private volatile int lastStepCount;
    private volatile int lastCalories;
    private volatile String mental_value;
    /** Fraction of the patch storage in use, 0 to 1. */
    private volatile float deviceStorage;
    private volatile boolean canshow;
    private volatile boolean uploadfail;
    /** ECG mode of the patch; in mode 1 the RSSI is read less often. */
    private volatile int currentECGMode;
    /** Name of the zip file being uploaded, which the cleanup must not delete. */
    private volatile String currentUploadFile;
    private volatile String currentUploadFileForOnePress;

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private GlobalStatus() {
    }

    /**
     * Synchronized, so two threads calling at once get the same object instead of each making one.
     */
    public static synchronized GlobalStatus getInstance() {
        if (instance == null) {
            instance = new GlobalStatus();
        }
        return instance;
    }

    /**
     * Clears every value back to its start: zero, false or null.
     */
    public void reset() {
        // Resets the object in place, so references that callers already hold from getInstance
        // stay valid and see the cleared values.
        heartRate = 0;
        pnn50 = 0;
        rssi = 0;
        bleState = 0;
        voltage = 0;
        temp = 0;
        breath = 0;
        currentStep = 0;
        calories = 0;
        lastStepCount = 0;
        lastCalories = 0;
        // Reference fields go back to null, so readers of mental_value and the upload file names
        // must accept null.
        mental_value = null;
        deviceStorage = 0;
        canshow = false;
        uploadfail = false;
        currentECGMode = 0;
        currentUploadFile = null;
        currentUploadFileForOnePress = null;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public float getPnn50() {
        return pnn50;
    }

    public void setPnn50(float pnn50) {
        this.pnn50 = pnn50;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getBleState() {
        return bleState;
    }

    public void setBleState(int bleState) {
        this.bleState = bleState;
    }

    public float getVoltage() {
        return voltage;
    }

    public void setVoltage(float voltage) {
        this.voltage = voltage;
    }

    public float getTemp() {
        return temp;
    }

    public void setTemp(float temp) {
        this.temp = temp;
    }

    public int getBreath() {
        return breath;
    }

    public void setBreath(int breath) {
        this.breath = breath;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }

    public int getCalories() {
        return calories;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public void setLastStepCount(int lastStepCount) {
        this.lastStepCount = lastStepCount;
    }

    public void setLastCalories(int lastCalories) {
        this.lastCalories = lastCalories;
    }

    public String getMental_value() {
        return mental_value;
    }

    public void setMental_value(String mental_value) {
        this.mental_value = mental_value;
    }

    public void setDeviceStorage(float deviceStorage) {
        this.deviceStorage = deviceStorage;
    }

    public void setCanshow(boolean canshow) {
        this.canshow = canshow;
    }

    public void setUploadfail(boolean uploadfail) {
        this.uploadfail = uploadfail;
    }

    public int getCurrentECGMode() {
        return currentECGMode;
    }

    public void setCurrentECGMode(int currentECGMode) {
        this.currentECGMode = currentECGMode;
    }

    public String getCurrentUploadFile() {
        return currentUploadFile;
    }

    /**
     * UploadService sets this just before sending a zip and sets it back to null in a finally
     * block, even when the send throws.
     */
    public void setCurrentUploadFile(String currentUploadFile) {
        this.currentUploadFile = currentUploadFile;
    }

    public String getCurrentUploadFileForOnePress() {
        return currentUploadFileForOnePress;
    }

    public void setCurrentUploadFileForOnePress(String currentUploadFileForOnePress) {
        this.currentUploadFileForOnePress = currentUploadFileForOnePress;
    }
}
