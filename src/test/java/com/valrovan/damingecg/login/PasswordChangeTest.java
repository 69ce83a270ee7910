/*
 * Checks the forced password change: an account with updateFlag "0" starts no screen at sign-in
 * and is shown ModifiedPwdDialog instead. A mismatched confirmation only shows a toast and leaves
 * the dialog open; a matching one updates both the server, which keeps the UtilStr-encrypted form,
 * and the offline store, which returns the plain password. It then opens the first-login profile
 * form, and it reuses LoginTest's helpers to reach the dialog.
 */
package com.valrovan.damingecg.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.TestServers;
import com.valrovan.damingecg.activity.LoginActivity;
import com.valrovan.damingecg.activity.MyMessageForFirstLoginActivity;
import com.valrovan.damingecg.dialog.ModifiedPwdDialog;
import com.valrovan.damingecg.global.OfflineLoginManager;
import com.valrovan.damingecg.utils.UtilStr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AppServer;

/** J4: an account whose password must change is asked for a new one at sign-in. */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest {

    private static final String USER = "13800000005";

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServers.startAppServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void forcedChangeUpdatesServerAndOfflineCredentialsThenOpensTheProfileForm() throws Exception {
        // updateFlag "0" is the value that makes this sign-in ask for a new password.
        server.addUser(USER, "123456").updateFlag = "0";
        LoginActivity login = LoginTest.startLogin();
        // No screen starts because the dialog is shown, so signIn returns null.
        assertEquals(null, LoginTest.signIn(login, USER, "123456"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ModifiedPwdDialog && dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.modified_pwd_newpwd_et)).setText("newpass9");
        ((EditText) dialog.findViewById(R.id.modified_pwd_ensurepwd_et)).setText("newpass8");
        dialog.findViewById(R.id.modified_pwd_ensure_btn).performClick();
        // The mismatch is reported by a toast and nothing is sent.
        assertEquals(login.getString(R.string.different_password), ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.modified_pwd_ensurepwd_et)).setText("newpass9");
        dialog.findViewById(R.id.modified_pwd_ensure_btn).performClick();
        // waitFor's result is asserted so a timeout fails here rather than at a later null intent.
        assertTrue(TestServers.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MyMessageForFirstLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(login.getString(R.string.edit_password_success), ShadowToast.getTextOfLatestToast());
        // The server holds the encrypted form of the password, while the offline store below
        // returns it in plain text.
        assertEquals(UtilStr.getEncryptPassword("newpass9"), server.getUser(USER).password);
        assertEquals("newpass9", new OfflineLoginManager(login, USER).getPassword(USER));
    }
}
