/*
 * Drives registration end to end against a local app server that is started before each test and
 * stopped after it. The sign-in form's register link opens RegisterActivity, MOBILE is entered,
 * and step two is asked for; the code the server recorded for MOBILE is then typed back with a
 * password. askForACode stores the activity controller in screen, and tearDown closes it, so every
 * test reaches that helper. fill clears the toast record before each submit, so the toast read
 * afterwards comes only from that submit.
 */
package com.valrovan.damingecg.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.TestServers;
import com.valrovan.damingecg.activity.BindECGDeviceActivity;
import com.valrovan.damingecg.activity.LoginActivity;
import com.valrovan.damingecg.activity.RegisterActivity;
import com.valrovan.damingecg.global.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AppServer;

/** J3: register with the phone number and the SMS code, then sign in with the new account. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * The one phone number the tests register and then look up on the server, through lastCode and
     * getUser.
     */
    private static final String MOBILE = "13700000001";

    private AppServer server;
    /**
     * Set by askForACode and closed in tearDown.
     */
    private ActivityController<RegisterActivity> screen;

    @Before
    public void setUp() throws Exception {
        server = TestServers.startAppServer();
    }

    @After
    public void tearDown() {
        // Closed as Android closes it, which stops its resend countdown.
        screen.pause().stop().destroy();
        server.stop();
    }

    /** From the sign-in form's link to step two, with the code sent to MOBILE. */
    private RegisterActivity openRegister() throws Exception {
        RegisterActivity register = askForACode();
        // The code request may not have reached the server when the click returns, so this polls
        // until a code is recorded. Callers can then read lastCode(MOBILE) as non-null.
        assertTrue(TestServers.waitFor(() -> server.lastCode(MOBILE) != null));
        return register;
    }

    /** From the sign-in form's link to step two, with a code asked for MOBILE. */
    private RegisterActivity askForACode() throws Exception {
        LoginActivity login = LoginTest.startLogin();
        login.findViewById(R.id.login_register_tv).performClick();
        // getNextStartedActivity consumes the recorded start, so each later read sees only starts
        // made after this one.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, giving a visible screen. The controller is kept for
        // tearDown.
        screen = Robolectric.buildActivity(RegisterActivity.class, intent).setup();
        RegisterActivity register = screen.get();
        ((EditText) register.findViewById(R.id.register_phone_et)).setText(MOBILE);
        register.findViewById(R.id.register_next_btn).performClick();
        // Step two shows as soon as next is clicked, without waiting for the server. The
        // network-error test depends on this because its server is down.
        assertTrue(register.findViewById(R.id.register_step_two).isShown());
        return register;
    }

    private static void fill(RegisterActivity register, String code, String password, String again) {
        ((EditText) register.findViewById(R.id.register_verification_code_et)).setText(code);
        ((EditText) register.findViewById(R.id.register_password_et)).setText(password);
        ((EditText) register.findViewById(R.id.register_ensure_password_et)).setText(again);
        // Reset before the click so a toast found afterwards belongs to this submit and not to an
        // earlier one.
        ShadowToast.reset();
        register.findViewById(R.id.register_register_btn).performClick();
    }

    @Test
    public void registeredAccountComesBackFilledInAndSignsIn() throws Exception {
        RegisterActivity register = openRegister();
        fill(register, server.lastCode(MOBILE), "newpass1", "newpass1");
        // Registration goes through the server, so this waits for the next screen. peek leaves the
        // intent in place for the get on the next line.
        assertTrue(TestServers.waitFor(() -> shadowOf(register).peekNextStartedActivity() != null));
        Intent back = shadowOf(register).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // The sign-in screen under this one comes back, rather than a second one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The account now exists on the server under the phone number.
        assertNotNull(server.getUser(MOBILE));

        // Sign-in is built from the returned intent, so the prefilled fields below must come from
        // what that intent carries.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        assertEquals(MOBILE, ((EditText) login.findViewById(R.id.login_username_et)).getText().toString());
        assertEquals("newpass1", ((EditText) login.findViewById(R.id.login_password_et)).getText().toString());
        // Signing in with the new account leads to the device binding screen.
        login.findViewById(R.id.login_btn).performClick();
        assertTrue(TestServers.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        assertEquals(BindECGDeviceActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCodeAskedForWithoutTheServerEndsInANetworkError() throws Exception {
        // Stopped before the code is asked for, so the request cannot reach the server.
        server.stop();
        ShadowToast.reset();
        RegisterActivity register = askForACode();
        assertTrue(TestServers.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals(register.getString(R.string.network_err), ShadowToast.getTextOfLatestToast());
        // Started again on Constant.REQUEST_PORT so tearDown can stop it as in the other tests.
        server.start(Constant.REQUEST_PORT);
    }

    @Test
    public void emptyCodeMismatchAndWrongCodeAreRefused() throws Exception {
        RegisterActivity register = openRegister();

        fill(register, "", "newpass1", "newpass1");
        // An empty code is refused on the spot with a toast; no wait is needed.
        assertEquals(register.getString(R.string.input_verification_code), ShadowToast.getTextOfLatestToast());

        fill(register, server.lastCode(MOBILE), "newpass1", "newpass2");
        // Mismatched passwords show the inline warning rather than a toast. The code is valid
        // here, so only the mismatch is tested.
        assertEquals(View.VISIBLE, register.findViewById(R.id.register_ensure_password_wrong_tv).getVisibility());

        // Picks a six-digit code that differs from the issued one. If 000000 was issued it uses
        // 000001, otherwise it uses 000000.
        String wrong = server.lastCode(MOBILE).equals("000000") ? "000001" : "000000";
        fill(register, wrong, "newpass1", "newpass1");
        // A wrong code is only found out by the server, so the toast is awaited.
        assertTrue(TestServers.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // After a refused code no account is created and no screen is started.
        assertNull(server.getUser(MOBILE));
        assertNull(shadowOf(register).getNextStartedActivity());
    }
}
