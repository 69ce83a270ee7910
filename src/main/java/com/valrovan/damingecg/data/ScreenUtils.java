/*
 * Static helpers that return sizes in pixels, read from the resources' display metrics or the
 * default display; nothing is cached, so each call reads the values afresh.
 */
package com.valrovan.damingecg.data;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen sizes in pixels.
 */
public class ScreenUtils {

    /** Usable screen width. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Usable screen height, without the navigation bar. */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Height of the status bar from the system dimension, or 0 if there is none. */
    public static int getStatusHeight(Context context) {
        // getIdentifier returns 0 when the platform has no such dimension, and the check below
        // then gives 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Height of the virtual navigation bar: the full display height less the usable height, so 0
     * on devices without one.
     */
    public static int getVirtualBarHeigh(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics real = new DisplayMetrics();
        // getRealMetrics counts the whole display and getMetrics leaves the navigation bar out, so
        // their heights differ by the bar: 2340 less 2208 gives 132.
        wm.getDefaultDisplay().getRealMetrics(real);
        DisplayMetrics usable = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(usable);
        return real.heightPixels - usable.heightPixels;
    }
}
