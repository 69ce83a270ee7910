/*
 * Decides whether external storage can take new data and, when it cannot, shows a dialog on the
 * given context with one of two messages. The mount state is checked first, so the free-space
 * query only runs on a mounted card. Afterwards a caller can ask whether an alert has been shown.
 */
package com.valrovan.damingecg.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.valrovan.damingecg.R;

/**
 * Checks that the SD card is mounted and has room for new data, and tells the user once when it
 * is not.
 */
public class SDChecker {

    /** Free space, in MB, below which the card counts as full. */
    private static final long DEFAULT_MIN_FREE_MB = 10L;

    /**
     * Held for the checker's lifetime; AlertDialog needs an Activity context to show.
     */
    private Context context;
    private long minFreeMB;
    /** Put before the message when not null, as other alerts name the user. */
    private String userName;
    private boolean alertShowed = false;

    public SDChecker(Context context) {
        this(context, DEFAULT_MIN_FREE_MB, null);
    }

    /**
     * Only stores its arguments, so it may run in a field initializer before the context is ready.
     */
    public SDChecker(Context context, long minFreeMB, String userName) {
        this.context = context;
        this.minFreeMB = minFreeMB;
        this.userName = userName;
    }

    /**
     * Shows an alert if the card is missing or has less than the minimum free space. Must run on
     * the main thread. Nothing happens without a context.
     */
    public void checkAndAlert() {
        if (context == null) {
            return;
        }
        int messageId;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            messageId = R.string.sd_card_unmounted;
        } else if (getFreeMB() < minFreeMB) {
            messageId = R.string.sd_card_space_low;
        } else {
            return;
        }
        String message = context.getString(messageId);
        if (userName != null) {
            // The name is joined directly before the message text, with no space added.
            message = userName + message;
        }
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ensure, null)
                .show();
        alertShowed = true;
    }

    /** True once checkAndAlert has shown its alert. */
    public boolean isAlertShowed() {
        return alertShowed;
    }

    private long getFreeMB() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Integer division rounds down, so 10.9 MB free reports 10, which does not count as low
        // against the default minimum of 10.
        return statFs.getAvailableBytes() / (1024 * 1024);
    }
}
