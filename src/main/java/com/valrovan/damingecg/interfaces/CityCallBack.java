/*
 * Callback that reports a chosen city by its index to a listener.
 */
package com.valrovan.damingecg.interfaces;

public interface CityCallBack {
    public void callBacks(int index);
}
