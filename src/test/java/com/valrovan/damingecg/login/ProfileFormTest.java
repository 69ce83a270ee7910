/*
 * Tests of the profile form shown after a first sign-in. setUp signs a fresh account in online
 * through LoginTest's helpers, then builds MyMessageForFirstLoginActivity directly. One test fills
 * the form through its date and city pickers, saves, checks every field on the server and then
 * expects the binding screen. The others check that a save blocked on a mobile network ends with
 * network_err, and that invalid height, weight and email are marked on their fields without a
 * send.
 */
package com.valrovan.damingecg.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.TestServers;
import com.valrovan.damingecg.activity.BindECGDeviceActivity;
import com.valrovan.damingecg.activity.MyMessageForFirstLoginActivity;
import com.valrovan.damingecg.dialog.DateDialog;
import com.valrovan.damingecg.dialog.SelectCityDialog;
import com.valrovan.damingecg.global.SettingInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.server.AppServer;
import stubs.server.User;

/** J5: the profile form after the first sign-in: date and city pickers, checks, save, then binding. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFormTest {

    private static final String USER = "13800000006";

    private AppServer server;
    private MyMessageForFirstLoginActivity form;

    @Before
    public void setUp() throws Exception {
        server = TestServers.startAppServer();
        server.addUser(USER, "123456");
        LoginTest.signIn(LoginTest.startLogin(), USER, "123456");
        // Built directly, without the intent the sign-in started.
        form = Robolectric.buildActivity(MyMessageForFirstLoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void type(int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void savedProfileReachesTheServerThenBinding() throws Exception {
        form.findViewById(R.id.mymessage_date_edittext).performClick();
        Dialog dates = ShadowDialog.getLatestDialog();
        assertTrue(dates instanceof DateDialog);
        ((DatePicker) dates.findViewById(R.id.data_datePicker)).updateDate(1990, 2, 7);
        dates.findViewById(R.id.date_sure_button).performClick();

        form.findViewById(R.id.mymessage_province_edittext).performClick();
        Dialog cities = ShadowDialog.getLatestDialog();
        assertTrue(cities instanceof SelectCityDialog);
        ListView list = (ListView) cities.findViewById(R.id.selectcity_listview);
        // The city is compared with the list's own item rather than a literal, so the test doesn't
        // depend on the list's contents.
        shadowOf(list).performItemClick(1);
        assertEquals(list.getItemAtPosition(1), ((TextView) form.findViewById(R.id.mymessage_province_edittext)).getText().toString());

        type(R.id.mymessage_name_edittext, "Li Lei");
        type(R.id.mymessage_heght_edittext, "172");
        type(R.id.mymessage_weight_edittext, "65");
        type(R.id.mymessage_email_edittext, "li.lei@example.com");
        form.findViewById(R.id.mymessage_mmsure_button).performClick();
        // The save's reply comes back asynchronously, and its toast marks the end.
        assertTrue(TestServers.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals(form.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());

        User u = server.getUser(USER);
        assertEquals("1990-3-7", u.mbirthDay);
        assertEquals(list.getItemAtPosition(1), u.city);
        assertEquals("Li Lei", u.name);
        assertEquals("172", u.height);
        assertEquals("65", u.weight);
        assertEquals("li.lei@example.com", u.email);

        // The binding screen starts only after a delayed post, which one second of main-looper
        // time runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BindECGDeviceActivity.class.getName(),
                shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSaveKeptOffAMobileNetworkEndsWithAnError() throws Exception {
        // With the upload network set to 1 and the connection reported as mobile, the save is
        // expected to fail with network_err.
        new SettingInfo(form, USER).setUploadNetwork(1);
        TestServers.setNetwork(ConnectivityManager.TYPE_MOBILE);
        type(R.id.mymessage_heght_edittext, "172");
        type(R.id.mymessage_weight_edittext, "65");
        // Clears older toasts so the one asserted below comes from this save.
        ShadowToast.reset();
        form.findViewById(R.id.mymessage_mmsure_button).performClick();
        // The button comes back enabled when the save attempt is over, which is the point to read
        // the toast.
        assertTrue(TestServers.waitFor(() -> form.findViewById(R.id.mymessage_mmsure_button).isEnabled()));
        assertEquals(form.getString(R.string.network_err), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invalidHeightWeightAndEmailAreMarkedAndNotSent() throws Exception {
        type(R.id.mymessage_heght_edittext, "");
        // An empty height, a weight of 300 and an email with nothing after the @ are each expected
        // to be rejected.
        type(R.id.mymessage_weight_edittext, "300");
        type(R.id.mymessage_email_edittext, "li.lei@");
        form.findViewById(R.id.mymessage_mmsure_button).performClick();

        assertEquals(form.getString(R.string.input_valid_height),
                ((EditText) form.findViewById(R.id.mymessage_heght_edittext)).getError().toString());
        assertEquals(form.getString(R.string.input_valid_weight),
                ((EditText) form.findViewById(R.id.mymessage_weight_edittext)).getError().toString());
        assertEquals(form.getString(R.string.input_valid_email),
                ((EditText) form.findViewById(R.id.mymessage_email_edittext)).getError().toString());
        // Sending disables the button until the reply.
        assertTrue(form.findViewById(R.id.mymessage_mmsure_button).isEnabled());
    }
}
