// Stand-in for the Qiyu (Unicorn) customer-service SDK: only the members this app calls; it does no
// real customer service.
package com.qiyukf.unicorn.api;

import android.graphics.Bitmap;

/**
 * Image loader the app supplies to the SDK.
 */
public interface UnicornImageLoader {

    /**
     * Returns the image at once if it can, else null. A width or height of 0 or less means any size.
     */
    Bitmap loadImageSync(String uri, int width, int height);

    /**
     * Loads the image and reports to listener.
     */
    void loadImage(String uri, int width, int height, ImageLoaderListener listener);
}
