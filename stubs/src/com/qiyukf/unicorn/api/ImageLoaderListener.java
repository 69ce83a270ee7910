// Stand-in for the Qiyu (Unicorn) customer-service SDK: only the members this app calls; it does no
// real customer service.
package com.qiyukf.unicorn.api;

import android.graphics.Bitmap;

/**
 * Result callback of UnicornImageLoader.loadImage.
 */
public interface ImageLoaderListener {

    void onLoadComplete(Bitmap bitmap);

    void onLoadFailed(Throwable e);
}
