/*
 * Drives the family features end to end against a stub app server that is started fresh for each
 * test. setUp seeds alice with a patch and bob with an equipment number and the display name
 * "Bob". Each test signs in through TestServers.openMainScreen and keeps the result in main.
 * openFamily and familyScreen then read main to reach the family screen, so main must be set
 * before either is called. Adding a member goes through toastAfter, which clears old toasts, taps
 * a button and returns the toast that answers it. The watch tests push bob's data through the
 * batch and OSS clients to local FileServer and OssServer stubs, then read it on
 * WatchRelativeActivity.
 */
package com.valrovan.damingecg.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.TestServers;
import com.valrovan.damingecg.activity.GuardianActivity;
import com.valrovan.damingecg.activity.MainLayoutActivity;
import com.valrovan.damingecg.activity.ReportActivity;
import com.valrovan.damingecg.activity.SetActivity;
import com.valrovan.damingecg.activity.WatchRelativeActivity;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.ble.BatchUploadItem;
import com.valrovan.damingecg.ble.SimulatedPatch;
import com.valrovan.damingecg.codescan.CaptureActivity;
import com.valrovan.damingecg.data.StepCaloriesEntry;
import com.valrovan.damingecg.data.UploadFile;
import com.valrovan.damingecg.data.UploadStepCaloriesEntryFile;
import com.valrovan.damingecg.data.UploadValueEntryFile;
import com.valrovan.damingecg.data.ValueEntry;
import com.valrovan.damingecg.global.Constant;
import com.valrovan.damingecg.shadows.ShadowInetAddresses;
import com.valrovan.damingecg.utils.BatchFileNioClient;
import com.valrovan.damingecg.utils.OssFileUtil;
import com.valrovan.damingecg.utils.Program;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import stubs.server.AppServer;
import stubs.upload.FileServer;
import stubs.upload.OssServer;

/**
 * J20-J22: family members added by name and mobile, by account name or by a QR picture, and
 * removed; watching a relative from the data the relative's app uploaded; choosing whose data is
 * shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInetAddresses.class)
public class FamilyJobTest {

    /**
     * Replaced in every setUp and stopped in tearDown; one test stops it and starts it again part
     * way through.
     */
    private AppServer server;
    /**
     * Assigned whenever a test signs in; familyScreen takes the Me tab and the next started intent
     * from it.
     */
    private MainLayoutActivity main;

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted before anyone signs in; the QR and upload tests
        // write files under storage paths.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = TestServers.startAppServer();
        // Only alice gets a patch through the helper; bob is a plain user whose equipment number
        // is set directly below.
        TestServers.addUserWithPatch(server, "alice", "secret");
        server.addUser("bob", "secret").equipmentNumber = "112233445566";
        // The display name differs from the login on purpose: the watch screen shows "Bob" while
        // the family list shows "bob".
        server.getUser("bob").name = "Bob";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aMemberAddedByNameAndMobileIsListedAndRemoved() throws Exception {
        // Must come before openFamily, which takes the Me tab from main.
        main = TestServers.openMainScreen("alice", "secret");
        GuardianActivity family = openFamily();
        ((EditText) family.findViewById(R.id.guardian_username)).setText("Mum");
        ((EditText) family.findViewById(R.id.guardian_phone_nub)).setText("13912345678");
        // The add is answered asynchronously, so the row count is polled rather than read at once.
        family.findViewById(R.id.guardian_add_tv).performClick();
        ListView rows = family.findViewById(R.id.guardian_listview);
        assertTrue(TestServers.waitFor(() -> rows.getAdapter().getCount() == 1));
        // A null convertView makes the adapter inflate a fresh row, so its texts show the
        // adapter's data as it is now.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Mum", text(row, R.id.item_gd_username_tv));
        assertEquals("13912345678", text(row, R.id.item_gd_loginnub_tv));
        // The success toast is checked only once the row has appeared, so the add's request has
        // already returned.
        assertEquals(family.getString(R.string.add_success), ShadowToast.getTextOfLatestToast());

        // Deleting asks for confirmation first; nothing is removed until the dialog's positive
        // button is pressed.
        row.findViewById(R.id.item_gd_delete_bt).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestServers.waitFor(() -> rows.getAdapter().getCount() == 0));

        // Opened again, the server has no member left.
        ShadowToast.reset();
        // A new family screen fetches the list again; family is kept only for getString.
        openFamily();
        assertTrue(TestServers.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(family.getString(R.string.have_no_guardian), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMobileOfANewerPrefixIsTaken() throws Exception {
        main = TestServers.openMainScreen("alice", "secret");
        // Cleared before opening, so the wait below sees only the toast of the opening fetch.
        // Alice has no members yet, so that toast is have_no_guardian.
        ShadowToast.reset();
        GuardianActivity family = openFamily();
        // Waiting for the opening fetch to finish keeps its toast from being taken for the add's
        // answer.
        assertTrue(TestServers.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        // A mobile starting 176 is accepted like the 139 number used elsewhere.
        assertEquals(family.getString(R.string.add_success), addByMobile(family, "17612345678"));
    }

    @Test
    public void aFetchEndsInAToastWithoutTheServerAndInNothingOnceTheScreenIsClosed() throws Exception {
        main = TestServers.openMainScreen("alice", "secret");
        // Closed while its fetch is out, the screen hears nothing of the reply.
        ShadowToast.reset();
        // The screen is set up and then torn down at once, while its list fetch is still out.
        familyScreen().pause().stop().destroy();
        // The reply arrives off the main thread; after the sleep, idling runs whatever it posted.
        // A destroyed screen that still handled the reply would show the have_no_guardian toast.
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowToast.showedToast(main.getString(R.string.have_no_guardian)));

        // With the server gone, the fetch gives up with a toast and closes its dialog.
        server.stop();
        GuardianActivity family = openFamily();
        assertTrue(TestServers.waitFor(() -> ShadowToast.showedToast(family.getString(R.string.timeout))));
        // The loading dialog opened for the fetch is closed once it times out.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Restarts on the app's request port, so the server is running again when tearDown stops
        // it.
        server.start(Constant.REQUEST_PORT);
    }

    @Test
    public void theScreenRefusesOneselfADuplicateAndAnEleventhMember() throws Exception {
        // Bob plus the nine relatives make ten members, and ten rows fill the list.
        server.addRelation("alice", "bob");
        for (int i = 0; i < 9; i++) {
            server.addUser("relative" + i, "secret");
            server.addRelation("alice", "relative" + i);
        }
        main = TestServers.openMainScreen("alice", "secret");
        GuardianActivity family = openFamily();
        ListView rows = family.findViewById(R.id.guardian_listview);
        // All ten relations are listed before the limit is tested.
        assertTrue(TestServers.waitFor(() -> rows.getAdapter().getCount() == 10));

        // "somebody" is no user at all, yet the answer is the overflow toast: with ten members,
        // the limit is reported before the name is looked up.
        assertEquals(family.getString(R.string.family_members_overflow), addExisting(family, "somebody"));
        // The name-and-mobile path refuses an eleventh member in the same way.
        assertEquals(family.getString(R.string.family_members_overflow), addByMobile(family, "13912345678"));

        // Removing the tenth row, index 9, brings the count to nine and makes room for the checks
        // below.
        rows.getAdapter().getView(9, null, rows).findViewById(R.id.item_gd_delete_bt).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestServers.waitFor(() -> rows.getAdapter().getCount() == 9));
        // This toast shows that bob's relation survived the delete, so it was not bob's row that
        // went.
        assertEquals(family.getString(R.string.do_not_add_same_family_member), addExisting(family, "bob"));
        // Signing in as alice and adding alice is refused as adding oneself.
        assertEquals(family.getString(R.string.self_can_not_be_guardian), addExisting(family, "alice"));
        assertEquals(family.getString(R.string.user_not_exist), addExisting(family, "nobody"));
        // None of the refused adds changed the list.
        assertEquals(9, rows.getAdapter().getCount());
    }

    /**
     * Native graphics make the QR bitmap really rendered, so the saved picture holds pixels a
     * scanner can decode.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aMemberIsAddedByAPictureOfTheirQrCode() throws Exception {
        // Bob shows his own code; its picture reaches Alice's phone.
        main = TestServers.openMainScreen("bob", "secret");
        // Bob opens his own code from his family screen.
        openFamily().findViewById(R.id.guardian_my_qr_btn).performClick();
        // The code dialog is the latest one shown; its image and the saved file are checked next.
        Dialog code = ShadowDialog.getLatestDialog();
        assertTrue(code.isShowing());
        assertNotNull(((ImageView) code.findViewById(R.id.dialog_qr_code_view)).getDrawable());
        // The picture already exists once the dialog shows; the loop below deletes it before each
        // save.
        File picture = new File(Program.getSDLangLangImagePath(), "qr_bob.png");
        assertTrue(picture.length() > 0);

        // A long press saves the code shown, and it can be saved again.
        shadowOf(Looper.getMainLooper()).idle();
        // Two passes: each deletes the file, long-presses, confirms and checks the file was
        // written again. This proves a second save works after a first.
        for (int i = 0; i < 2; i++) {
            assertTrue(picture.delete());
            code.findViewById(R.id.dialog_qr_code_view).performLongClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(picture.length() > 0);
        }

        // What Bob's screens started is left unread; the next screen started is Alice's.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        // main now holds Alice's screen; later family lookups depend on it.
        main = TestServers.openMainScreen("alice", "secret");
        GuardianActivity family = openFamily();
        // The scan button starts CaptureActivity; it is built from that intent so its picture path
        // can be driven.
        family.findViewById(R.id.guardian_scan_iv).performClick();
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class,
                shadowOf(family).getNextStartedActivity()).setup().get();
        scanner.findViewById(R.id.capture_choose_btn).performClick();
        // Choosing from the gallery sends out a GET_CONTENT request, answered below with a file
        // Uri of Bob's saved code.
        Intent pick = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The scanner finishes once it has read the picture, leaving the add to the family screen.
        assertTrue(scanner.isFinishing());

        ListView rows = family.findViewById(R.id.guardian_listview);
        assertTrue(TestServers.waitFor(() -> rows.getAdapter().getCount() == 1));
        // The row shows bob's login in the account column, not his display name.
        assertEquals("bob", text(rows.getAdapter().getView(0, null, rows), R.id.item_gd_loginnub_tv));
    }

    @Test
    public void aRelativeIsWatchedFromTheDataTheirAppUploaded() throws Exception {
        // Birth date and sex are set before the watch screen opens.
        server.getUser("bob").mbirthDay = "1960-1-1";
        server.getUser("bob").sex = "1";
        server.addRelation("alice", "bob");
        // Local stubs take the batch and OSS uploads; the finally block stops them even when an
        // assertion fails.
        FileServer files = new FileServer();
        OssServer objects = new OssServer();
        files.start();
        objects.start();
        try {
            uploadAMinuteOfBob();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // The sleep rows begin three hours ago, one a minute for 120 minutes.
            long hoursAgo = System.currentTimeMillis() - 3 * 3600 * 1000L;
            for (int minute = 0; minute < 120; minute++) {
                // The first 90 minutes carry level 12 and the last 30 carry level 13. They come
                // out below as 1 h 30 min of deep sleep and 0 h 30 min of light sleep.
                server.addSleep("bob", format.format(new Date(hoursAgo + minute * 60000L)), minute < 90 ? 12 : 13);
            }

            ActivityController<WatchRelativeActivity> screen = watchBobAsAlice();
            WatchRelativeActivity watch = screen.get();

            // The watch title shows bob's display name, "Bob", set in setUp.
            assertEquals("Bob", text(watch, R.id.rlv_decvice_id_tv));
            assertTrue(TestServers.waitFor(() -> text(watch, R.id.rlv_deep_sleep).equals("1小时 30分钟")));
            assertEquals("0小时 30分钟", text(watch, R.id.rlv_light_sleep));
            // The one HteWarning entry uploaded for the minute, 130, counts as one abnormal event.
            assertTrue(TestServers.waitFor(() -> text(watch, R.id.rlv_heart_waringcoutn_tv).equals("异常次数 1")));
            // Rates of 60 and 75 by turns: every interval differs by 200 ms, a pNN50 above the range.
            assertTrue(TestServers.waitFor(() -> text(watch, R.id.rlv_mental_status).equals("轻度焦虑")));
            assertTrue(TestServers.waitFor(() -> text(watch, R.id.rlv_heartrate_tv).equals("心率: 60")));
            // The trace has no text to read: the samples drawn are counted in the screen's pointNumber.
            java.lang.reflect.Field drawn = WatchRelativeActivity.class.getDeclaredField("pointNumber");
            drawn.setAccessible(true);
            // Polled until the screen has drawn at least one sample of the ECG uploaded to the OSS
            // stub.
            assertTrue(TestServers.waitFor(() -> {
                try {
                    return drawn.getInt(watch) > 0;
                } catch (IllegalAccessException e) {
                    // The checked exception is rethrown unchecked so the lambda can serve as a
                    // BooleanSupplier.
                    throw new AssertionError(e);
                }
            }));
            // Leaving the screen stops its polls.
            screen.pause().stop().destroy();
        } finally {
            files.stop();
            objects.stop();
        }
    }

    @Test
    public void theRelativesPhoneUploadsItsLiveValuesEachMinuteAndTheWatchShowsThem() throws Exception {
        // Posture 23 is the value whose uploads carry "post" = "lay" below.
        SimulatedPatch patch = new SimulatedPatch("112233", "11:22:33:44:55:66");
        patch.posture = 23;
        // Above every age's pNN50 range, so the rating doesn't hang on whose ages were set last.
        patch.pnn50 = 60;
        // Switched on before the services start and switched off in finally, whatever happens.
        patch.switchOn();
        // startPatchServices fills this list, so the finally block can destroy every service it
        // started.
        List<ServiceController<?>> services = new ArrayList<>();
        // Declared outside the try so the label bob's phone uploaded can be compared on Alice's
        // watch screen later.
        String stress;
        try {
            main = TestServers.openMainScreen("bob", "secret");
            TestServers.startPatchServices(services);
            // The first upload comes a minute after the main screen started the services. Main
            // screens that earlier tests left open upload too, as whoever is signed in; this
            // one's alone hears the patch lying down.
            BooleanSupplier uploaded = () -> server.realTimeUploads("bob").stream().anyMatch(o -> "lay".equals(o.optString("post")));
            // The loop has no body: each condition check waits once, allowing up to eight waits
            // for the once-a-minute upload.
            for (int i = 0; i < 8 && !TestServers.waitFor(uploaded); i++) {
            }
            // If no lying-down upload ever came, get() throws and the test fails here.
            JSONObject upload = server.realTimeUploads("bob").stream().filter(o -> "lay".equals(o.optString("post")))
                    .findFirst().get();
            assertEquals("72", upload.getString("heart"));
            assertEquals("1234", upload.getString("step"));
            stress = upload.getString("stress");
            // With pNN50 at 60, the rating must not be the balanced one.
            assertNotEquals("平衡", stress);
        } finally {
            // Services and patch are shut down even when the upload never arrived, so later tests
            // do not hear them.
            for (ServiceController<?> service : services) {
                service.destroy();
            }
            patch.switchOff();
        }

        // The relation is added only after bob's phone has uploaded as bob.
        server.addRelation("alice", "bob");
        // Drains the intents bob's session queued, so those read later come from Alice's screens.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        ActivityController<WatchRelativeActivity> screen = watchBobAsAlice();
        // 72 is the live heart value bob's phone uploaded a moment ago.
        assertTrue(TestServers.waitFor(() -> text(screen.get(), R.id.rlv_heartrate_tv).equals("心率: 72")));
        // The stress label is the one bob's phone computed from the pNN50 its patch sent.
        assertEquals(stress, text(screen.get(), R.id.rlv_mental_status));
        // Bob had no warnings today: a tap on the warning area closes its loading dialog again.
        screen.get().findViewById(R.id.rlv_ecg_warn_linear).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertTrue(TestServers.waitFor(() -> !loading.isShowing()));
        // Tearing the screen down stops its polls before the next test.
        screen.pause().stop().destroy();
    }

    @Test
    public void theChosenUserIsWrittenIntoTheUserData() throws Exception {
        // Bob and carl, both related to alice, make the chooser list alice, bob and carl.
        server.addUser("carl", "secret").name = "Carl";
        server.addRelation("alice", "bob");
        server.addRelation("alice", "carl");
        main = TestServers.openMainScreen("alice", "secret");
        // Tab 3 is the Me tab; its row 1 opens the settings screen.
        TestServers.showTab(main, 3);
        ListView meRows = main.findViewById(R.id.my_info_list);
        meRows.performItemClick(meRows.getAdapter().getView(1, null, meRows), 1, 1);
        SetActivity settings = Robolectric.buildActivity(SetActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // Index 1 is bob, after alice at index 0.
        Dialog chooser = choose(settings, 1);
        // Choosing writes the chosen user's name and report account code into the shared
        // BaseApplication.userData.
        assertEquals("bob", BaseApplication.userData.userName);
        assertEquals(server.getUser("bob").accountCode, BaseApplication.userData.reportAccountCode);
        assertFalse(chooser.isShowing());
        assertEquals(settings.getString(R.string.set_choose_user) + "Bob", text(settings, R.id.set_choose_user));
        // MainLayoutActivity.isOther is static, so it reflects the choice without reading any
        // screen.
        assertTrue(MainLayoutActivity.isOther);
        // Bob's patch gives him the machine's reports: the heart page opens the picker for his account.
        assertTrue(TestServers.waitFor(() -> BaseApplication.userData.isOtherUserValid));
        TestServers.heartPage(main).getView().findViewById(R.id.readReport_btn).performClick();
        // Committing the date picker starts the report screen for the chosen account.
        ShadowDialog.getLatestDialog().findViewById(R.id.report_date_picker_commit_tv).performClick();
        Intent report = shadowOf(main).getNextStartedActivity();
        // Skips intents of other screens until ReportActivity's is found.
        while (report.getComponent() == null || !report.getComponent().getClassName().equals(ReportActivity.class.getName())) {
            report = shadowOf(main).getNextStartedActivity();
        }
        // The report is asked for with bob's account code, not alice's.
        assertEquals(server.getUser("bob").accountCode, report.getStringExtra("reportAccoutCode"));

        // Carl has neither a patch nor a package: his reports have expired.
        choose(settings, 2);
        // A fixed second lets carl's account state settle before the tap, since no flag is awaited
        // here.
        Thread.sleep(1000);
        // Cleared so the next toast read is the answer to this tap.
        ShadowToast.reset();
        TestServers.heartPage(main).getView().findViewById(R.id.readReport_btn).performClick();
        assertEquals(settings.getString(R.string.report_outdate), ShadowToast.getTextOfLatestToast());

        // Index 0 chooses alice herself and clears isOther.
        choose(settings, 0);
        assertFalse(MainLayoutActivity.isOther);

        // Signing in again shows the user's own data, although another user was chosen last.
        choose(settings, 1);
        // Clears the intents queued so far before signing in from the start screen.
        shadowOf(main).clearNextStartedActivities();
        TestServers.signInFromStart("alice", "secret");
        assertFalse(MainLayoutActivity.isOther);
    }

    /** Opens the settings' user chooser and picks row index of alice, bob and carl; returns the chooser. */
    private static Dialog choose(SetActivity settings, int index) throws InterruptedException {
        settings.findViewById(R.id.set_choose_user).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView users = chooser.findViewById(R.id.selectuser_listview);
        assertTrue(TestServers.waitFor(() -> users.getAdapter().getCount() == 3));
        users.performItemClick(users.getAdapter().getView(index, null, users), index, index);
        return chooser;
    }

    /** Bob's phone stores the current minute and sends it as its UploadService does. */
    private void uploadAMinuteOfBob() throws Exception {
        // The minute stamp, formatted yyyyMMddHHmm, names every file of this upload.
        long now = System.currentTimeMillis();
        String minute = new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(new Date(now));
        List<ValueEntry> rates = new ArrayList<ValueEntry>();
        List<ValueEntry> ecg = new ArrayList<ValueEntry>();
        // Sixty seconds: rates alternate 60 and 75, and each second adds 250 ECG samples. The
        // first 10 of each second are 400 and the rest 100, giving 15000 samples in all.
        for (int second = 0; second < 60; second++) {
            rates.add(new ValueEntry(now, second % 2 == 0 ? 60 : 75));
            for (int i = 0; i < 250; i++) {
                ecg.add(new ValueEntry(now, i < 10 ? 400 : 100));
            }
        }
        List<UploadFile> minuteFiles = new ArrayList<UploadFile>();
        minuteFiles.add(new UploadValueEntryFile("bob", "HeartRate", minute, rates));
        // One heart-rate warning of 130 for the minute, counted as one abnormal event on the watch
        // screen.
        minuteFiles.add(new UploadValueEntryFile("bob", "HteWarning", minute, Collections.singletonList(new ValueEntry(now, 130))));
        minuteFiles.add(new UploadValueEntryFile("bob", "Posture", minute, Collections.singletonList(new ValueEntry(now, 23))));
        minuteFiles.add(new UploadStepCaloriesEntryFile("bob", "StepCalories", minute,
                Collections.singletonList(new StepCaloriesEntry(now, 1200, 40))));
        List<BatchUploadItem> items = new ArrayList<BatchUploadItem>();
        for (UploadFile file : minuteFiles) {
            // Each file's name serves both as its name and as its key in the batch.
            items.add(new BatchUploadItem("bob", file.getName(), file.getBytes(), file.getName()));
        }
        // The batch goes through the NIO client to the FileServer stub and must report success.
        assertTrue(new BatchFileNioClient().sendBatchData(items));
        UploadValueEntryFile ecgFile = new UploadValueEntryFile("bob", "ECG", minute, ecg);
        // The ECG file is written locally first; the OSS upload reads it back from its storage
        // path.
        ecgFile.saveToFile();
        // The object key is "bob/" plus the file name, under the bucket the app is configured
        // with.
        assertTrue(new OssFileUtil(RuntimeEnvironment.getApplication()).upload(Constant.getInstance().getOSS_BUCKETNAME(),
                "bob/" + ecgFile.getName(), Program.getSDEDXPathByDataType("ECG", minute, "bob")));
    }

    /** The Me tab's first row. */
    /** Alice signs in and opens the watch screen of her one family member, bob. */
    private ActivityController<WatchRelativeActivity> watchBobAsAlice() throws InterruptedException {
        // Signs in as alice and keeps the new main screen in main.
        main = TestServers.openMainScreen("alice", "secret");
        GuardianActivity family = openFamily();
        ListView rows = family.findViewById(R.id.guardian_listview);
        // Exactly one row is expected, because bob is alice's only relation in both callers.
        assertTrue(TestServers.waitFor(() -> rows.getAdapter().getCount() == 1));
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.item_watch_relatve).performClick();
        // The controller is returned, not the activity, so the caller can tear the screen down and
        // stop its polls.
        return Robolectric.buildActivity(WatchRelativeActivity.class, shadowOf(family).getNextStartedActivity()).setup();
    }

    /**
     * Returns only the activity; callers that must destroy the screen use familyScreen for its
     * controller.
     */
    private GuardianActivity openFamily() {
        return familyScreen().get();
    }

    private ActivityController<GuardianActivity> familyScreen() {
        // Tab 3 is the Me tab; its row 0 starts the family screen, which is built from main's next
        // started intent.
        TestServers.showTab(main, 3);
        ListView meRows = main.findViewById(R.id.my_info_list);
        meRows.performItemClick(meRows.getAdapter().getView(0, null, meRows), 0, 0);
        return Robolectric.buildActivity(GuardianActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * Adding an existing account uses its own field and button, separate from the name-and-mobile
     * pair.
     */
    private static String addExisting(GuardianActivity family, String userName) throws InterruptedException {
        ((EditText) family.findViewById(R.id.guardian_username_exist)).setText(userName);
        return toastAfter(family.findViewById(R.id.guardian_add_exist_tv));
    }

    /**
     * The name is fixed, so only the mobile number decides the answer.
     */
    private static String addByMobile(GuardianActivity family, String mobile) throws InterruptedException {
        ((EditText) family.findViewById(R.id.guardian_username)).setText("Someone");
        ((EditText) family.findViewById(R.id.guardian_phone_nub)).setText(mobile);
        return toastAfter(family.findViewById(R.id.guardian_add_tv));
    }

    private static String toastAfter(View button) throws InterruptedException {
        // Cleared first so a toast from an earlier step cannot be returned. If no toast comes
        // before waitFor gives up, the assertion fails.
        ShadowToast.reset();
        button.performClick();
        assertTrue(TestServers.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Reads through the window's decor view, so activities and list rows share one lookup.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * The id must belong to a TextView, or the cast throws.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
