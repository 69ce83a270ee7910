/*
 * Full-screen, untitled dialog that only inflates the dialog_data layout and has no listeners or
 * data of its own.
 */
package com.valrovan.damingecg.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.valrovan.damingecg.R;

public class DateDialog extends Dialog {
    private Context context;

    public DateDialog(Context context) {
        super(context);
        this.context = context;
    }


    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, and here that happens
        // even before super.onCreate.
        setFullScrean();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_data); //view必须创建好之后才能对其中的元素进行触发
    }

    public void setFullScrean() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
