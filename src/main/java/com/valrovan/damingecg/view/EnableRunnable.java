/*
 * Enables the given TextView and sets its text when run; run it on the thread that owns the view.
 */
package com.valrovan.damingecg.view;

import android.widget.TextView;

public class EnableRunnable implements Runnable {
    TextView tv;
    String value;
    public EnableRunnable(TextView tv,String value)
    {
        this.tv=tv;
        this.value=value;
    }
    @Override
    public void run() {
        tv.setEnabled(true);
        tv.setText(value);
        tv.invalidate();
    }
}
