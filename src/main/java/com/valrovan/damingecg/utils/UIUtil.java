/*
 * Static helpers for the two ways a worker thread reaches the UI here: posting a Message to a
 * caller's Handler, or showing a Toast. Both toast methods funnel into one private method, which
 * picks the thread to show it on.
 */
package com.valrovan.damingecg.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Handler messages and toasts. Both may be called from any thread: messages go through the given
 * handler, and toasts asked for off the main thread are posted to the main looper.
 */
public class UIUtil {

    /**
     * Sends an empty message with the given what to handler.
     */
    public static void setMessage(Handler handler, int what) {
        // obtainMessage takes a Message from the shared pool with handler already set as its
        // target, so sendToTarget needs no more arguments. The message is handled on the handler's
        // own looper thread.
        handler.obtainMessage(what).sendToTarget();
    }

    /**
     * Sends a message with the given what and obj to handler. Primitives arrive boxed in msg.obj.
     */
    public static void setMessage(Handler handler, int what, Object obj) {
        handler.obtainMessage(what, obj).sendToTarget();
    }

    /**
     * Shows text as a short toast.
     */
    public static void setToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * Shows text as a long toast.
     */
    public static void setLongToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_LONG);
    }

    private static void showToast(final Context context, final String text, final int duration) {
        // A Toast needs a looper thread. On the main thread it is shown at once; elsewhere, a
        // Handler on the main looper runs the same call later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
    }
}
