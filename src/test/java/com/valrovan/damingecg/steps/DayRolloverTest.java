/*
 * Seeds the 7-day preference records as if the app last ran on earlier days, opens the main screen
 * through the stub server, and checks that every record moved one slot. Only the stress page is
 * fed a frame, so the wait keys on Mental0, yet the loop checks the Step records the same way.
 * Each record file holds Today (a Calendar weekday, 1 to 7), Date as month.day text, a value under
 * Steps or Score, and for stress also a Tick count.
 */
package com.valrovan.damingecg.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrovan.damingecg.TestServers;
import com.valrovan.damingecg.activity.MainLayoutActivity;
import com.valrovan.damingecg.ble.FrameAnalyzer;
import com.valrovan.damingecg.fragment.PressureTestFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import stubs.server.AppServer;

/**
 * The 7-day records, "Step0..6" (steps page) and "Mental0..6" (stress page), slot 0 today: on a
 * new day every record moves one slot back and today starts empty.
 */
@RunWith(RobolectricTestRunner.class)
public class DayRolloverTest {

    /**
     * Stub app server, started fresh for each test and stopped after it.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        // Adds carol, with a patch, so that openMainScreen can log her in.
        server = TestServers.startAppServer();
        TestServers.addUserWithPatch(server, "carol", "secret1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aNewDayMovesEveryRecordBackAndStartsTodayEmpty() throws Exception {
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_WEEK);
        // Steps back one weekday with wrap-around: when today is 1 (Sunday), yesterday is 7 and
        // dayBefore is 6.
        int yesterday = today == 1 ? 7 : today - 1;
        int dayBefore = yesterday == 1 ? 7 : yesterday - 1;
        // These Date values are labels rather than real month.day text, so the assertions can tell
        // which seeded record landed in which slot.
        record("Step0", yesterday, "Steps", 5000, 0, "yesterday");
        record("Step1", dayBefore, "Steps", 7000, 0, "day before");
        record("Mental0", yesterday, "Score", 900, 10, "yesterday");
        record("Mental1", dayBefore, "Score", 700, 10, "day before");

        MainLayoutActivity main = TestServers.openMainScreen("carol", "secret1");
        // The stress page moves its records with its first rated heart rate.
        MrWear.page(main, 2, PressureTestFragment.class);
        // Same frame layout as StressPageTest, here with heart rate 70 and pNN50 20.
        new FrameAnalyzer().analyze(main, MrWear.frame(FrameAnalyzer.TYPE_STATUS_1, 1, 70, 20, 16, 37, 36, 5, 0, 0));
        // Today's Date text as the records hold it; Calendar months are 0-based, so 3 March gives
        // "3.3".
        String date = (now.get(Calendar.MONTH) + 1) + "." + now.get(Calendar.DAY_OF_MONTH);
        // Polls until Mental0 holds today's weekday, and only then do the checks below run.
        assertTrue(TestServers.waitFor(() -> prefs("Mental0").getInt("Today", -1) == today));

        for (String kind : new String[] {"Step", "Mental"}) {
            String value = kind.equals("Step") ? "Steps" : "Score";
            // Slot 0 is new and zeroed, slots 1 and 2 hold what slots 0 and 1 held, and the value
            // check reads -1 if the key is missing.
            assertEquals(kind, today, prefs(kind + "0").getInt("Today", -1));
            assertEquals(kind, date, prefs(kind + "0").getString("Date", null));
            assertEquals(kind, 0, prefs(kind + "0").getInt(value, -1));
            assertEquals(kind, "yesterday", prefs(kind + "1").getString("Date", null));
            assertEquals(kind, yesterday, prefs(kind + "1").getInt("Today", -1));
            assertEquals(kind, "day before", prefs(kind + "2").getString("Date", null));
            // Slot 2 was empty before, so nothing moves into slot 3 and it still reads the -1
            // default.
            assertEquals(kind, -1, prefs(kind + "3").getInt("Today", -1));
        }
        assertEquals(5000, prefs("Step1").getInt("Steps", 0));
        assertEquals(7000, prefs("Step2").getInt("Steps", 0));
        assertEquals(900, prefs("Mental1").getInt("Score", 0));
        // Tick moves along with its record instead of being reset.
        assertEquals(10, prefs("Mental1").getInt("Tick", 0));
        assertEquals(700, prefs("Mental2").getInt("Score", 0));
    }

    @Test
    public void theSameWeekdayOfAWeekBeforeIsNotToday() throws Exception {
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_WEEK);
        Calendar weekBefore = Calendar.getInstance();
        weekBefore.add(Calendar.DAY_OF_MONTH, -7);
        // On 10 March, for example, this gives "3.3".
        String lastWeek = (weekBefore.get(Calendar.MONTH) + 1) + "." + weekBefore.get(Calendar.DAY_OF_MONTH);
        // Slot 0 already claims today's weekday but its Date is a week old, so the test expects
        // the Date, not the weekday alone, to mark the record stale.
        record("Step0", today, "Steps", 5000, 0, lastWeek);
        record("Mental0", today, "Score", 900, 10, lastWeek);

        MainLayoutActivity main = TestServers.openMainScreen("carol", "secret1");
        MrWear.page(main, 2, PressureTestFragment.class);
        new FrameAnalyzer().analyze(main, MrWear.frame(FrameAnalyzer.TYPE_STATUS_1, 1, 70, 20, 16, 37, 36, 5, 0, 0));
        // Waits until the old record has reached slot 1.
        assertTrue(TestServers.waitFor(() -> lastWeek.equals(prefs("Mental1").getString("Date", null))));

        for (String kind : new String[] {"Step", "Mental"}) {
            String value = kind.equals("Step") ? "Steps" : "Score";
            assertEquals(kind, 0, prefs(kind + "0").getInt(value, -1));
            assertEquals(kind, lastWeek, prefs(kind + "1").getString("Date", null));
        }
        assertEquals(5000, prefs("Step1").getInt("Steps", 0));
        assertEquals(900, prefs("Mental1").getInt("Score", 0));
    }

    /**
     * Tick is written only when positive, so Step records never get one; commit() writes
     * synchronously, so the values are in place before the activity opens.
     */
    private static void record(String name, int day, String valueKey, int value, int tick, String date) {
        SharedPreferences.Editor e = prefs(name).edit().putInt("Today", day).putInt(valueKey, value).putString("Date", date);
        if (tick > 0) {
            e.putInt("Tick", tick);
        }
        e.commit();
    }

    private static SharedPreferences prefs(String name) {
        // Every record is a private preference file of the Robolectric application, named after
        // the record.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
