/*
 * Covers the settings screen reached from the Me tab's second row, against a server that holds the
 * signed-in user. openSettings builds a new SetActivity from the main screen's recorded start each
 * time it is called. So a value read on a second opening must have been kept, not held by the
 * first screen. openVersionCheck goes one step further to UpdateVersionActivity. The tests cover
 * the kept Wi-Fi upload switch, the update offer and its downloaded package, and sign-out back to
 * LoginActivity.
 */
package com.valrovan.damingecg.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.TestServers;
import com.valrovan.damingecg.activity.LoginActivity;
import com.valrovan.damingecg.activity.MainLayoutActivity;
import com.valrovan.damingecg.activity.SetActivity;
import com.valrovan.damingecg.activity.UpdateVersionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipInputStream;

import stubs.server.AppServer;

/** J8: the settings screen the Me tab opens: a kept switch, the version check, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private AppServer server;
    private MainLayoutActivity main;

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
    public void aChangedSettingIsKeptAndReadByIsUploadWifiOnly() throws Exception {
        main = SignIn.toMainScreen();
        // Off until the switch is changed.
        assertFalse(main.isUploadWifiOnly());
        ((Switch) openSettings().findViewById(R.id.set_upload_wifi)).performClick();
        assertTrue(main.isUploadWifiOnly());
        // A second, newly built settings screen shows the switch on, so the value was stored.
        assertTrue(((Switch) openSettings().findViewById(R.id.set_upload_wifi)).isChecked());
    }

    @Test
    public void theVersionCheckOffersTheServersNewVersionAndDownloadsIt() throws Exception {
        // Set before sign-in, so the server answers the version check with version 2.
        server.newVersion = "2";
        main = SignIn.toMainScreen();
        UpdateVersionActivity update = openVersionCheck();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(update.getString(R.string.find_new_version), shadowOf(offer).getMessage());

        // Accepting the offer starts a download, and the install screen is only started after it
        // finishes.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestServers.waitFor(() -> shadowOf(update).peekNextStartedActivity() != null));
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is handed to the installer through the app's file provider as a content
        // address.
        assertEquals("com.valrovan.damingecg.fileprovider", install.getData().getAuthority());
        // The installer gets the server's package of version 2.
        File file = new File(update.getCacheDir(), "update/" + install.getData().getLastPathSegment());
        try (ZipInputStream apk = new ZipInputStream(new FileInputStream(file))) {
            // The first entry, assets/version holding "2", shows this is the server's version 2
            // package.
            assertEquals("assets/version", apk.getNextEntry().getName());
            assertEquals("2", new String(apk.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void theSameVersionOffersNoUpdate() throws Exception {
        main = SignIn.toMainScreen();
        UpdateVersionActivity update = openVersionCheck();
        assertEquals(View.VISIBLE, update.findViewById(R.id.update_version_prompt).getVisibility());
        assertEquals(update.getString(R.string.newest_version), ((TextView) update.findViewById(R.id.update_version_prompt)).getText().toString());
        // Matching versions show the inline prompt and open no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void signingOutGoesBackToTheSignInScreen() throws Exception {
        main = SignIn.toMainScreen();
        SetActivity set = openSettings();
        set.findViewById(R.id.set_sign_out).performClick();
        assertTrue(set.isFinishing());
        // Sign-out is sent to the server, which records status 4 for the user.
        assertTrue(TestServers.waitFor(() -> "4".equals(server.getUser(SignIn.USER).status)));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Both the settings screen and the main screen finish, leaving only sign-in.
        assertTrue(main.isFinishing());
    }

    /** Me tab, second row. */
    private SetActivity openSettings() {
        // Row 1 is settings, as in MainScreenTest.
        ListView rows = (ListView) TestServers.showTab(main, 3).getView().findViewById(R.id.my_info_list);
        rows.performItemClick(null, 1, 1);
        return Robolectric.buildActivity(SetActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private UpdateVersionActivity openVersionCheck() {
        SetActivity set = openSettings();
        set.findViewById(R.id.set_version).performClick();
        // Built from the start settings recorded when its version row was clicked.
        return Robolectric.buildActivity(UpdateVersionActivity.class, shadowOf(set).getNextStartedActivity()).setup().get();
    }
}
