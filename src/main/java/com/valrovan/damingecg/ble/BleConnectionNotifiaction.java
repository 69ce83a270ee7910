/*
 * Holds only the context it is given; it registers nothing and sends nothing, so creating it has
 * no side effect.
 */
package com.valrovan.damingecg.ble;

import android.content.Context;

/**
 * Connection check a screen keeps beside its own ACTION_RESPONSE_BLE_STATE receiver. The screens
 * only create it, so it only holds their context; it touches nothing at creation, since an
 * activity creates it in a field initializer, before it is attached.
 */
public class BleConnectionNotifiaction {

    private final Context context;

    public BleConnectionNotifiaction(Context context) {
        this.context = context;
    }
}
