/*
 * Package-private helpers for the breathing tests. They sign alice in with a patch and a birthday
 * set from an age, open the Manager tab and tap a grid cell, and give the caller the Intent it
 * started. They also lay out or draw a window at 480 by 800 and run Robolectric's main looper
 * clock, either for a set time or until a condition holds.
 */
package com.valrovan.damingecg.breath;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.TestServers;
import com.valrovan.damingecg.activity.MainLayoutActivity;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.server.AppServer;

/** The way to the breathing screens: sign in, open the Manager tab, tap a cell of its grid. */
class BreathScreens {

    /** Grid cells of the Manager tab. */
    static final int BREATH_TRAINING = 0;
    /**
     * The position of the pNN50 trace cell in the Manager grid.
     */
    static final int PNN50_TRACE = 7;

    /**
     * Signs alice in (a patch bound, 36 years old, male) and taps the Manager tab's cell; returns
     * the Intent it starts.
     */
    static Intent openFromManagerTab(AppServer server, int cell) throws Exception {
        // Uses an age of 36.
        return openFromManagerTab(server, cell, 36);
    }

    /** As above, alice being age years old. */
    static Intent openFromManagerTab(AppServer server, int cell, int age) throws Exception {
        stubs.server.User alice = TestServers.addUserWithPatch(server, "alice", "secret1");
        // The birthday falls on January 1 of the current year minus age, so the account's age is
        // exactly age for the whole year.
        alice.mbirthDay = (java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - age) + "-01-01";
        alice.sex = "1";
        MainLayoutActivity main = TestServers.openMainScreen("alice", "secret1");
        // Index 2 is the Manager tab.
        Fragment manager = TestServers.showTab(main, 2);
        GridView grid = manager.getView().findViewById(R.id.manager_grid);
        // A GridView creates its child views only during layout, so without this step
        // getChildAt(cell) would return null.
        layout(main);
        // The cell's index is passed as both the position and the id.
        grid.performItemClick(grid.getChildAt(cell), cell, cell);
        // Returns the next start the main screen recorded, and removes it from the shadow's queue.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Measures and lays out the window, as a frame would after a tab switch. */
    static void layout(android.app.Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Both dimensions are EXACTLY, so the decor view is 480 by 800 however its content asks to
        // size itself.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** Lays the window out and draws it twice, as the frames after a change would. */
    static void draw(android.app.Activity activity) {
        layout(activity);
        // A real ARGB bitmap gives each view's onDraw a canvas to paint on.
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
        activity.getWindow().getDecorView().draw(canvas);
        activity.getWindow().getDecorView().draw(canvas);
    }

    /** Lets the looper's clock run on by ms, frames and alarms included. */
    static void run(long ms) {
        // Advances the main looper's clock by ms and runs every task and alarm that falls due in
        // that time.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Runs the clock a frame at a time until cond holds (10 s at most), letting worker threads reply. */
    static boolean waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // There are 500 rounds, each running 20 ms of looper time, for 10 s of clock time in
        // total. Each round also sleeps 20 ms of real time, so worker threads get time to reply.
        for (int i = 0; i < 500; i++) {
            run(20);
            if (cond.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
