// Stand-in for the Qiyu (Unicorn) customer-service SDK: only the members this app calls; it does no
// real customer service.
package com.qiyukf.unicorn.api;

import android.content.Context;

/**
 * Entry point of the customer-service SDK. init only records what it was given.
 */
public class Unicorn {

    private static Context context;
    private static String appKey;
    private static YSFOptions options;
    private static UnicornImageLoader imageLoader;

    /**
     * Records the arguments and reports success; nothing is started.
     */
    public static boolean init(Context context, String appKey, YSFOptions options,
                               UnicornImageLoader imageLoader) {
        Unicorn.context = context;
        Unicorn.appKey = appKey;
        Unicorn.options = options;
        Unicorn.imageLoader = imageLoader;
        return true;
    }
}
