/*
 * Draws an activity's window into a bitmap, crops off the status bar and writes the result as a
 * PNG; shotBitmap chains these steps and frees the bitmap afterwards.
 */
package com.valrovan.damingecg.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screenshots of an activity, saved as PNG files.
 */
public class ScreenShotUtils {

    /**
     * The activity's window without the status bar, or null when the window has no size yet.
     * Must run on the main thread. Callers that overlay a view subtract the same status-bar
     * height (the visible display frame's top) from its screen position.
     */
    public static Bitmap takeScreenShot(Activity activity) {
        View view = activity.getWindow().getDecorView();
        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        int width = view.getWidth();
        int height = view.getHeight() - statusBarHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }
        // The full window is drawn first and the crop is taken from it, because draw always paints
        // from the view's top-left corner.
        Bitmap full = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(full));
        // For example, a 1080 x 1920 window with a frame top of 72 gives a 1080 x 1848 shot that
        // starts at row 72.
        Bitmap shot = Bitmap.createBitmap(full, 0, statusBarHeight, width, height);
        // createBitmap may return the source itself when the crop covers all of it, as when the
        // frame top is 0, so full is recycled only when it is a different object.
        if (shot != full) {
            full.recycle();
        }
        return shot;
    }

    /**
     * Writes bitmap to path as a PNG, creating missing folders and replacing any old file. False
     * when the bitmap or path is null or writing fails.
     */
    public static boolean savePic(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return false;
        }
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            // PNG is lossless, so the quality value 100 is ignored; compress returns false when it
            // could not write the image.
            boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            return ok;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Screenshots the activity and saves it to path; false if either step fails.
     */
    public static boolean shotBitmap(Activity activity, String path) {
        Bitmap bitmap = takeScreenShot(activity);
        if (bitmap == null) {
            return false;
        }
        boolean ok = savePic(bitmap, path);
        // The bitmap is recycled after saving, so shotBitmap hands back only whether the file was
        // written.
        bitmap.recycle();
        return ok;
    }
}
