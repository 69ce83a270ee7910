/*
 * A reusable close-button listener that holds one dialog and dismisses it on any click of the view
 * it is attached to.
 */
package com.valrovan.damingecg.dialog;

import android.app.Dialog;
import android.view.View;

/**
 * Click listener for a dialog's close button: dismisses the dialog.
 */
public class CloseDialog implements View.OnClickListener {

    private Dialog dialog;

    public CloseDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
