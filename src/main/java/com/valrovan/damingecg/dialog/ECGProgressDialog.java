/*
 * Progress dialog that reports a back-key press to an optional OnCancelCallback, then lets
 * ProgressDialog handle the key as usual.
 */
package com.valrovan.damingecg.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;

public class ECGProgressDialog extends ProgressDialog {
    private OnCancelCallback callback;
    private Context context;

    public ECGProgressDialog(Context context,OnCancelCallback callback) {
        super(context);
        this.context = context;
        this.callback = callback;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A null callback is allowed, and back then gets only the default handling.
            if(callback != null)
                callback.onCancel();
        }
        return super.onKeyDown(keyCode, event);
    }

    public interface OnCancelCallback{
        void onCancel();
    }
}
