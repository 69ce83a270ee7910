/*
 * A Robolectric test of the history charts. It loads per-minute records on the server, opens the
 * history screen through the breathing screen's "more" panel, picks a date range, and checks the
 * per-day values and labels of the nerve and heart charts. The pick helper drives the
 * DatePickerDialog and runs the looper so the screen takes in the chosen date.
 */
package com.valrovan.damingecg.breath;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.TestServers;
import com.valrovan.damingecg.activity.HistoryDataActivity;
import com.valrovan.damingecg.activity.MainFragmentActivity;
import com.valrovan.damingecg.view.HistoryView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.AppServer;

/** J18: the history charts, from the breathing screen's "more". */
@RunWith(RobolectricTestRunner.class)
public class HistoryChartsTest {

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServers.startAppServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * DatePickerDialog months count from zero, so month 4 is May.
     */
    private static void pick(HistoryDataActivity history, int field, int year, int month, int day) {
        history.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        picker.updateDate(year, month, day);
        // The positive button confirms the date, and 100 ms of looper time lets the screen update
        // its field.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BreathScreens.run(100);
    }

    @Test
    public void theChartsShowTheStoredDaysOfTheChosenDates() throws Exception {
        MainFragmentActivity breath = Robolectric.buildActivity(MainFragmentActivity.class,
                BreathScreens.openFromManagerTab(server, BreathScreens.BREATH_TRAINING)).setup().get();
        // What the app uploaded once a minute on those days.
        server.addRealTime("alice", "2024-04-30 08:00:00", 66, 0.10f);
        // 2024-04-30 and 2024-05-04 lie outside the range picked below, and 2024-05-02 has no
        // records, so none of those days may appear.
        server.addRealTime("alice", "2024-05-01 10:00:00", 70, 0.20f);
        server.addRealTime("alice", "2024-05-01 10:01:00", 74, 0.30f);
        server.addRealTime("alice", "2024-05-03 09:00:00", 80, 0.40f);
        server.addRealTime("alice", "2024-05-04 09:00:00", 90, 0.50f);

        breath.findViewById(R.id.layout_more).performClick();
        BreathScreens.run(100);
        // The "more" panel must show before its history entry is clicked.
        assertTrue(breath.findViewById(R.id.main_more_history_relative).isShown());
        breath.findViewById(R.id.main_more_history_relative).performClick();
        HistoryDataActivity history = Robolectric.buildActivity(HistoryDataActivity.class,
                shadowOf(breath).getNextStartedActivity()).setup().get();
        // The history screen is laid out so that its chart views have a size.
        BreathScreens.layout(history);
        BreathScreens.run(100);

        // Month 4 with day 1 is picked, and it must show as 2024-05-01.
        pick(history, R.id.time_from, 2024, 4, 1);
        pick(history, R.id.time_end, 2024, 4, 3);
        assertEquals("2024-05-01", ((TextView) history.findViewById(R.id.time_from)).getText().toString());
        assertEquals("2024-05-03", ((TextView) history.findViewById(R.id.time_end)).getText().toString());
        // The nerve chart is the first child of nerve_lly.
        HistoryView nerve = (HistoryView) ((ViewGroup) history.findViewById(R.id.nerve_lly)).getChildAt(0);
        BreathScreens.waitFor(() -> nerve.Data.length == 2);
        // Values are averaged per day: 0.20 and 0.30 on 05-01 give 0.25, shown as 25. The single
        // 0.40 on 05-03 is shown as 40.
        assertArrayEquals(new int[] {25, 40}, nerve.Data);
        assertArrayEquals(new String[] {"05-01", "05-03"}, nerve.XLabel);
        ViewPager pages = history.findViewById(R.id.history_viewpager);
        // The heart chart is the pager's second child.
        HistoryView heart = (HistoryView) pages.getChildAt(1);
        // The two rates on 05-01, 70 and 74, average to 72, and 05-03 has a single 80.
        assertArrayEquals(new int[] {72, 80}, heart.Data);
        assertArrayEquals(new String[] {"05-01", "05-03"}, heart.XLabel);
    }
}
