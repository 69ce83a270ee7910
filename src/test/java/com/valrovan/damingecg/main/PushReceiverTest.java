/*
 * Signs in, waits for the push receiver to log a successful bind, then broadcasts a pass-through
 * message to the app's own package. The test then waits for the message text to appear in the
 * receiver's log. Both checks go through logged, which searches ShadowLog entries under
 * MyPushMessageReceiver.TAG.
 */
package com.valrovan.damingecg.main;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.valrovan.damingecg.TestServers;
import com.valrovan.damingecg.activity.MyPushMessageReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.server.AppServer;

/** J26: after sign-in the app binds to push, and a push message reaches MyPushMessageReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServers.startAppServer();
        SignIn.addUser(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aPushMessageReachesTheReceiverAfterSignIn() throws Exception {
        SignIn.toMainScreen();
        // The bind is reported asynchronously; error code 0 in the log marks success.
        assertTrue(TestServers.waitFor(() -> logged("onBind errorCode = 0")));

        // What the push service sends the app for a pass-through message.
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits delivery to the app's own receivers.
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_MESSAGE).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, "Your report is ready"));
        assertTrue(TestServers.waitFor(() -> logged("Your report is ready")));
    }

    private static boolean logged(String text) {
        // Matches any entry under the tag whose message contains the text, not only the latest
        // entry.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MyPushMessageReceiver.TAG)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
