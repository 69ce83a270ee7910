/*
 * Brings FloatService up the way the main screen does and finds the floating button it adds to the
 * window manager. setUp signs in and allows drawing over apps. It then hands the permission
 * screen's result back to the main screen and builds the service from the start intent that screen
 * sent. After a second of looper time the button is added. The tests check that a tap dials the
 * signed-in user's number and that a drag moves the window without dialing.
 */
package com.valrovan.damingecg.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.TestServers;
import com.valrovan.damingecg.activity.MainLayoutActivity;
import com.valrovan.damingecg.service.FloatService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import stubs.server.AppServer;

/** J27: the call button FloatService shows over the main screen once drawing over apps is allowed. */
@RunWith(RobolectricTestRunner.class)
public class FloatCallButtonTest {

    private AppServer server;
    private ServiceController<FloatService> floatService;
    private Application app;
    private View button;

    @Before
    public void setUp() throws Exception {
        server = TestServers.startAppServer();
        SignIn.addUser(server);
        app = RuntimeEnvironment.getApplication();
        MainLayoutActivity main = SignIn.toMainScreen();
        // The user allows drawing over apps and comes back: the main screen starts FloatService.
        ShadowSettings.setCanDrawOverlays(true);
        // The request intent only has to carry the overlay-permission action; with RESULT_OK and
        // the setting already true, the main screen starts FloatService.
        shadowOf(main).receiveResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION), Activity.RESULT_OK, null);
        Intent started;
        // Other services may be started first, so recorded starts are consumed until
        // FloatService's intent appears.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!FloatService.class.getName().equals(started.getComponent().getClassName()));
        // Only create is run, on the intent the main screen sent.
        floatService = Robolectric.buildService(FloatService.class, started).create();
        // Its check of what is in front runs a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Every window the shadow window manager holds is searched for float_id, and the last one
        // found is kept. button stays null if the service added none.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (window.findViewById(R.id.float_id) != null) {
                button = window.findViewById(R.id.float_id);
            }
        }
    }

    @After
    public void tearDown() {
        // The service is destroyed before the server stops.
        floatService.destroy();
        server.stop();
    }

    @Test
    public void theCallButtonDialsTheUsersPhone() {
        assertTrue(button.isShown());
        button.performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number dialed is the phone of the user SignIn added.
        assertEquals("tel:13800000000", dial.getData().toString());
    }

    @Test
    public void aDragMovesTheButtonAndTheTapEndingItDoesNotDial() {
        long now = SystemClock.uptimeMillis();
        // The press is at (100, 100) and the move at (150, 160): 50 right and 60 down. The
        // window's x and y are expected to become exactly those offsets.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 150, 160, 0));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getRootView().getLayoutParams();
        assertEquals(50, params.x);
        assertEquals(60, params.y);
        // A click after a drag must not dial, so no activity is started.
        button.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
