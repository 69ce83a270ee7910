/*
 * Static helpers for Robolectric tests that drive the app from start to finish against an
 * AppServer running in the test's own JVM. Each step builds on the last. startAppServer listens on
 * Constant.REQUEST_PORT and addUserWithPatch creates an account. signIn and openMainScreen go from
 * LoginActivity into MainLayoutActivity, startPatchServices builds the services that screen asked
 * for, and heartPage or showTab pick a tab. waitFor is the shared way to let worker threads
 * finish, since the main looper only runs when the test idles it.
 */
package com.valrovan.damingecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;

import com.valrovan.damingecg.activity.LoginActivity;
import com.valrovan.damingecg.activity.MainLayoutActivity;
import com.valrovan.damingecg.fragment.EcgFragment;
import com.valrovan.damingecg.global.Constant;
import com.valrovan.damingecg.service.BleConnectionService;
import com.valrovan.damingecg.service.BluetoothLeService;
import com.valrovan.damingecg.service.DataStorageService;
import com.valrovan.damingecg.service.GlobalStatus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.AppServer;
import stubs.server.User;

/**
 * Starts the app server's stand-in where Constant points, waits for the app's worker threads, and
 * takes a test the way a user goes: an account on the server, the sign-in screen, the main screen's tabs.
 */
public class TestServers {

    /** The patch address the accounts of the tests have bound. */
    public static final String PATCH_ADDRESS = "AABBCCDDEEFF";

    public static AppServer startAppServer() throws Exception {
        AppServer server = new AppServer();
        server.start(Constant.REQUEST_PORT);
        return server;
    }

    /** The active network: a ConnectivityManager type, or none for -1. */
    public static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network; any other value installs a connected,
        // available NetworkInfo of that type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until cond holds (10 s at most), letting background threads reply. */
    public static boolean waitFor(BooleanSupplier cond) throws InterruptedException {
        // 500 rounds with a 20 ms sleep give the 10 s limit. The looper is idled before each
        // check, so a condition met by pending main-thread work returns in the first round.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Adds an account with a bound patch, whose sign-in goes to the main screen. */
    public static User addUserWithPatch(AppServer server, String userName, String password) {
        User user = server.addUser(userName, password);
        // Setting equipmentNumber binds the account to PATCH_ADDRESS, which is what sends its
        // sign-in to the main screen.
        user.equipmentNumber = PATCH_ADDRESS;
        return user;
    }

    /** Types the name and password on login, taps Log in and waits for the screen it starts; returns its Intent. */
    public static Intent signIn(LoginActivity login, String userName, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.login_username_et)).setText(userName);
        ((EditText) login.findViewById(R.id.login_password_et)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        // peekNextStartedActivity leaves the Intent queued, so waiting does not consume it and
        // getNextStartedActivity can still return it.
        assertTrue(waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        return shadowOf(login).getNextStartedActivity();
    }

    /** Opens the launcher's sign-in screen and signs in; returns the Intent of the screen it starts. */
    public static Intent signInFromStart(String userName, String password) throws InterruptedException {
        return signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), userName, password);
    }

    /** Signs in from the start as an account with a patch and opens the main screen it leads to. */
    public static MainLayoutActivity openMainScreen(String userName, String password) throws InterruptedException {
        Intent next = signInFromStart(userName, password);
        // This fails at once if the sign-in led to a screen other than the main one.
        assertEquals(MainLayoutActivity.class.getName(), next.getComponent().getClassName());
        // Building from the sign-in Intent keeps any extras the login screen put on it.
        return Robolectric.buildActivity(MainLayoutActivity.class, next).setup().get();
    }

    /**
     * Creates the patch's services the app started last (connection, BLE and storage, as the main
     * and binding screens start them), as Android would, adds them to services and waits for the
     * patch's notifications; returns the storage service.
     */
    public static ServiceController<DataStorageService> startPatchServices(List<ServiceController<?>> services)
            throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The BLE state is reset first, so the later wait for STATE_NOTIFYING cannot pass on a
        // value left by an earlier test.
        GlobalStatus.getInstance().setBleState(BleConnectionService.STATE_DISCONNECTED);
        // The three started-service Intents are taken in the order the app started them:
        // connection, BLE, storage. Only the first one's class is checked.
        Intent connectIntent = shadowOf(app).getNextStartedService();
        Intent leIntent = shadowOf(app).getNextStartedService();
        Intent storageIntent = shadowOf(app).getNextStartedService();
        assertEquals(BleConnectionService.class.getName(), connectIntent.getComponent().getClassName());
        ServiceController<BluetoothLeService> le = Robolectric.buildService(BluetoothLeService.class, leIntent);
        ServiceController<BleConnectionService> connect = Robolectric.buildService(BleConnectionService.class, connectIntent);
        ServiceController<DataStorageService> storage = Robolectric.buildService(DataStorageService.class, storageIntent);
        services.addAll(Arrays.asList(le, connect, storage));
        // BluetoothLeService is created first and its binder registered, so a bindService to that
        // class gets this service's binder.
        le.create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), le.get().onBind(leIntent));
        connect.create().startCommand(0, 1);
        storage.create().startCommand(0, 1);
        // BluetoothLeService starts reading frames 3 s after it is created.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // idleFor moves the main looper's clock 3 s ahead, so the delayed start runs without a
        // real wait. waitFor then polls until the patch reports notifications.
        assertTrue(waitFor(() -> GlobalStatus.getInstance().getBleState() == BleConnectionService.STATE_NOTIFYING));
        return storage;
    }

    /** Shows the main screen's Mr.Wear tab and returns its heart page. */
    public static EcgFragment heartPage(MainLayoutActivity main) {
        // Tab 0's fragment holds the heart page among its child fragments, and the first
        // EcgFragment found is returned.
        for (Fragment f : showTab(main, 0).getChildFragmentManager().getFragments()) {
            if (f instanceof EcgFragment) {
                return (EcgFragment) f;
            }
        }
        throw new AssertionError("no heart page");
    }

    /** Switches the main screen to tab index, lets it draw, and returns the fragment it shows. */
    public static Fragment showTab(MainLayoutActivity main, int index) {
        FragmentTabHost host = (FragmentTabHost) main.findViewById(R.id.id_f_tabhost);
        host.setCurrentTab(index);
        // executePendingTransactions commits the tab's fragment now, and idling runs its posted
        // work, so the lookup by current tab tag finds it.
        main.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag(host.getCurrentTabTag());
    }
}
