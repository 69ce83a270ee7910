/*
 * Loads two adjacent 24-hour sleep windows ending at the same moment and gives each to its pager
 * fragment. For the user's own account they are read synchronously from SlpDataManager; for a
 * guardian viewing another account a thread fetches them through SleepNewActivityTemp's request
 * and reply helpers and hands them over on the UI thread. The tabs and the pager keep each other
 * in step: tapping a tab moves the pager, and a page change recolours the tabs. Data is read in
 * onCreate and again in onRestart.
 */
package com.valrovan.damingecg.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.adapter.FragmentNewAdapter;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.data.SleepGraphData2;
import com.valrovan.damingecg.data.SlpData;
import com.valrovan.damingecg.fragment.Sleep_one_fragment;
import com.valrovan.damingecg.fragment.Sleep_two_fragment;
import com.valrovan.damingecg.manager.SlpDataManager;
import com.valrovan.damingecg.utils.DateUtilSDF;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Sleep graphs in a pager: page one the last 24 hours, page two the 24 hours before, both read
 * from the stored sleep states (SlpDataManager). A tap on a graph calls set_control_is_cloak,
 * which hides or shows the title and tab bars so the graph gets the whole screen.
 */
public class SleepNewActivity extends BaseActivity {

    /**
     * One day in milliseconds, 86,400,000; the L suffix makes it long, so 2 * DAY in loadData is
     * computed as long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Sleep_one_fragment oneFragment;
    private Sleep_two_fragment twoFragment;
    private ViewPager pager;
    private View titleLly;
    private View tabLly;
    private TextView tabOneTv;
    private TextView tabTwoTv;
    /**
     * Reads the local sleep records; built before loadData's first call in onCreate.
     */
    private SlpDataManager slpManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_new);
        slpManager = new SlpDataManager(this);
        titleLly = findViewById(R.id.sleep_new_title_lly);
        tabLly = findViewById(R.id.sleep_new_tab_lly);
        tabOneTv = (TextView) findViewById(R.id.sleep_new_tab_one_tv);
        tabTwoTv = (TextView) findViewById(R.id.sleep_new_tab_two_tv);
        pager = (ViewPager) findViewById(R.id.sleep_new_pager);

        oneFragment = new Sleep_one_fragment();
        twoFragment = new Sleep_two_fragment();
        // Called before the adapter is set, so each fragment receives its window before the pager
        // attaches it.
        loadData();
        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(oneFragment);
        fragments.add(twoFragment);
        // Page 0 is oneFragment, the last 24 hours; page 1 is twoFragment, the day before.
        pager.setAdapter(new FragmentNewAdapter(getSupportFragmentManager(), fragments));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTab(position);
            }
        });
        // onPageSelected does not fire for the starting page, so the first tab is coloured here.
        showTab(0);

        findViewById(R.id.sleep_new_back_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tabOneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0);
            }
        });
        tabTwoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1);
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A fresh now moves both windows forward when the user comes back to the screen.
        loadData();
    }

    /** Hides the title and tab bars when shown, shows them when hidden. */
    public void set_control_is_cloak() {
        // Both bars take the new state derived from the title bar, so they stay in step.
        int visibility = titleLly.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        titleLly.setVisibility(visibility);
        tabLly.setVisibility(visibility);
    }

    /**
     * Reads both windows and hands them to the pages, built or not. A guardian showing another
     * account gets its nights from the server, as SleepNewActivityTemp does.
     */
    private void loadData() {
        // Taken once so both windows share their boundary: the day before ends exactly where the
        // last day begins.
        final long now = System.currentTimeMillis();
        // Only a guardian whose shown account differs from its own goes to the server; everyone
        // else reads local records.
        if ("guardian".equals(BaseApplication.userData.userRole)
                && !BaseApplication.userData.reportAccountCode.equals(BaseApplication.userData.accountCode)) {
            final String accountCode = BaseApplication.userData.reportAccountCode;
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The two requests run one after the other on this thread; if either
                        // throws, neither page is updated and the pages keep what they had.
                        final List<SlpData> lastDay = serverSleep(accountCode, now - DAY, now);
                        final List<SlpData> dayBefore = serverSleep(accountCode, now - 2 * DAY, now - DAY);
                        // The fragments are touched on the UI thread, as show() is in the local
                        // branch.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show(new SleepGraphData2(now - DAY, now, lastDay),
                                        new SleepGraphData2(now - 2 * DAY, now - DAY, dayBefore));
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            // Returns so the pages are not also filled with the user's own local records.
            return;
        }
        show(read(now - DAY, now), read(now - 2 * DAY, now - DAY));
    }

    private static List<SlpData> serverSleep(String accountCode, long start, long end) throws Exception {
        // Exceptions from the send or from parsing the reply pass to the caller, which logs them.
        return SleepNewActivityTemp.sleepReply(BaseApplication.getSocketRequester().send("getSleepStatisticsData",
                SleepNewActivityTemp.sleepRequest(accountCode, new Date(start), new Date(end)),
                BaseApplication.getNetworkType()));
    }

    private void show(SleepGraphData2 lastDay, SleepGraphData2 dayBefore) {
        oneFragment.setmSleepGraphData(lastDay);
        oneFragment.setSleepGraphData2(lastDay);
        twoFragment.setmSleepGraphData(dayBefore);
        twoFragment.setSleepGraphData2(dayBefore);
    }

    private SleepGraphData2 read(long start, long end) {
        // Both bounds are formatted to the millisecond and queried for the user's own accountCode,
        // not reportAccountCode.
        String format = "yyyy-MM-dd HH:mm:ss.SSS";
        return new SleepGraphData2(start, end, slpManager.getTodayData(
                DateUtilSDF.format(new Date(start), format), DateUtilSDF.format(new Date(end), format),
                BaseApplication.userData.accountCode));
    }

    private void showTab(int position) {
        // The selected tab is drawn in blue, the other in gray.
        tabOneTv.setTextColor(position == 0 ? Color.parseColor("#1E88E5") : Color.GRAY);
        tabTwoTv.setTextColor(position == 1 ? Color.parseColor("#1E88E5") : Color.GRAY);
    }
}
