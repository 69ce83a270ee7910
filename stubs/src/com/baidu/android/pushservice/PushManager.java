// Stand-in for the Baidu Cloud Push SDK: only the members this app calls; it does no real push
// service.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.Random;
import java.util.UUID;

/**
 * Push service control. There is no push server: startWork answers the bind request itself.
 */
public class PushManager {

    /** Ids of this install's push channel, made on the first bind and kept for the process. */
    private static String appId;
    private static String userId;
    private static String channelId;

    /**
     * Binds the app to push. The answer is an ACTION_RECEIVE / METHOD_BIND broadcast, sent only to
     * this app's package, with error code 0 and generated app, user, channel and request ids. The
     * login type and key are not checked.
     */
    public static void startWork(Context context, int loginType, String apiKey) {
        synchronized (PushManager.class) {
            if (channelId == null) {
                Random random = new Random();
                appId = String.valueOf(1000000 + random.nextInt(9000000));
                userId = String.valueOf(random.nextLong() & Long.MAX_VALUE);
                channelId = String.valueOf(random.nextLong() & Long.MAX_VALUE);
            }
        }
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_METHOD, PushMessageReceiver.METHOD_BIND);
        intent.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0);
        intent.putExtra(PushMessageReceiver.EXTRA_APP_ID, appId);
        intent.putExtra(PushMessageReceiver.EXTRA_USER_ID, userId);
        intent.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, channelId);
        intent.putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, UUID.randomUUID().toString());
        context.sendBroadcast(intent);
    }
}
