// Stand-in for the Baidu Cloud Push SDK: only the members this app calls; it does no real push
// service.
package com.baidu.android.pushservice;

/**
 * Constants for PushManager.startWork.
 */
public class PushConstants {

    /** Login type: the third argument of startWork is the app's API key. */
    public static final int LOGIN_TYPE_API_KEY = 0;
}
