/*
 * Runs DataStorageService under Robolectric once per account, feeds it posture broadcasts, and
 * then reads back the sleep rows SlpDataManager holds for the current minute and the day's totals
 * in SharedPreferences. Each storeMinute call builds, starts, feeds and destroys its own service,
 * so every run is a fresh instance writing to the same application database and preferences. The
 * statuses method then queries a time window around the minute. All runs must land inside one
 * wall-clock minute, which is why the test waits before it starts.
 */
package com.valrovan.damingecg.sleep;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.valrovan.damingecg.data.SlpData;
import com.valrovan.damingecg.data.UserData;
import com.valrovan.damingecg.global.Constant;
import com.valrovan.damingecg.manager.SlpDataManager;
import com.valrovan.damingecg.service.DataStorageService;
import com.valrovan.damingecg.utils.DateUtilSDF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The sleep state DataStorageService stores for a minute from the patch's postures: 12 (deep) when
 * the user lay the whole minute without turning, 13 (light) when a lying posture changed, nothing
 * when any posture of the minute was not lying; and a minute stored again is not counted again.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepStatusRuleTest {

    /**
     * Milliseconds in a minute, used both to round the clock down to a minute boundary and to
     * build the query window.
     */
    private static final long MINUTE = 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void lyingStillIsDeepTurningIsLightAndAnUprightMinuteIsNoSleep() throws Exception {
        // Far enough from the minute's end that every run below stores this same minute.
        while (System.currentTimeMillis() % MINUTE > 45 * 1000L) {
            // Polls in 200 ms steps until the clock is at most 45 s into its minute, leaving 15 s
            // for the five runs; at 12:00:50, for example, it waits until 12:01:00.
            Thread.sleep(200);
        }
        // Floors the current time to its minute, so 12:01:07.300 becomes 12:01:00.000, the value
        // the stored rows are expected to carry.
        long minute = System.currentTimeMillis() / MINUTE * MINUTE;

        // Three equal lying postures with no turn, so this minute is deep (12).
        storeMinute("101", 23, 23, 23);
        // Lying postures that change from 24 to 26 and back, so this minute is light (13).
        storeMinute("102", 24, 26, 24);
        // No posture here is lying, so nothing is stored.
        storeMinute("103", 21, 21);
        // A lying posture followed by a non-lying one; that single upright reading is enough for
        // the minute to store nothing.
        storeMinute("104", 23, 20);
        // The first user's service restarts within the minute and stores it again.
        storeMinute("101", 23, 23);

        // Exactly one 12 for 101, so the second run's store of the same minute added no row.
        assertEquals("[12]", statuses("101", minute));
        assertEquals("[13]", statuses("102", minute));
        assertEquals("[]", statuses("103", minute));
        assertEquals("[]", statuses("104", minute));
        // The day's totals are minutes: one deep, one light.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(minute);
        // Totals sit in one preferences file per Calendar weekday, 1 to 7, so a minute on a Monday
        // reads "Slp2".
        SharedPreferences totals = app.getSharedPreferences("Slp" + day.get(Calendar.DAY_OF_WEEK), Context.MODE_PRIVATE);
        // If the repeated 101 run were counted, deep would be 2; 103 and 104 add nothing to either
        // total.
        assertEquals(1, totals.getInt("deepSleep", 0));
        assertEquals(1, totals.getInt("lightSleep", 0));
    }

    /** Runs DataStorageService for accountCode over these postures (gait 1, still) and stops it. */
    private void storeMinute(String accountCode, int... postures) {
        UserData userData = new UserData();
        userData.myName = "user" + accountCode;
        userData.accountCode = accountCode;
        // The service gets its user and Constant through the start intent's extras, and
        // accountCode is what keeps each user's rows apart.
        ServiceController<DataStorageService> service = Robolectric.buildService(DataStorageService.class,
                new Intent(app, DataStorageService.class).putExtra("userData", userData)
                        .putExtra("constantData", Constant.getInstance()));
        // Runs onCreate, then onStartCommand with flags 0 and startId 1, so both have happened
        // before any broadcast is sent.
        service.create().startCommand(0, 1);
        for (int posture : postures) {
            // Each broadcast carries one reading as {posture, gait}, with gait 1 throughout.
            app.sendBroadcast(new Intent("ACTION_POSTURE_DATA_AVAILABLE").putExtra("POSTURE_DATA", new int[]{posture, 1}));
            // Idling the main looper delivers this broadcast now, so readings arrive in order and
            // before destroy().
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each call ends with its own destroy, so the next storeMinute, even for the same account,
        // builds a new service instance.
        service.destroy();
    }

    /**
     * Returns the statuses of accountCode's rows in the window as list text, for example "[12]",
     * or "[]" when there are none.
     */
    private String statuses(String accountCode, long minute) {
        // The bounds are formatted to milliseconds, in the same pattern as the stored time text.
        String format = "yyyy-MM-dd HH:mm:ss.SSS";
        List<Integer> statuses = new ArrayList<Integer>();
        // The stored time is the minute's Timestamp text, "....:00.0", after the second before it.
        for (SlpData data : new SlpDataManager(app).getTodayData(DateUtilSDF.format(new Date(minute - 1000), format),
                DateUtilSDF.format(new Date(minute + MINUTE), format), accountCode)) {
            statuses.add(data.getStatus());
        }
        return statuses.toString();
    }
}
