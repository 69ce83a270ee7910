/*
 * Exercises the heart page and its record screens from a real sign-in against a stub app server.
 * The server is started for each test with USER holding a patch, on a Wi-Fi network. Patch data is
 * produced by passing hand-built 20-byte frames to a FrameAnalyzer, and the screens update from
 * them. Each screen is built from the intent nextStarted takes from the application's queue, and
 * unrelated intents are skipped and lost. Views that draw without text widgets are checked by
 * drawing into Canvas subclasses that record drawLines or drawText calls.
 */
package com.valrovan.damingecg.heart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.TestServers;
import com.valrovan.damingecg.activity.BindECGDeviceActivity;
import com.valrovan.damingecg.activity.HeartRateActivity;
import com.valrovan.damingecg.activity.LoginActivity;
import com.valrovan.damingecg.activity.MainLayoutActivity;
import com.valrovan.damingecg.activity.PlayHeartRecordActivity;
import com.valrovan.damingecg.activity.ReportActivity;
import com.valrovan.damingecg.activity.ShowHeartRecordActivity;
import com.valrovan.damingecg.ble.FrameAnalyzer;
import com.valrovan.damingecg.fragment.EcgFragment;
import com.valrovan.damingecg.global.Constant;
import com.valrovan.damingecg.global.SettingInfo;
import com.valrovan.damingecg.manager.WarningHteManager;
import com.valrovan.damingecg.service.GlobalStatus;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import stubs.server.AppServer;

/**
 * J12 and J13 from sign-in: the Mr.Wear tab's heart page with the patch's live rate and its
 * report for a chosen day; a record made on the live heart screen, listed and replayed with the
 * day's warning count, and left after its end by an account without a patch; and where the
 * report is refused (no network, Wi-Fi only on a mobile network, offline mode).
 */
@RunWith(RobolectricTestRunner.class)
public class HeartPageTest {

    /**
     * This account gets an equipment number in setUp and signs in with "secret".
     */
    private static final String USER = "tester";

    private AppServer server;
    private Application app;
    /**
     * One analyzer per test instance; every analyze call passes the application as its context.
     */
    private final FrameAnalyzer patch = new FrameAnalyzer();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestServers.startAppServer();
        server.addUser(USER, "secret").equipmentNumber = "A1B2C3D4E5F6";
        // Wi-Fi is the starting network; the refusal test switches to none and to mobile.
        TestServers.setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        // The offline test stops the server itself and nulls it, so tearDown skips it.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void heartPageShowsTheLiveRateAndOpensTheDoctorsReportOfAChosenDay() throws Exception {
        Calendar day = Calendar.getInstance();
        // A day three days back. The payment's 09:00 to 23:00 window lies on it, so that day has a
        // package.
        day.add(Calendar.DAY_OF_MONTH, -3);
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
        server.addPayment(USER, "T1", "2", date + " 09:00:00", date + " 23:00:00", "100", "1");
        View page = TestServers.heartPage(signIn(USER)).getView();
        // Right after sign-in, with this account, the consult button is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.consult_but).getVisibility());

        // Idling runs the update the frame posted, so the rate view then draws the text "72".
        patch.analyze(app, statusFrame(72));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawnTexts(page.findViewById(R.id.HeartRateTabView)).contains("72"));

        page.findViewById(R.id.readReport_btn).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.report_date_picker)).updateDate(
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The day's package is a doctor's, so the doctor's report is chosen.
        CheckBox doctor = (CheckBox) picker.findViewById(R.id.report_date_picker_doc_cb);
        // The doctor box is ticked asynchronously once the day's package is known, so it is
        // polled.
        assertTrue(TestServers.waitFor(doctor::isChecked));
        picker.findViewById(R.id.report_date_picker_commit_tv).performClick();

        Intent report = nextStarted(ReportActivity.class);
        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class, report).setup().get();
        String url = shadowOf((WebView) activity.findViewById(R.id.we_webview)).getLastLoadedUrl();
        // The URL is the doctor-report path plus the account code, then "&reportDate=" and the
        // yyyy-MM-dd day.
        assertEquals(Constant.getInstance().getReport_docurl_path() + server.getUser(USER).accountCode
                + "&reportDate=" + date, url);
        // Fetching the URL proves the stub server serves the report for that date.
        assertTrue(fetch(url).contains("Doctor's heart report " + date));
    }

    @Test
    public void theHourChartShowsOnlyRatesMeasuredToday() throws Exception {
        // Every hour holds 120 bpm, stored on the same weekday a week before.
        for (int i = 0; i < 24; i++) {
            // Per-hour preference files Hour0 to Hour23 get today's weekday with an average of
            // 1200 / 10 = 120. Every height below is still zero, so the weekday alone does not
            // mark the data as today's.
            hour(i).edit().putInt("Day", Calendar.getInstance().get(Calendar.DAY_OF_WEEK))
                    .putInt("Hits", 1200).putInt("Times", 10).commit();
        }
        EcgFragment heart = TestServers.heartPage(signIn(USER));
        View chart = heart.getView().findViewById(R.id.DisplayPeriodHeartRateView);
        for (float height : chartHeights(chart)) {
            assertEquals(0f, height, 0f);
        }

        // The day's first live rate starts today's hours; hour 0 then holds 60 bpm.
        patch.analyze(app, statusFrame(60));
        shadowOf(Looper.getMainLooper()).idle();
        hour(0).edit().putInt("Hits", 600).putInt("Times", 10).commit();
        // Redraws the chart from the hour files after hour 0 changed.
        heart.TestView();
        List<Float> heights = chartHeights(chart);
        // Hour 0 now has a height; every other point is either zero or at hour 0's height.
        assertTrue(heights.get(0) > 0);
        for (float height : heights) { // the hours after it, without samples, show no rate
            assertTrue(height == 0 || height == heights.get(0));
        }
    }

    @Test
    public void aRecordOfTheLiveScreenReplaysWithTheDaysWarningCount() throws Exception {
        // The ECG button on the heart page starts the live heart screen.
        TestServers.heartPage(signIn(USER)).getView().findViewById(R.id.button_ecg).performClick();
        GlobalStatus.getInstance().setBleState(6); // the patch's data is arriving
        ActivityController<HeartRateActivity> live =
                Robolectric.buildActivity(HeartRateActivity.class, nextStarted(HeartRateActivity.class)).setup();
        // With the BLE state set beforehand, the screen opens showing connected.
        assertEquals(app.getString(R.string.connected), text(live.get(), R.id.hr_status_tv));
        // This rate of 72 is what the record's replay later shows.
        patch.analyze(app, statusFrame(72));
        final TextView recordBt = (TextView) live.get().findViewById(R.id.hr_record_bt);
        // The supplier below waits for this button to be enabled again, which marks the record as
        // over.
        recordBt.performClick();
        // The patch streams ECG at 250 samples a second, 12 to a frame, while the record runs.
        final long start = System.currentTimeMillis();
        // An array so the lambda can advance the count. Each poll sends frames until there is one
        // per 48 ms elapsed: 12 samples at 250 a second is 48 ms.
        final int[] sent = {0};
        BooleanSupplier recorded = () -> {
            for (; sent[0] < (System.currentTimeMillis() - start) / 48; sent[0]++) {
                patch.analyze(app, ecgFrame(sent[0]));
            }
            return recordBt.isEnabled();
        };
        // Two waits joined by || give the record up to twice waitFor's time to end.
        assertTrue(TestServers.waitFor(recorded) || TestServers.waitFor(recorded));

        live.get().findViewById(R.id.hr_records_bt).performClick();
        ShowHeartRecordActivity list = Robolectric.buildActivity(ShowHeartRecordActivity.class,
                nextStarted(ShowHeartRecordActivity.class)).setup().get();
        // Two rates out of the user's limits today, as DataStorageService keeps them.
        String now = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        // Two warnings, 130 and 35, dated now, so the replay finds them among today's.
        new WarningHteManager(app).addWarning(USER, now, 130);
        new WarningHteManager(app).addWarning(USER, now, 35);
        list.findViewById(R.id.heartrate_record_tip).performClick();

        ActivityController<PlayHeartRecordActivity> replay = Robolectric.buildActivity(PlayHeartRecordActivity.class,
                nextStarted(PlayHeartRecordActivity.class)).setup();
        final TextView count = (TextView) replay.get().findViewById(R.id.heart_waringcoutn_tv);
        // The count text only has to end in 2, the two warnings added.
        assertTrue(TestServers.waitFor(() -> count.getText().toString().endsWith("2")));
        // The day's evaluation and advice each in a view of its own.
        assertTrue(TestServers.waitFor(() -> text(replay.get(), R.id.heart_evaluate_tv).length() > 0));
        assertEquals(app.getString(R.string.heart_good), text(replay.get(), R.id.heart_evaluate_tv));
        assertEquals(app.getString(R.string.exception_times_zero), text(replay.get(), R.id.heart_suggest_tv));
        // The title follows the patch's connection.
        app.sendBroadcast(new Intent("ACTION_GATT_DISCONNECTED"));
        shadowOf(Looper.getMainLooper()).idle();
        // A disconnect broadcast changes the replay's title to device_disconnect.
        assertEquals(app.getString(R.string.device_disconnect), text(replay.get(), R.id.connect_status_tv));

        // No rate is shown until playback starts.
        assertEquals("--BPM", text(replay.get(), R.id.heart_set_textview));
        replay.get().findViewById(R.id.record_heart_rate).performClick();
        final TextView rate = (TextView) replay.get().findViewById(R.id.heart_set_textview);
        // Playback shows 72, the rate in force while the record was made.
        assertTrue(TestServers.waitFor(() -> rate.getText().toString().equals("72BPM")));
        replay.pause().stop().destroy();
    }

    @Test
    public void aFamilyMemberWithoutAPatchCanLeaveAReplayThatEnded() throws Exception {
        // This user has no equipment number, so sign-in leads to the bind screen.
        server.addUser("family", "secret");
        JSONArray samples = new JSONArray();
        for (int i = 0; i < 100; i++) {
            samples.put(String.valueOf(i % 40));
        }
        // A record stored as the record screens read it: recordSeq1 names a timestamp, the
        // timestamp maps to 100 samples and HeartRate1 holds one rate. The samples are i % 40, a
        // saw from 0 to 39 repeated.
        app.getSharedPreferences(HeartRateActivity.RECORDS, Context.MODE_PRIVATE).edit()
                .putString("recordSeq1", "2024-05-01 10:00:00").putString("2024-05-01 10:00:00", samples.toString())
                .putString("HeartRate1", "[\"72\"]").commit();
        // Claims BLE support so the bind screen sets up.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BindECGDeviceActivity bind = Robolectric.buildActivity(BindECGDeviceActivity.class,
                signInIntent("family")).setup().get();
        // Skipping the bind and confirming leads on to the main screen.
        bind.findViewById(R.id.bind_device_skip).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainLayoutActivity main = Robolectric.buildActivity(MainLayoutActivity.class,
                nextStarted(MainLayoutActivity.class)).setup().get();
        ((FragmentTabHost) main.findViewById(R.id.id_f_tabhost)).setCurrentTabByTag("管家");
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) main.getSupportFragmentManager().findFragmentByTag("管家").getView()
                .findViewById(R.id.manager_grid);
        grid.performItemClick(null, 1, 1);
        ShowHeartRecordActivity list = Robolectric.buildActivity(ShowHeartRecordActivity.class,
                nextStarted(ShowHeartRecordActivity.class)).setup().get();
        list.findViewById(R.id.heartrate_record_tip).performClick();

        // A phone set to German, whose numbers take a decimal comma.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            ActivityController<PlayHeartRecordActivity> replay = Robolectric.buildActivity(PlayHeartRecordActivity.class,
                    nextStarted(PlayHeartRecordActivity.class)).setup();
            final int[] ticks = {0};
            // Counts the replay's alarm broadcasts; the count must stop growing once playback
            // ends.
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ticks[0]++;
                }
            }, new IntentFilter("com.valrovan.damingecg.activity.PlayHeartRecordActivity.ACTION_ALARM"),
                    Context.RECEIVER_NOT_EXPORTED);
            // A double tap plays the record once.
            replay.get().findViewById(R.id.record_heart_rate).performClick();
            // The second tap must not start a second playback.
            replay.get().findViewById(R.id.record_heart_rate).performClick();
            // The saw's one group of three rises spans 0 to 39: 0.23 mv.
            final TextView amplitude = (TextView) replay.get().findViewById(R.id.apl_tips);
            // The amplitude keeps a decimal point although the default locale writes numbers with
            // a comma.
            assertTrue(TestServers.waitFor(() -> amplitude.getText().toString().equals("0.23mv")));
            // 100 samples play in well under a second; then the playback ends and stops its timers.
            final long played = System.currentTimeMillis() + 3000;
            // Three seconds is well past the end of 100 samples.
            TestServers.waitFor(() -> System.currentTimeMillis() > played);
            final int ended = ticks[0];
            final long later = System.currentTimeMillis() + 500;
            TestServers.waitFor(() -> System.currentTimeMillis() > later);
            // No tick during the further half second shows the playback stopped its timers.
            assertEquals(ended, ticks[0]);
            replay.pause().stop().destroy();
            // The screen can be destroyed once its playback has ended, even though this user has
            // no patch.
            assertTrue(replay.get().isDestroyed());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void noNetworkWifiOnlyAndOfflineModeKeepTheReportShut() throws Exception {
        MainLayoutActivity main = signIn(USER);
        View report = TestServers.heartPage(main).getView().findViewById(R.id.readReport_btn);

        ShadowDialog.reset();
        // -1 means no network at all; the tap is refused before any picker opens.
        TestServers.setNetwork(-1);
        report.performClick();
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Reports, like uploads, keep off a mobile network when the user chose Wi-Fi only.
        new SettingInfo(app, USER).setUploadNetwork(1);
        TestServers.setNetwork(ConnectivityManager.TYPE_MOBILE);
        report.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.report_date_picker_commit_tv).performClick();
        assertEquals(app.getString(R.string.only_wifi), ShadowToast.getTextOfLatestToast());
        // Drains the queue and fails on any ReportActivity intent.
        assertNoneStarted(ReportActivity.class);

        // The server gone, the last sign-in lets the user in offline, without reports.
        server.stop();
        // Nulled so tearDown does not stop it again.
        server = null;
        new SettingInfo(app, USER).setUploadNetwork(0);
        TestServers.setNetwork(ConnectivityManager.TYPE_WIFI);
        // With the server gone, sign-in relies on the last successful one and enters offline mode
        // with a toast.
        main = Robolectric.buildActivity(MainLayoutActivity.class, signInIntent(USER)).setup().get();
        assertEquals(app.getString(R.string.in_offline_mode), ShadowToast.getTextOfLatestToast());
        TestServers.heartPage(main).getView().findViewById(R.id.readReport_btn).performClick();
        // Cleared so the offline toast read below is the commit's answer, not the sign-in's.
        ShadowToast.reset();
        ShadowDialog.getLatestDialog().findViewById(R.id.report_date_picker_commit_tv).performClick();
        assertEquals(app.getString(R.string.in_offline_mode), ShadowToast.getTextOfLatestToast());
        assertNoneStarted(ReportActivity.class);
    }

    /** Signs in as user on the login screen; the screen it goes on to. */
    private Intent signInIntent(String user) throws Exception {
        // Login must finish after signing in; the intent it started is returned rather than
        // followed.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = TestServers.signIn(login, user, "secret");
        assertTrue(login.isFinishing());
        return next;
    }

    /** Signs in as a user with a patch: the main screen. */
    private MainLayoutActivity signIn(String user) throws Exception {
        Intent next = signInIntent(user);
        // Only an account with a patch goes straight on to the main screen.
        assertEquals(MainLayoutActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainLayoutActivity.class, next).setup().get();
    }

    /** The ECG page of the Mr.Wear tab, the main screen's first. */
    /** The next activity started that is of type, skipping others. */
    private Intent nextStarted(Class<?> type) {
        Intent intent;
        // Every intent taken is consumed, matched or not; skipped ones cannot be read again.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        // Throws once the queue is empty without a match.
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    /** No activity of type was started since the last look. */
    private void assertNoneStarted(Class<?> type) {
        Intent intent;
        // Empties the queue, so a later call looks only at intents started after this one.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            assertNotEquals(type.getName(), intent.getComponent() == null ? null : intent.getComponent().getClassName());
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A status frame (106) of the patch with this heart rate. */
    private static byte[] statusFrame(int heart) {
        byte[] f = frame(FrameAnalyzer.TYPE_STATUS_1);
        // Byte 5 carries the rate; values over 127 wrap when stored as a byte.
        f[5] = (byte) heart;
        return f;
    }

    /** An ECG frame (104): twelve samples of a slow saw. */
    private static byte[] ecgFrame(int seq) {
        byte[] f = frame(FrameAnalyzer.TYPE_ECG);
        // Byte 4 carries the frame's sequence, wrapping at 256.
        f[4] = (byte) seq;
        for (int i = 0; i < FrameAnalyzer.ECG_SAMPLES; i++) {
            // Samples from byte 5 onward continue one saw across frames. Frame 2 starts at (2 ×
            // ECG_SAMPLES) % 64 and wraps back to 0 after 63.
            f[5 + i] = (byte) ((seq * FrameAnalyzer.ECG_SAMPLES + i) % 64);
        }
        return f;
    }

    private static byte[] frame(int type) {
        // Every frame is 20 bytes: four fixed header bytes, the last being the type, and the rest
        // zero unless a caller sets them.
        byte[] f = new byte[20];
        f[0] = 0x5A;
        f[1] = 0x5A;
        f[2] = 0x12;
        f[3] = (byte) type;
        return f;
    }

    private SharedPreferences hour(int hour) {
        // One preference file per hour of the day, named Hour plus the hour.
        return app.getSharedPreferences("Hour" + hour, Context.MODE_PRIVATE);
    }

    /** How high above its baseline each point of the hour chart is drawn, laid out 480 px square. */
    private static List<Float> chartHeights(View chart) {
        // The chart is measured and laid out at exactly 480 × 480 px before drawing, so the
        // heights do not depend on any screen size.
        chart.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 480, 480);
        final List<Float> heights = new ArrayList<Float>();
        chart.draw(new Canvas(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLines(float[] pts, Paint paint) {
                // drawLines passes each line as four values, x0 y0 x1 y1. Each height is pts[1],
                // the first line's start y, minus a line's end y. For example, 400 − 300 gives
                // 100, and a point on the baseline gives 0.
                for (int i = 3; i < pts.length; i += 4) {
                    heights.add(pts[1] - pts[i]);
                }
            }
        });
        return heights;
    }

    /** The texts a view draws. */
    private static List<String> drawnTexts(View view) {
        final List<String> texts = new ArrayList<String>();
        // Only text calls are recorded; everything else is drawn normally onto a throwaway 480 ×
        // 480 bitmap.
        view.draw(new Canvas(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    private static String fetch(String url) throws Exception {
        // Reads the whole body as UTF-8; try-with-resources closes the stream.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
