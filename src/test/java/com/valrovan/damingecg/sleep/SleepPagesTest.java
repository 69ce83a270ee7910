/*
 * Checks that a night of sleep reaches the sleep screens by two routes. storeNight writes minutes
 * on the phone through SlpDataManager, and the guardian test puts minutes on the app server
 * instead. Each test signs in through TestServers and builds screens from the intents the main
 * screen records. Controllers are kept so tearDown can close every opened screen. Drawing is
 * checked with Recorder, a Canvas that keeps the rectangles, colours and texts drawn into it, and
 * list rows are checked by binding adapters by hand. Times come from the current clock, so every
 * expected value is relative to when the test runs.
 */
package com.valrovan.damingecg.sleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.TestServers;
import com.valrovan.damingecg.activity.MainLayoutActivity;
import com.valrovan.damingecg.activity.ReportActivity;
import com.valrovan.damingecg.activity.SetActivity;
import com.valrovan.damingecg.activity.SleepNewActivity;
import com.valrovan.damingecg.activity.SleepNewActivityTemp;
import com.valrovan.damingecg.dialog.SleepQualityDialog;
import com.valrovan.damingecg.fragment.sleep_momitor;
import com.valrovan.damingecg.manager.SlpDataManager;
import com.valrovan.damingecg.utils.DateUtilSDF;
import com.valrovan.damingecg.view.SleepGraphView2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import stubs.server.AppServer;

/**
 * J16: a night of sleep states stored as DataStorageService stores them, then the Mr.Wear sleep
 * page, the Manager tab's sleep detail and sleep charts show it; a guardian's relative's sleep comes
 * from the app server.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepPagesTest {

    /**
     * One minute in milliseconds.
     */
    private static final long MINUTE = 60 * 1000L;

    private AppServer server;
    /**
     * Filled by open(); tearDown pauses, stops and destroys every screen in it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestServers.startAppServer();
        TestServers.addUserWithPatch(server, "alice", "secret1");
    }

    @After
    public void tearDown() {
        // Left as a user leaves them, so their timers stop with the test.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void aNightShowsOnTheMrWearSleepPage() throws Exception {
        // Last night: 23:00 to 23:59 deep, 00:00 to 01:29 light.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // The start is one hour before today's midnight, 23:00 yesterday. The 150 stored minutes
        // then run to 01:30 today.
        long start = midnight.getTimeInMillis() - 60 * MINUTE;
        storeNight(server.getUser("alice").accountCode, start);

        MainLayoutActivity main = signIn("alice", "secret1");
        Fragment mrWear = TestServers.showTab(main, 0);
        ((RadioGroup) mrWear.getView().findViewById(R.id.id_rg_top)).getChildAt(3).performClick();
        assertEquals(3, ((ViewPager) mrWear.getView().findViewById(R.id.id_vp_content)).getCurrentItem());
        // The sleep page is found among the Mr.Wear fragment's child fragments, not the
        // activity's.
        View page = child(mrWear, sleep_momitor.class).getView();

        // The chart: hour 23 (column 14) deep, hours 0 and 1 (columns 15, 16) light, in ten-minute cells.
        View chart = ((ViewGroup) page.findViewById(R.id.sleep_view)).getChildAt(0);
        // The chart's width lets Recorder map each rectangle's left edge to an hour column.
        Recorder canvas = new Recorder(chart.getWidth());
        chart.draw(canvas);
        // Deep sleep is drawn in R.color.light_blue and light sleep in R.color.deep_green, so
        // these are the colours counted.
        int deep = main.getResources().getColor(R.color.light_blue);
        int light = main.getResources().getColor(R.color.deep_green);
        assertEquals("[14:" + deep + " x6, 15:" + light + " x6, 16:" + light + " x3]", canvas.cells(deep, light));

        // The days: today's light sleep, yesterday's deep sleep.
        RecyclerView days = page.findViewById(R.id.sleep_recycleView);
        // The night crosses midnight, so it is split over two days.
        assertEquals(2, days.getAdapter().getItemCount());
        // Position 0 is today's 90 light minutes and position 1 is yesterday's 60 deep ones, in
        // the adapter's own wording.
        assertEquals("睡眠总时长1小时30分钟", dayTotal(days, 0));
        assertEquals("睡眠总时长1小时0分钟", dayTotal(days, 1));
        // A row the list reuses for the other day looks as one first drawn for that day.
        assertEquals(rowLook(days, 1, 1), rowLook(days, 0, 1));
        assertEquals(rowLook(days, 0, 0), rowLook(days, 1, 0));

        // A tap on the chart shows the night's one section: 150 minutes of sleep.
        chart.performClick();
        // Running the main looper 600 ms forward lets the click's delayed work open the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SleepQualityDialog && dialog.isShowing());
        String day = DateUtilSDF.format(new Date(start), "yyyy-MM-dd");
        // start plus two hours is 01:00, on the day after start.
        String nextDay = DateUtilSDF.format(new Date(start + 2 * 60 * MINUTE), "yyyy-MM-dd");
        assertEquals("[1, " + day + " 23:00, " + nextDay + " 01:30, 150]",
                row(((ListView) dialog.findViewById(R.id.sleep_dialog_listview)).getAdapter()));
    }

    @Test
    public void theSleepDetailRefreshesSharesAndOpensTheReport() throws Exception {
        String accountCode = server.getUser("alice").accountCode;
        MainLayoutActivity main = signIn("alice", "secret1");
        SleepNewActivityTemp detail = open(main, 2, SleepNewActivityTemp.class);
        TextView deep = detail.findViewById(R.id.sleep_gotosleep_tw);
        // Before any data is stored, the deep field reads "0 min".
        assertEquals("0 min", text(deep));

        // The night ends half an hour ago; Refresh (in More) shows it.
        storeNight(accountCode, (System.currentTimeMillis() / MINUTE - 180) * MINUTE);
        detail.findViewById(R.id.sleep_more_textview).performClick();
        detail.findViewById(R.id.sleep_refresh_lly).performClick();
        TextView valid = detail.findViewById(R.id.sleep_valid_tw);
        // The refresh loads in the background, so the test waits until the whole 150 minutes show
        // as "2 h 30 min".
        assertTrue(TestServers.waitFor(() -> text(valid).equals("2 h 30 min")));
        assertEquals("1 h 0 min", text(deep));
        assertEquals("1 h 30 min", text(detail.findViewById(R.id.sleep_wakeup_tw)));
        assertEquals(1, ((ListView) detail.findViewById(R.id.sleep_listview)).getAdapter().getCount());
        assertFalse(text(detail.findViewById(R.id.sleep_knowledge_textview)).isEmpty());

        detail.findViewById(R.id.sleep_more_textview).performClick();
        detail.findViewById(R.id.sleep_share_lly).performClick();
        // peek leaves the intent on the queue for getNextStartedActivity on the next line.
        assertTrue(TestServers.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null));
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        // The share goes through a chooser, and the real ACTION_SEND intent is its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri.class).toString().endsWith("/sleep_image.png"));

        detail.findViewById(R.id.sleep_more_textview).performClick();
        detail.findViewById(R.id.sleep_report_lly).performClick();
        Intent report = shadowOf(detail).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        // The report is asked for yesterday's date, the date 24 hours before now.
        assertEquals(DateUtilSDF.format(new Date(System.currentTimeMillis() - 24 * 60 * MINUTE), "yyyy-MM-dd"),
                report.getStringExtra("time"));
        assertEquals(0, report.getIntExtra("from", -1));
        assertEquals(accountCode, report.getStringExtra("reportAccoutCode"));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void theSleepChartsShowTheNightAndATapHidesTheBars() throws Exception {
        // The night ends half an hour before the current minute, as in the test before.
        storeNight(server.getUser("alice").accountCode, (System.currentTimeMillis() / MINUTE - 180) * MINUTE);
        MainLayoutActivity main = signIn("alice", "secret1");
        SleepNewActivity charts = open(main, 3, SleepNewActivity.class);
        SleepGraphView2 graph = child(charts, com.valrovan.damingecg.fragment.Sleep_one_fragment.class)
                .getView().findViewById(R.id.sleep_datagraph_view);
        Recorder canvas = new Recorder(graph.getWidth());
        graph.draw(canvas);
        // The message lists every text drawn, so a failure shows what the graph wrote instead.
        assertTrue(canvas.texts.toString(), canvas.texts.contains("Deep 1 h 0 min    Light 1 h 30 min"));

        // The first tap hides the title and tab bars, and a second tap brings the tab bar back.
        graph.performClick();
        assertEquals(View.GONE, charts.findViewById(R.id.sleep_new_title_lly).getVisibility());
        assertEquals(View.GONE, charts.findViewById(R.id.sleep_new_tab_lly).getVisibility());
        graph.performClick();
        assertEquals(View.VISIBLE, charts.findViewById(R.id.sleep_new_tab_lly).getVisibility());
        charts.findViewById(R.id.sleep_new_tab_two_tv).performClick();
        assertEquals(1, ((ViewPager) charts.findViewById(R.id.sleep_new_pager)).getCurrentItem());
    }

    @Test
    public void aGuardianSeesTheRelativesSleepFromTheServer() throws Exception {
        server.addUser("gina", "secret2").roleName = "guardian";
        server.getUser("gina").equipmentNumber = "112233445566";
        server.addRelation("gina", "alice");
        // The start is two hours back. Of the 75 minutes, the first 30 are stored as 12 and the
        // rest as 13, which the screens show as 30 min deep and 45 min light.
        long start = (System.currentTimeMillis() / MINUTE - 120) * MINUTE;
        for (int i = 0; i < 75; i++) {
            server.addSleep("alice", DateUtilSDF.format(new Date(start + i * MINUTE), "yyyy-MM-dd HH:mm:ss"), i < 30 ? 12 : 13);
        }
        MainLayoutActivity main = signIn("gina", "secret2");

        // Me tab, settings, choose user: alice.
        ListView rows = TestServers.showTab(main, 3).getView().findViewById(R.id.my_info_list);
        // Row 1 of the Me list opens SetActivity, built from the recorded intent on the next line.
        rows.performItemClick(null, 1, 1);
        SetActivity settings = Robolectric.buildActivity(SetActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.set_choose_user).performClick();
        ListView users = ShadowDialog.getLatestDialog().findViewById(R.id.selectuser_listview);
        users.performItemClick(null, 1, 1);

        SleepNewActivityTemp detail = open(main, 2, SleepNewActivityTemp.class);
        TextView valid = detail.findViewById(R.id.sleep_valid_tw);
        assertTrue(TestServers.waitFor(() -> text(valid).equals("1 h 15 min")));
        assertEquals("30 min", text(detail.findViewById(R.id.sleep_gotosleep_tw)));
        assertEquals("45 min", text(detail.findViewById(R.id.sleep_wakeup_tw)));

        // The sleep charts take the same nights from the server.
        SleepNewActivity charts = open(main, 3, SleepNewActivity.class);
        SleepGraphView2 graph = child(charts, com.valrovan.damingecg.fragment.Sleep_one_fragment.class)
                .getView().findViewById(R.id.sleep_datagraph_view);
        // The graph is drawn again on each poll, because the server's nights arrive after the
        // screen opens.
        assertTrue(TestServers.waitFor(() -> {
            Recorder canvas = new Recorder(graph.getWidth());
            graph.draw(canvas);
            return canvas.texts.contains("Deep 30 min    Light 45 min");
        }));
    }

    /** 60 deep minutes from start, then 90 light ones, stored as DataStorageService stores a minute. */
    private static void storeNight(String accountCode, long start) {
        SlpDataManager manager = new SlpDataManager(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 150; i++) {
            // State 12 for the first 60 minutes and 13 for the last 90. The page tests read these
            // back as deep and light.
            manager.increase(new Timestamp(start + i * MINUTE), i < 60 ? 12 : 13, accountCode);
        }
    }

    private MainLayoutActivity signIn(String user, String password) throws Exception {
        MainLayoutActivity main = TestServers.openMainScreen(user, password);
        shadowOf(main).getNextStartedActivity(); // its request to draw over other apps, not checked here
        // Idling runs the work the main screen posted on start before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Taps the Manager tab's grid cell and starts the screen it opens. */
    private <T extends Activity> T open(MainLayoutActivity main, int cell, Class<T> screen) throws Exception {
        AdapterView<?> grid = TestServers.showTab(main, 2).getView().findViewById(R.id.manager_grid);
        grid.performItemClick(null, cell, cell);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The class is checked so that a wrong grid cell fails here, not later as a cast error.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        T activity = controller.get();
        // Idling lets the new screen's posted loading run before the test reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static <T extends Fragment> T child(Object parent, Class<T> type) {
        // parent may be an activity or a fragment, and the matching fragment manager is searched.
        List<Fragment> fragments = parent instanceof FragmentActivity
                ? ((FragmentActivity) parent).getSupportFragmentManager().getFragments()
                : ((Fragment) parent).getChildFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String dayTotal(RecyclerView days, int position) {
        RecyclerView.Adapter adapter = days.getAdapter();
        // A new holder is made for each call, so no earlier bind can leak into the text.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(days, 0);
        adapter.bindViewHolder(holder, position);
        return text(holder.itemView.findViewById(R.id.total_sleep_info));
    }

    /** The text colours and backgrounds of a day's row bound at position after first. */
    private static String rowLook(RecyclerView days, int first, int position) {
        RecyclerView.Adapter adapter = days.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(days, 0);
        adapter.bindViewHolder(holder, first);
        // Binding position after first reuses a holder just as the list would when scrolling.
        adapter.bindViewHolder(holder, position);
        StringBuilder look = new StringBuilder();
        for (int id : new int[]{R.id.date_txt, R.id.weekday_txt, R.id.total_sleep_info, R.id.sleep_detail_info,
                R.id.total_sleep_icon}) {
            TextView text = holder.itemView.findViewById(id);
            // Each view adds its text colour and "+bg" if it has a background, so two looks are
            // equal only if every view matches.
            look.append(text.getCurrentTextColor()).append(text.getBackground() == null ? " " : "+bg ");
        }
        return look.toString();
    }

    /** The four columns of a sleep section row. */
    private static String row(ListAdapter adapter) {
        // The night has one section, so the adapter must have exactly one row.
        assertEquals(1, adapter.getCount());
        View row = adapter.getView(0, null, null);
        return "[" + text(row.findViewById(R.id.dialog_sleep_index_tv)) + ", "
                + text(row.findViewById(R.id.dialog_sleep_start_tv)) + ", "
                + text(row.findViewById(R.id.dialog_sleep_wake_tv)) + ", "
                + text(row.findViewById(R.id.dialog_sleep_valid_tv)) + "]";
    }

    private static String text(View view) {
        // Whitespace is trimmed and collapsed, so text split over lines, such as "1 h" then "30
        // min", compares as "1 h 30 min".
        return ((TextView) view).getText().toString().trim().replaceAll("\\s+", " ");
    }

    /** Keeps the filled rectangles and texts a view draws. */
    private static class Recorder extends Canvas {
        final int width;
        final List<float[]> rects = new ArrayList<float[]>();
        final List<Integer> colors = new ArrayList<Integer>();
        final List<String> texts = new ArrayList<String>();

        Recorder(int width) {
            this.width = width;
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // rects and colors are parallel lists: entry i of each is the same call. Nothing is
            // passed on to Canvas, so nothing is drawn.
            rects.add(new float[]{left, top, right, bottom});
            colors.add(paint.getColor());
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Only this drawText overload is recorded. A view drawing text another way leaves
            // texts without it.
            texts.add(text);
        }

        /** SleepView's cells of the given colours, as "column:colour xcount", by column. */
        String cells(int... wanted) {
            List<String> out = new ArrayList<String>();
            for (int column = 0; column < 24; column++) {
                for (int color : wanted) {
                    int n = 0;
                    for (int i = 0; i < rects.size(); i++) {
                        // The left edge maps to one of 26 equal columns. For example, with width
                        // 520, a cell at x = 280 gives round(280 × 26 / 520) = 14, the 23:00
                        // column.
                        if (colors.get(i) == color && Math.round(rects.get(i)[0] * 26 / width) == column) {
                            n++;
                        }
                    }
                    if (n > 0) {
                        out.add(column + ":" + color + " x" + n);
                    }
                }
            }
            return out.toString();
        }
    }
}
