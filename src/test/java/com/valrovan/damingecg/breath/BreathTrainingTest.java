/*
 * Robolectric tests of the breathing screens that BreathScreens opens from the Manager tab: the
 * exercise pager and its timers, the ANS marker, the pNN50 traces, the signal icon and the
 * assessment overlay. patchSends feeds a status frame straight to FrameAnalyzer, in place of a
 * patch connection, and the tests then run the looper clock so the screens take in the new values.
 * Repeating alarms fire on their own as the clock runs, because setUp turns on auto-scheduling.
 * Some screen timers run on real time, so those tests also sleep.
 */
package com.valrovan.damingecg.breath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.TestServers;
import com.valrovan.damingecg.activity.MainFragmentActivity;
import com.valrovan.damingecg.activity.PNN50DrawActivity;
import com.valrovan.damingecg.ble.FrameAnalyzer;
import com.valrovan.damingecg.dialog.BreathDialog;
import com.valrovan.damingecg.fragment.CloudFragment;
import com.valrovan.damingecg.fragment.CloudSwitchFragment;
import com.valrovan.damingecg.fragment.EnergyFragment;
import com.valrovan.damingecg.fragment.MainFragment;
import com.valrovan.damingecg.fragment.NostrilFragment;
import com.valrovan.damingecg.fragment.VisualizeFragment;
import com.valrovan.damingecg.view.ANSView;
import com.valrovan.damingecg.view.AssessmentView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import stubs.server.AppServer;

/** J17: the breathing exercises, the ANS marker and the PNN50 traces, from the Manager tab. */
@RunWith(RobolectricTestRunner.class)
public class BreathTrainingTest {

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServers.startAppServer();
        // The repeating alarms of the screens fire as the clock runs, as the system would.
        ShadowAlarmManager.setAutoSchedule(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The Intent comes from the Breathing Training cell, and 100 ms of clock time lets the
     * screen's posted work run before it is returned.
     */
    private MainFragmentActivity openBreathTraining() throws Exception {
        Intent intent = BreathScreens.openFromManagerTab(server, BreathScreens.BREATH_TRAINING);
        MainFragmentActivity screen = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
        BreathScreens.run(100);
        return screen;
    }

    /** A status frame of the patch, as BluetoothLeService hands it to FrameAnalyzer. */
    private static void patchSends(int heart, int pnn50Percent) {
        // Each frame is 20 bytes. Bytes 0 to 3 are the header and the frame type, the heart rate
        // goes in byte 5 and pNN50 in byte 6, and every other byte stays 0.
        byte[] frame = new byte[20];
        frame[0] = 0x5A;
        frame[1] = 0x5A;
        frame[2] = 0x12;
        frame[3] = (byte) FrameAnalyzer.TYPE_STATUS_1;
        // The cast keeps only the low 8 bits, so 150 would be stored as -106. These tests send at
        // most 120.
        frame[5] = (byte) heart;
        frame[6] = (byte) pnn50Percent;
        // The frame goes straight into the analyzer with the application context.
        new FrameAnalyzer().analyze(RuntimeEnvironment.getApplication(), frame);
    }

    @Test
    public void theNewPillowExerciseStartsRunsAndEndsWithItsResultDialogAndShare() throws Exception {
        MainFragmentActivity screen = openBreathTraining();
        // This button opens the exercise pager.
        screen.findViewById(R.id.btn_cloud).performClick();
        BreathScreens.run(100);
        ViewPager exercises = screen.findViewById(R.id.cloud_viewpager);
        assertEquals(4, exercises.getAdapter().getCount());
        // Page 3, the last of the four, is the pillow exercise that pillow_1 starts.
        exercises.setCurrentItem(3);
        BreathScreens.run(1000);

        Button start = screen.findViewById(R.id.pillow_1);
        start.performClick();
        // The button text changes to stop while the exercise runs, and back to start once it ends.
        assertEquals(screen.getString(R.string.cloud_stop), start.getText().toString());
        patchSends(72, 20);
        Thread.sleep(1200); // the page's timers are real ones: the heart rate each second, a count each loop
        BreathScreens.run(100);
        assertEquals("72", ((TextView) screen.findViewById(R.id.pillow_heart_value_tv)).getText().toString());
        // At least one loop must be counted by now, because the count comes from a real timer.
        assertTrue(Integer.parseInt(((TextView) screen.findViewById(R.id.pillow_anim_count_iv)).getText().toString()) >= 1);

        // A second press stops the exercise and must show the BreathDialog result.
        start.performClick();
        Dialog result = ShadowDialog.getLatestDialog();
        assertTrue(result instanceof BreathDialog && result.isShowing());
        assertEquals(screen.getString(R.string.cloud_start), start.getText().toString());
        BreathScreens.run(100);
        // Sharing saves a screenshot, shows a toast, and starts a chooser that wraps the share
        // Intent.
        result.findViewById(R.id.dialog_breath_share_bt).performClick();
        assertEquals(screen.getString(R.string.take_photo_success), ShadowToast.getTextOfLatestToast());
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The image Uri is the EXTRA_STREAM inside the Intent wrapped in the chooser's
        // EXTRA_INTENT.
        Uri shot = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(shot.getPath()).length() > 0);
    }

    @Test
    public void aRunningFlagLeftByAnEarlierRunDoesNotMakeTheFirstPressStop() throws Exception {
        // This sets the flag a run that never ended would have left in the "anim_state"
        // preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("anim_state", Context.MODE_PRIVATE)
                .edit().putBoolean("cloud_anim_state", true).commit();
        MainFragmentActivity screen = openBreathTraining();
        screen.findViewById(R.id.btn_cloud).performClick();
        BreathScreens.run(1000);
        BreathScreens.layout(screen);
        Button start = screen.findViewById(R.id.cloud_1);
        // Clears the recorded dialogs, so a null latest dialog afterwards shows that the press did
        // not stop a run and open its result.
        ShadowDialog.reset();
        start.performClick();
        assertEquals(screen.getString(R.string.cloud_stop), start.getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void ansMarkerAndPnn50TraceFollowTheLiveValues() throws Exception {
        MainFragmentActivity screen = openBreathTraining();
        // The breathing screen's first fragment is MainFragment, the ANS page.
        MainFragment ans = (MainFragment) screen.getSupportFragmentManager().getFragments().get(0);
        ViewGroup area = screen.findViewById(R.id.main_ans_relative);
        // The ANS marker is the last child of the ANS area.
        ANSView marker = (ANSView) area.getChildAt(area.getChildCount() - 1);
        Thread.sleep(1100); // the page reads its size a second after it opens
        BreathScreens.run(100);

        patchSends(45, 5); // slow heart, low pNN50 for a man of 36: bottom left
        // Runs 12 s of clock time so the ANS page's alarms take in the new values, and the draw
        // then places the marker.
        BreathScreens.run(12000);
        BreathScreens.draw(screen);
        float w = area.getWidth(), h = area.getHeight();
        assertTrue(marker.isShown());
        // The marker must sit in the left third and the bottom third.
        assertTrue(marker.current_x < w / 3 && marker.current_y > h * 2 / 3);
        // pNN50 is stored as the percent over 100, divided by 128, so 5 gives 0.05 / 128, about
        // 0.00039.
        assertEquals(0.05f / 128, ans.PNN50Data[0], 1e-6);
        // pointNumber grows by one with each point added, so the difference from this value shows
        // how far older points have moved.
        int before = ans.pointNumber;

        patchSends(120, 60); // fast heart, high pNN50: top right
        BreathScreens.run(23000);
        BreathScreens.draw(screen);
        assertTrue(marker.current_x > w * 2 / 3 && marker.current_y < h / 3);
        assertEquals(0.60f / 128, ans.PNN50Data[0], 1e-6);
        // The newest value is at index 0, and the earlier one has moved back by as many places as
        // points were added since.
        assertEquals(0.05f / 128, ans.PNN50Data[ans.pointNumber - before], 1e-6); // shifted back
    }

    @Test
    public void aNormalHeartRateOfAFifteenYearOldSitsInTheMiddleBand() throws Exception {
        Intent intent = BreathScreens.openFromManagerTab(server, BreathScreens.BREATH_TRAINING, 15);
        MainFragmentActivity screen = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
        ViewGroup area = screen.findViewById(R.id.main_ans_relative);
        ANSView marker = (ANSView) area.getChildAt(area.getChildCount() - 1);
        Thread.sleep(1100); // the page reads its size a second after it opens
        BreathScreens.run(100);

        patchSends(75, 30);
        BreathScreens.run(12000);
        BreathScreens.draw(screen);
        float h = area.getHeight();
        // For this age, a rate of 75 must put the marker in the middle third of the height.
        assertTrue(marker.current_y > h / 3 && marker.current_y < h * 2 / 3);
    }

    @Test
    public void pagesBuiltWithoutTheirActivityStillShowAndHideTheBars() throws Exception {
        MainFragmentActivity screen = openBreathTraining();
        FragmentManager fm = screen.getSupportFragmentManager();
        // As the system builds them again: with the constructor that takes no activity.
        Fragment[] pages = {new VisualizeFragment(), new CloudFragment(), new EnergyFragment(), new NostrilFragment()};
        int[] backgrounds = {R.id.visualize_parent_linear, R.id.cloud_green_parent_relative,
                R.id.cloud_energy_parent_relative, R.id.cloud_nostril_parent_relative};
        for (int i = 0; i < pages.length; i++) {
            // commitNow adds the page at once, so its view exists for the click below.
            fm.beginTransaction().add(R.id.layout_content, pages[i]).commitNow();
            boolean hidden = screen.hideHeadAndBottom;
            pages[i].getView().findViewById(backgrounds[i]).performClick();
            // A tap on a page's background must flip the activity's hideHeadAndBottom flag.
            assertNotEquals(hidden, screen.hideHeadAndBottom);
            // Each page is removed before the next is added, so only one page covers
            // layout_content at a time.
            fm.beginTransaction().remove(pages[i]).commitNow();
        }
    }

    @Test
    public void theExercisesMadeAgainKeepFourPagesAndTheLoopCount() throws Exception {
        MainFragmentActivity screen = openBreathTraining();
        FragmentManager fm = screen.getSupportFragmentManager();
        screen.findViewById(R.id.btn_cloud).performClick();
        BreathScreens.run(100);
        CloudSwitchFragment exercises = null;
        // Finds the exercises fragment among all the fragments, keeping the last match.
        for (Fragment f : fm.getFragments()) {
            exercises = f instanceof CloudSwitchFragment ? (CloudSwitchFragment) f : exercises;
        }
        ((ViewPager) exercises.getView().findViewById(R.id.cloud_viewpager)).setCurrentItem(3);
        BreathScreens.run(1000);
        // The exercises' view is made again, as on a return from the back stack.
        fm.beginTransaction().detach(exercises).commitNow();
        fm.beginTransaction().attach(exercises).commitNow();
        BreathScreens.run(100);
        // The pager is looked up again because the old view was discarded.
        ViewPager pager = exercises.getView().findViewById(R.id.cloud_viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        // The dot bar has one dot for each of the four pages.
        assertEquals(4, ((ViewGroup) exercises.getView().findViewById(R.id.dot_bar)).getChildCount());

        pager.setCurrentItem(3);
        BreathScreens.run(1000);
        screen.findViewById(R.id.pillow_1).performClick();
        Thread.sleep(1600); // a count 100 ms after the start, then one a loop of four 250 ms frames
        BreathScreens.run(100);
        // Counts come at 100 ms and 1100 ms, so after 1600 ms the count is 2. A third would come
        // at 2100 ms.
        assertEquals("2", ((TextView) screen.findViewById(R.id.pillow_anim_count_iv)).getText().toString());
        screen.findViewById(R.id.pillow_1).performClick(); // stops the loop, whose timer would outlive the test
    }

    @Test
    public void theFullScreenPnn50TraceFollowsTheLiveValue() throws Exception {
        Intent intent = BreathScreens.openFromManagerTab(server, BreathScreens.PNN50_TRACE);
        // The controller is kept so the test can move the screen through its lifecycle.
        ActivityController<PNN50DrawActivity> screen = Robolectric.buildActivity(PNN50DrawActivity.class, intent).setup();
        PNN50DrawActivity trace = screen.get();
        patchSends(70, 30);
        BreathScreens.run(1000);
        // 30 percent is stored as 0.30 / 128.
        assertEquals(0.30f / 128, trace.PNN50Data[0], 1e-6);
        int before = trace.pointNumber;
        patchSends(70, 40);
        BreathScreens.run(1000);
        assertEquals(0.40f / 128, trace.PNN50Data[0], 1e-6);
        // The previous value has moved back by the number of points added since.
        assertEquals(0.30f / 128, trace.PNN50Data[trace.pointNumber - before], 1e-6);

        // The trace rests while the screen is left and runs again on its return.
        screen.pause().stop();
        int left = trace.pointNumber;
        BreathScreens.run(1000);
        // Even with 1 s of clock run, no point is added while the screen is stopped.
        assertEquals(left, trace.pointNumber);
        screen.restart().start().resume();
        BreathScreens.run(1000);
        assertTrue(trace.pointNumber > left);
        screen.pause().stop().destroy();
    }

    @Test
    public void aRecreatedScreenKeepsItsOneMainPageAndAClosedOneEndsItsAlarms() throws Exception {
        Intent intent = BreathScreens.openFromManagerTab(server, BreathScreens.BREATH_TRAINING);
        ActivityController<MainFragmentActivity> screen = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup();
        BreathScreens.run(100);
        // Recreate runs the full destroy and create cycle on a new activity instance.
        screen.recreate();
        BreathScreens.run(100);
        List<Fragment> pages = screen.get().getSupportFragmentManager().getFragments();
        // After the recreate, exactly one ANS page must exist.
        assertEquals(1, pages.stream().filter(f -> f instanceof MainFragment).count());
        screen.get().findViewById(R.id.btn_assessment).performClick();
        BreathScreens.run(100);
        // Opening the assessment tab must hide the ANS page.
        assertTrue(pages.stream().filter(f -> f instanceof MainFragment).findFirst().get().isHidden());

        screen.pause().stop().destroy();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Once the screen is destroyed, no scheduled alarm may still carry either screen's action.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            String action = shadowOf(alarm.operation).getSavedIntent().getAction();
            assertNotEquals(MainFragment.ACTION_PUT_ANSVIEW, action);
            assertNotEquals(MainFragmentActivity.ACTION_ALARM, action);
        }
    }

    @Test
    public void theSignalIconShowsTheRssiThePatchServiceSends() throws Exception {
        MainFragmentActivity screen = openBreathTraining();
        ImageView icon = screen.findViewById(R.id.layout_rssi_image);
        // Each row gives an RSSI sent and the drawable the icon should then use: -90 low, -70
        // normal, -50 high.
        int[][] bands = {{-90, R.drawable.main_wave_low_item}, {-70, R.drawable.main_wave_nomal_item},
                {-50, R.drawable.main_wave_high_item}};
        for (int[] band : bands) {
            // The broadcast has the same form the patch service sends, with the RSSI in the int
            // extra "data".
            screen.sendBroadcast(new Intent("ACTION_GATT_RSSI").putExtra("data", band[0]));
            BreathScreens.run(100);
            // The check compares the resource the background was built from.
            assertEquals(band[1], shadowOf(icon.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void theAssessmentTabLaysOneOverlayHoweverOftenItDraws() throws Exception {
        MainFragmentActivity screen = openBreathTraining();
        screen.findViewById(R.id.btn_assessment).performClick();
        BreathScreens.run(1000);
        ViewGroup frame = screen.findViewById(R.id.assessment_img_frame);
        ViewTreeObserver observer = frame.getViewTreeObserver();
        for (int i = 0; i < 3; i++) {
            // Three pre-draw passes, one per frame, run any work the tab does on each pre-draw.
            observer.dispatchOnPreDraw();
        }
        int overlays = 0;
        for (int i = 0; i < frame.getChildCount(); i++) {
            overlays += frame.getChildAt(i) instanceof AssessmentView ? 1 : 0;
        }
        // However many passes run, the frame must hold exactly one AssessmentView.
        assertEquals(1, overlays);
        assertFalse(screen.isFinishing());
    }
}
