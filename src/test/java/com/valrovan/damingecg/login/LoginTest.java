/*
 * Tests of LoginActivity against a stub server: the form itself, online sign-in that routes by
 * whether the account has an equipment number, rounding of height and weight, the toast for each
 * refusal, and offline sign-in once the server is gone. signIn and startLogin are package-level
 * static helpers that PasswordChangeTest and ProfileFormTest reuse to reach their own screens. The
 * offline test stops the server and sets the field to null, which is why tearDown checks for null.
 */
package com.valrovan.damingecg.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.TestServers;
import com.valrovan.damingecg.activity.BindECGDeviceActivity;
import com.valrovan.damingecg.activity.LoginActivity;
import com.valrovan.damingecg.activity.MainLayoutActivity;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.global.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AppServer;
import stubs.server.User;

/** J1/J2: the sign-in form, online and offline sign-in, and the messages for refusals. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Null after the offline test has stopped it.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServers.startAppServer();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Types the name and password, taps Log in and waits for a screen to start or a toast. */
    static Intent signIn(LoginActivity login, String userName, String password) throws Exception {
        ((EditText) login.findViewById(R.id.login_username_et)).setText(userName);
        ((EditText) login.findViewById(R.id.login_password_et)).setText(password);
        // Clears the previous toast so the wait below isn't met at once by an older message.
        ShadowToast.reset();
        login.findViewById(R.id.login_btn).performClick();
        // A sign-in ends either by starting a screen or by a toast, so waiting for either covers
        // success and refusal alike.
        TestServers.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null
                || ShadowToast.getLatestToast() != null);
        // Returns null when only a toast appeared; when a screen started, its intent is removed
        // from the queue.
        return shadowOf(login).getNextStartedActivity();
    }

    static LoginActivity startLogin() {
        // A fresh activity per sign-in, because a successful one finishes itself and cannot be
        // used again.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void startShowsTheSignInForm() {
        LoginActivity login = startLogin();
        assertTrue(login.findViewById(R.id.login_username_et).isShown());
        assertTrue(login.findViewById(R.id.login_password_et).isShown());
        assertTrue(login.findViewById(R.id.login_btn).isShown());
    }

    @Test
    public void signInOnlineGoesToBindingWithoutPatchAndToMainWithOne() throws Exception {
        server.addUser("13800000001", "secret1");
        // Setting an equipment number makes this account go to the main screen instead of the
        // binding screen.
        server.addUser("13800000002", "secret2").equipmentNumber = "C4BE84000001";

        LoginActivity login = startLogin();
        Intent next = signIn(login, "13800000001", "secret1");
        assertEquals(BindECGDeviceActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("13800000001", BaseApplication.userData.myName);
        assertEquals(BaseApplication.LOGIN_MODE_ONLINE, BaseApplication.userData.loginMode);
        // What MainLayoutActivity and the services read to sign in again.
        assertEquals("secret1", login.getSharedPreferences("userInfo_llx", Context.MODE_PRIVATE)
                .getString("PASSWORD", null));
        // A sign-in from this screen stores FromAct as 1.
        assertEquals(1, login.getSharedPreferences("Routine", Context.MODE_PRIVATE).getInt("FromAct", -1));
        assertNotNull(login.getSharedPreferences("LAST_LOGIN_USER", Context.MODE_PRIVATE)
                .getString("LAST_LOGIN_USERDATA", null));

        // A new LoginActivity, since the first one is finishing.
        next = signIn(startLogin(), "13800000002", "secret2");
        assertEquals(MainLayoutActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void decimalHeightAndWeightAreRoundedAtSignIn() throws Exception {
        User user = server.addUser("13800000001", "secret1");
        user.height = "170.5";
        user.weight = "65.4";

        Intent next = signIn(startLogin(), "13800000001", "secret1");
        assertEquals(BindECGDeviceActivity.class.getName(), next.getComponent().getClassName());
        // Rounded to the nearest whole number: 170.5 becomes 171 and 65.4 becomes 65.
        assertEquals(171, BaseApplication.userData.height);
        assertEquals(65, BaseApplication.userData.weight);
    }

    @Test
    public void refusalsShowTheirMessages() throws Exception {
        server.addUser("13800000001", "secret1");
        // enabled set to 0 marks this account as disabled.
        server.addUser("13800000003", "secret3").enabled = 0;
        LoginActivity login = startLogin();

        // One LoginActivity serves every refusal, because none of them finishes it.
        signIn(login, "13800000001", "");
        assertEquals(login.getString(R.string.can_not_be_null), ShadowToast.getTextOfLatestToast());
        signIn(login, "13800000001", "wrong");
        assertEquals(login.getString(R.string.password_wrong), ShadowToast.getTextOfLatestToast());
        signIn(login, "13900000000", "secret1");
        assertEquals(login.getString(R.string.user_not_exist), ShadowToast.getTextOfLatestToast());
        // A disabled account starts no screen, so signIn returns null.
        assertEquals(null, signIn(login, "13800000003", "secret3"));
        assertEquals(login.getString(R.string.user_disabled), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void unreachableServerSignsInOfflineWithTheLastGoodCredentials() throws Exception {
        server.addUser("13800000002", "secret2").equipmentNumber = "C4BE84000001";
        server.addUser("13800000001", "secret1");
        // Both accounts first sign in online once, so their credentials are stored for the offline
        // attempts below.
        signIn(startLogin(), "13800000002", "secret2");
        signIn(startLogin(), "13800000001", "secret1");
        // Set to null so tearDown doesn't stop it a second time.
        server.stop();
        server = null;

        LoginActivity login = startLogin();
        // Offline, a wrong password or an unknown name gives server_do_not_response rather than
        // password_wrong or user_not_exist.
        assertEquals(null, signIn(login, "13800000002", "other"));
        assertEquals(login.getString(R.string.server_do_not_response), ShadowToast.getTextOfLatestToast());
        assertEquals(null, signIn(login, "13800000009", "secret2"));
        assertEquals(login.getString(R.string.server_do_not_response), ShadowToast.getTextOfLatestToast());

        // Credentials that match a stored good sign-in are accepted offline; this account has an
        // equipment number, so it goes to the main screen.
        Intent next = signIn(login, "13800000002", "secret2");
        assertEquals(login.getString(R.string.in_offline_mode), ShadowToast.getTextOfLatestToast());
        assertEquals(MainLayoutActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(BaseApplication.LOGIN_MODE_OFFLINE, BaseApplication.userData.loginMode);
        assertEquals("13800000002", BaseApplication.userData.myName);
        // The user BaseService signs in again in the background.
        assertEquals("13800000002", UserInfo.getIntance().getUserData().getMy_name());
    }
}
