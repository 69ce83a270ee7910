/*
 * Runs a one-second countdown on a Handler tied to the thread that creates the dialog. onStart
 * resets the count and posts the first tick; each tick re-posts itself until the count reaches
 * zero and then dismisses; onStop removes any pending tick. Because the count is reset in onStart,
 * showing the dialog again restarts from SECONDS.
 */
package com.valrovan.damingecg.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valrovan.damingecg.R;

/**
 * Shown while the stress test measures again (the stress page's refresh): asks the user to sit
 * still and counts down the SECONDS the page takes to rate a new level, then closes itself.
 * Cancel closes it at once.
 */
public class AdjustDialog extends Dialog {

    /** The stress page rates the level every 15 s. */
    public static final int SECONDS = 15;

    private final Handler handler = new Handler();
    private TextView secondsTv;
    private int secondsLeft;

    /**
     * Starting from 15, the screen shows 15, then 14 after one second, down to 1 after 14 s. The
     * fifteenth tick reaches 0 and dismisses instead of re-posting.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            secondsLeft--;
            if (secondsLeft <= 0) {
                dismiss();
            } else {
                secondsTv.setText(getContext().getString(R.string.adjust_seconds, secondsLeft));
                handler.postDelayed(this, 1000);
            }
        }
    };

    public AdjustDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_adjust);
        secondsTv = (TextView) findViewById(R.id.dialog_adjust_seconds_tv);
        findViewById(R.id.dialog_adjust_cancel_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        secondsLeft = SECONDS;
        secondsTv.setText(getContext().getString(R.string.adjust_seconds, secondsLeft));
        handler.postDelayed(tick, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both dismiss and cancel end in onStop, so removing the tick here stops a closed dialog
        // from updating or dismissing itself later.
        handler.removeCallbacks(tick);
    }
}
