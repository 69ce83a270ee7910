/*
 * Gives the main-screen tests one shared way in. addUser puts a fixed account with a patch on the
 * app server. toMainScreen signs in with the same USER and PASSWORD on LoginActivity and builds
 * the MainLayoutActivity it launches. addUser must therefore run first, against the server
 * TestServers.signIn talks to.
 */
package com.valrovan.damingecg.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import com.valrovan.damingecg.TestServers;
import com.valrovan.damingecg.activity.LoginActivity;
import com.valrovan.damingecg.activity.MainLayoutActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.server.AppServer;
import stubs.server.User;

/** The way in for the main screen's tests: an account with a patch, signed in on LoginActivity. */
class SignIn {

    /**
     * Both methods read USER and PASSWORD, so changing either one changes the account that addUser
     * creates and that toMainScreen signs in as.
     */
    static final String USER = "alice";
    static final String PASSWORD = "secret1";

    /** Adds the account: a bound patch sends its sign-in to the main screen. */
    static User addUser(AppServer server) {
        User user = TestServers.addUserWithPatch(server, USER, PASSWORD);
        user.name = "Alice";
        user.telephoneNo = "13800000000";
        return user;
    }

    /**
     * Signs in as a user would (on a phone with its storage mounted, 2 GB free) and opens the screen
     * LoginActivity goes to, which first asks to draw over other apps.
     */
    static MainLayoutActivity toMainScreen() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's StatFs uses 4096-byte blocks. So 1 << 20 blocks make 4 GB in all, and 1 <<
        // 19 free and available blocks make the 2 GB free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        Intent next = TestServers.signIn(login, USER, PASSWORD);
        // next is the intent LoginActivity started. Its class name proves the patched account was
        // sent to the main screen.
        assertEquals(MainLayoutActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The finished sign-in screen goes as Android would end it, around the new one's start.
        controller.pause();
        // The main screen is built from next, so it gets whatever extras sign-in put in the
        // intent.
        MainLayoutActivity main = Robolectric.buildActivity(MainLayoutActivity.class, next).setup().get();
        controller.stop().destroy();
        // getNextStartedActivity also takes this request off the queue, so callers of
        // shadowOf(main) see only what the main screen starts after it.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
        return main;
    }
}
