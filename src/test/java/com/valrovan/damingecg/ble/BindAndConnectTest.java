/*
 * Robolectric tests that carry a user with no patch through sign-in and the binding screen,
 * against the AppServer that TestServers starts and a SimulatedPatch that advertises and sends
 * values. setUp starts the server, adds USER and switches the patch on. Each test then drives the
 * screens and checks the server's user record, BaseApplication.userData and the GlobalStatus
 * singleton. Every ServiceController added to the services list, mostly by
 * TestServers.startPatchServices, is destroyed in tearDown before the patch is switched off and
 * the server stopped. The helpers run in a fixed order: openBindScreen, then pickTheMaker or
 * tryToBind, then assertBoundAndOnTheMainScreen or assertRefused.
 */
package com.valrovan.damingecg.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.TestServers;
import com.valrovan.damingecg.activity.BindECGDeviceActivity;
import com.valrovan.damingecg.activity.MainLayoutActivity;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.manager.WarningHteManager;
import com.valrovan.damingecg.service.BluetoothLeService;
import com.valrovan.damingecg.service.DataStorageService;
import com.valrovan.damingecg.service.GlobalStatus;
import com.valrovan.damingecg.utils.Program;
import com.valrovan.damingecg.view.DeviceNumberEditor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import stubs.server.AppServer;

/**
 * J9 and J10: a user without a patch signs in, binds the simulated patch (from the scan list or
 * by its number) against the app server's stand-in, and the services it starts connect to the
 * patch and publish its live values; and the refusals the binding screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class BindAndConnectTest {

    private static final String USER = "patient";
    private static final String PASSWORD = "secret1";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The patch's number and its MAC address; the colon-free form of the address is what the
     * server and userData keep as the bound device.
     */
    private final SimulatedPatch patch = new SimulatedPatch("123456", "C8:FD:19:12:34:56");
    /**
     * Controllers of the services a test started; tearDown destroys each one, so a test that
     * destroys one itself must remove it from this list first.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServers.startAppServer();
        server.addUser(USER, PASSWORD);
        // The patch must be on before any test scans, because tryToBind and the scan test only
        // make it advertise.
        patch.switchOn();
    }

    @After
    public void tearDown() throws Exception {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        patch.switchOff();
        server.stop();
    }

    @Test
    public void bindsThePatchPickedFromTheScanList() throws Exception {
        BindECGDeviceActivity bind = openBindScreen();
        // The skip button shows when the binding screen comes from sign-in; the heart-page test
        // expects it hidden.
        assertEquals(View.VISIBLE, bind.findViewById(R.id.bind_device_skip).getVisibility());
        pickTheMaker(bind);

        bind.findViewById(R.id.bind_device_scan).performClick();
        // The patch advertises only after the scan has started, and the list must then hold
        // exactly this one patch.
        patch.advertise();
        ListView list = bind.findViewById(R.id.bind_device_list);
        assertEquals(1, list.getAdapter().getCount());
        // getView builds a fresh row from the adapter, and clicking its item_device_linear selects
        // that patch before the bind button is pressed.
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_device_linear).performClick();
        bind.findViewById(R.id.bind_device_bind_btn).performClick();

        assertBoundAndOnTheMainScreen(bind);
        // The organId saved on the server is the one pickTheMaker set from the first maker in the
        // list.
        assertEquals("30074", String.valueOf(server.getUser(USER).organId));
    }

    @Test
    public void theServicesConnectToThePatchAndPublishItsValues() throws Exception {
        bindByNumber();
        // GlobalStatus is a process-wide singleton that keeps values between tests, so both fields
        // are zeroed; the wait below can then pass only on values the started services bring from
        // the patch.
        GlobalStatus.getInstance().setHeartRate(0);
        GlobalStatus.getInstance().setCurrentStep(0);
        final List<Intent> heard = new ArrayList<>();
        // Records every intent of the two actions, so the test can check what was broadcast after
        // the services have run.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter("com.valrovan.damingecg.UPDATE_HEART_FROM_SERVICE", "ACTION_UPDATE_STEP_AND_CALORIES"),
                Context.RECEIVER_NOT_EXPORTED);

        // The controllers go into services so that tearDown stops them.
        TestServers.startPatchServices(services);

        // Heart rate and steps are polled together; the calories and pNN50 checks that follow
        // assume they arrived with the same data.
        assertTrue(TestServers.waitFor(() -> GlobalStatus.getInstance().getHeartRate() == patch.heartRate
                && GlobalStatus.getInstance().getCurrentStep() == patch.steps));
        assertEquals(patch.calories, GlobalStatus.getInstance().getCalories());
        // pNN50 is kept as a fraction of the patch's percent value, for example 20 becomes 0.2.
        assertEquals(patch.pnn50 / 100f, GlobalStatus.getInstance().getPnn50(), 1e-6);
        // Intents without the extra read as 0 through the default, so only a broadcast that
        // carries the patch's rate matches.
        assertTrue(heard.stream().anyMatch(i -> i.getIntExtra("heart", 0) == patch.heartRate));
        assertTrue(heard.stream().anyMatch(i -> i.getIntExtra("currentStep", 0) == patch.steps
                && i.getIntExtra("currentCal", 0) == patch.calories));
    }

    @Test
    public void theServerRefusalsAreShownAndLeavingAnotherPatchIsAskedFirst() throws Exception {
        BindECGDeviceActivity bind = openBindScreen();
        bind.findViewById(R.id.bind_device_title).performClick();
        // This is the server's record for this address. Changing its fields between tries makes
        // the server give each refusal in turn.
        AppServer.Patch record = server.patch(patch.address);

        record.enabled = false;
        assertRefused(bind, "绑定失败,该设备已禁用");
        record.enabled = true;
        // An expiry one second in the past triggers the expired refusal. Setting it to null below
        // removes the expiry.
        record.expires = System.currentTimeMillis() - 1000;
        assertRefused(bind, "绑定失败,该设备已过期");
        record.expires = null;
        // Another account holds this patch, stored as the colon-free address, which triggers the
        // already-bound refusal.
        server.addUser("other", "secret2").equipmentNumber = patch.address.replace(":", "");
        assertRefused(bind, "绑定失败,该设备已被其他用户绑定");
        server.getUser("other").equipmentNumber = "";
        record.valid = false;
        assertRefused(bind, "绑定失败,该设备无效");
        record.valid = true;
        // After four refusals the account is still unbound, so no refused try wrote a device to
        // it.
        assertEquals("", server.getUser(USER).equipmentNumber);

        // The account holds another patch: binding this one asks first.
        server.getUser(USER).equipmentNumber = "0A0B0C0D0E0F";
        // Because the account already holds a different device, this try must ask for confirmation
        // before it binds.
        tryToBind(bind);
        // ProgressDialog extends AlertDialog, so while a request runs it can be the latest alert
        // dialog. The wait skips it and holds out for the confirmation dialog.
        assertTrue(TestServers.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertBoundAndOnTheMainScreen(bind);
    }

    @Test
    public void bindingFromTheHeartPageReturnsToTheOneMainScreenWithTheServicesRunning() throws Exception {
        // With the patch already on the account, sign-in goes straight to the main screen rather
        // than the binding screen.
        server.getUser(USER).equipmentNumber = patch.address.replace(":", "");
        MainLayoutActivity main = TestServers.openMainScreen(USER, PASSWORD);
        shadowOf(main).getNextStartedActivity(); // its request to draw over other apps
        // getNextStartedService removes one queued start per call, so this empty loop drains the
        // queue.
        while (shadowOf(app).getNextStartedService() != null) {
            // the main screen's own services
        }
        TestServers.heartPage(main).getView().findViewById(R.id.scan_ble).performClick();
        // The binding screen is built from the Intent the heart page's scan button started.
        BindECGDeviceActivity bind = Robolectric.buildActivity(BindECGDeviceActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, bind.findViewById(R.id.bind_device_skip).getVisibility());
        bind.findViewById(R.id.bind_device_title).performClick();
        tryToBind(bind);

        assertTrue(TestServers.waitFor(bind::isFinishing));
        // Binding from the heart page finishes the binding screen without starting another main
        // screen.
        assertNull(shadowOf(bind).getNextStartedActivity());
        // After the rebind the patch services must still start; any exception here fails the test.
        TestServers.startPatchServices(services);
    }

    @Test
    public void theStoredMinutesKeepWarningsAgainstTheAccountsLimitsAndThePatchsAcceleration() throws Exception {
        // The external storage state is set to mounted so that the storage service's data path
        // counts as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server.getUser(USER).upperLimit = "120";
        server.getUser(USER).floorLimit = "50";
        bindByNumber();
        // startPatchServices returns the DataStorageService controller, which this test later
        // stops on its own.
        ServiceController<DataStorageService> storage = TestServers.startPatchServices(services);

        WarningHteManager warnings = new WarningHteManager(app);
        patch.heartRate = 150;
        // 150 is above the upper limit of 120, so one warning is expected. 36 below is under the
        // floor of 50, which makes two.
        assertTrue(TestServers.waitFor(() -> warnings.getWarningCount(new Date(), USER) == 1));
        patch.heartRate = 36;
        assertTrue(TestServers.waitFor(() -> warnings.getWarningCount(new Date(), USER) == 2));
        // The controller is taken out of services before destroy, so tearDown does not destroy it
        // a second time.
        services.remove(storage);
        storage.destroy();

        // Each stored HteWarning record: time, rate, lower limit, upper limit.
        List<Integer> records = new ArrayList<>();
        // The loop has no exit of its own. The EOFException from readLong at the end of each file
        // ends it, and readStored catches that exception.
        readStored("HteWarning_", in -> {
            while (true) {
                in.readLong();
                records.addAll(Arrays.asList(in.readInt(), in.readInt(), in.readInt()));
            }
        });
        // Each record gives rate, lower and upper limit: 150, 50, 120 for the high warning, then
        // 36, 50, 120 for the low one.
        assertEquals(Arrays.asList(150, 50, 120, 36, 50, 120), records);
        // The acceleration the patch sent: a header, then x, y, z a record.
        List<Integer> acceleration = new ArrayList<>();
        // The header's two ints and one long are skipped before the x, y, z triples are read.
        readStored("Acceleration_", in -> {
            in.readInt();
            in.readInt();
            in.readLong();
            while (true) {
                acceleration.addAll(Arrays.asList(in.readInt(), in.readInt(), in.readInt()));
            }
        });
        // Only the first triple is compared, because the patch may have sent more records by the
        // time storage stopped.
        assertEquals(Arrays.asList(patch.acceX, patch.acceY, patch.acceZ), acceleration.subList(0, 3));
    }

    /**
     * Unlike the java.util.function types, this interface lets a lambda throw IOException,
     * including the EOFException that ends each file.
     */
    private interface StoredReader {
        void read(DataInputStream in) throws IOException;
    }

    /** Hands each of USER's stored minute files named prefix..., in time order, to reader until its end. */
    private static void readStored(String prefix, StoredReader reader) throws IOException {
        // Files.walk searches the whole tree under USER's folder, and try-with-resources closes
        // the stream along with the directory handles it holds.
        try (Stream<Path> files = Files.walk(Paths.get(Program.getSDLangLangDataPath(), USER))) {
            // Casting the method reference to Iterable allows a plain for loop, so the IOException
            // from reader reaches the caller, which a forEach lambda could not pass on. sorted()
            // orders the paths by name.
            for (Path file : (Iterable<Path>) files.filter(p -> p.getFileName().toString().startsWith(prefix)).sorted()::iterator) {
                // Each file is gzip-compressed. DataInputStream reads its numbers big-endian.
                try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
                    reader.read(in);
                } catch (EOFException end) {
                    // the file's last record was read
                }
            }
        }    }

    /** Signs in without a patch, binds the simulated one by its number and lands on the main screen. */
    private void bindByNumber() throws Exception {
        BindECGDeviceActivity bind = openBindScreen();
        bind.findViewById(R.id.bind_device_title).performClick();
        // This uses the number path with no maker picked, unlike the scan-list test.
        tryToBind(bind);
        assertBoundAndOnTheMainScreen(bind);
    }

    /** Signs in as USER from the login screen, which opens the binding screen. */
    private BindECGDeviceActivity openBindScreen() throws Exception {
        Intent next = TestServers.signInFromStart(USER, PASSWORD);
        // A user with no device on the server must be sent to the binding screen.
        assertEquals(BindECGDeviceActivity.class.getName(), next.getComponent().getClassName());
        // setup runs create, start and resume before the screen is used.
        BindECGDeviceActivity bind = Robolectric.buildActivity(BindECGDeviceActivity.class, next).setup().get();
        // The manufacturer list is loaded first.
        assertTrue(TestServers.waitFor(
                () -> bind.findViewById(R.id.bind_device_select_factory).getVisibility() == View.VISIBLE));
        // The screen is returned only after the manufacturer selector has shown, so clicks on it
        // are handled.
        return bind;
    }

    private void pickTheMaker(BindECGDeviceActivity bind) {
        bind.findViewById(R.id.bind_device_select_factory).performClick();
        // The maker choices appear in the latest dialog's list, not in the activity.
        ListView makers = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_lv);
        // The first maker row is clicked with a freshly built row view and a position and id of 0.
        makers.performItemClick(makers.getAdapter().getView(0, null, makers), 0, 0);
        assertEquals("达铭（Mr.damingecg）",
                ((TextView) bind.findViewById(R.id.bind_device_select_factory)).getText().toString());
        assertEquals("30074", bind.organId);
    }

    /** Types the patch's number, which scans for it, and the patch answers. */
    private void tryToBind(BindECGDeviceActivity bind) {
        ((DeviceNumberEditor) bind.findViewById(R.id.device_number_editor)).setText(patch.number);
        // The patch advertises after the number is typed, because typing starts the scan.
        patch.advertise();
    }

    private void assertRefused(BindECGDeviceActivity bind, String message) throws Exception {
        tryToBind(bind);
        // Passing the expected text as the assertion message makes a failure name the refusal that
        // never showed.
        assertTrue(message, TestServers.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast())));
    }

    private void assertBoundAndOnTheMainScreen(BindECGDeviceActivity bind) throws Exception {
        // The binding screen has to finish and also leave exactly one started activity, the main
        // screen.
        assertTrue(TestServers.waitFor(bind::isFinishing));
        assertEquals(MainLayoutActivity.class.getName(),
                shadowOf(bind).getNextStartedActivity().getComponent().getClassName());
        // For example, C8:FD:19:12:34:56 becomes C8FD19123456, and the server and
        // BaseApplication.userData must both hold this form.
        String mac = patch.address.replace(":", "");
        assertEquals(mac, server.getUser(USER).equipmentNumber);
        assertEquals(mac, BaseApplication.userData.mac);
    }

    /**
     * Builds a filter that matches any of the given actions.
     */
    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        return filter;
    }
}
