/*
 * A bare, untitled dialog that only inflates dialog_visualize; it wires no listeners itself.
 */
package com.valrovan.damingecg.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.valrovan.damingecg.R;

/**
 * Shown when a visualize session ends: close, try again, share. The caller finds the three
 * dialog_vl_* views after show() and handles their clicks.
 */
public class VisualizeDialog extends Dialog {

    public VisualizeDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the window call
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_visualize);
    }
}
