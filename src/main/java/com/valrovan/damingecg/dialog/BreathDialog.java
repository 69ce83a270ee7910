/*
 * Full-screen dialog that hosts a DialogArcView built in code, placed inside the layout's
 * RelativeLayout and given a fixed breath value of 80.
 */
package com.valrovan.damingecg.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.view.DialogArcView;

//自定呼吸dialog
public class BreathDialog extends Dialog {
    private Context context;
    private RelativeLayout rly;
    private DialogArcView view;

    public BreathDialog(Context context) {
        super(context);
        this.context = context;
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScrean();
        setContentView(R.layout.dialog_breath); //view必须创建好之后才能对其中的元素进行触发
        setTitle(R.string.prompt);
        // This runs after setContentView so that findViewById can locate the RelativeLayout.
        getViewId();
    }

    private void getViewId() {
        rly = (RelativeLayout) findViewById(R.id.dialog_breath_rly);
        // The arc view is created with the constructor's context and added as a child at runtime
        // rather than declared in the layout.
        view = new DialogArcView(context);
        view.set_breath_value(80);
        rly.addView(view);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Unlike dismiss, cancel also notifies any cancel listener before the dialog closes.
            cancel();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setFullScrean() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
