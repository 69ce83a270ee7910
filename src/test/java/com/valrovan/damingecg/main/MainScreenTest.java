/*
 * Exercises the main screen a signed-in user reaches, with a fresh server and user for each test.
 * TestServers.showTab switches to a tab by index and returns the fragment shown. The tests check
 * each tab's content and follow its buttons, rows and grid cells by reading the next started
 * activity after each click. Reading consumes the start, so each check sees one click's effect.
 * The last test keeps the main screen's timed patch-connection failure from firing for a screen
 * that was already closed, by counting CONNECT_FAIL broadcasts.
 */
package com.valrovan.damingecg.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.TestServers;
import com.valrovan.damingecg.activity.ExamineProgressActivity;
import com.valrovan.damingecg.activity.FindDoctorActivity;
import com.valrovan.damingecg.activity.GuardianActivity;
import com.valrovan.damingecg.activity.MainFragmentActivity;
import com.valrovan.damingecg.activity.MainLayoutActivity;
import com.valrovan.damingecg.activity.MyMessageForFirstLoginActivity;
import com.valrovan.damingecg.activity.PNN50DrawActivity;
import com.valrovan.damingecg.activity.PayRecordActivity;
import com.valrovan.damingecg.activity.PrivateLaw;
import com.valrovan.damingecg.activity.QuantitativeActivity;
import com.valrovan.damingecg.activity.SetActivity;
import com.valrovan.damingecg.activity.ShowHeartRecordActivity;
import com.valrovan.damingecg.activity.SleepNewActivity;
import com.valrovan.damingecg.activity.SleepNewActivityTemp;
import com.valrovan.damingecg.activity.ViewDBActivity;
import com.valrovan.damingecg.activity.WebViewActivity;
import com.valrovan.damingecg.activity.directUse;
import com.valrovan.damingecg.fragment.EcgFragment;
import com.valrovan.damingecg.fragment.KnowledgeStore;
import com.valrovan.damingecg.fragment.ManagerFragment;
import com.valrovan.damingecg.fragment.MrWearFragment;
import com.valrovan.damingecg.fragment.MyInfoFragment;
import com.valrovan.damingecg.fragment.ShoppingTipsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.server.AppServer;

/** J7: the main screen after sign-in, its four tabs and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private AppServer server;
    private MainLayoutActivity main;

    @Before
    public void setUp() throws Exception {
        server = TestServers.startAppServer();
        SignIn.addUser(server);
        main = SignIn.toMainScreen();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tabsSwitchAndShowTheirContent() {
        // Tab order is 0 wear, 1 knowledge, 2 manager, 3 me.
        Fragment mrWear = TestServers.showTab(main, 0);
        assertTrue(mrWear instanceof MrWearFragment);
        RadioGroup strip = (RadioGroup) mrWear.getView().findViewById(R.id.id_rg_top);
        ViewPager pager = (ViewPager) mrWear.getView().findViewById(R.id.id_vp_content);
        // Four top buttons; the first is labelled ECG and its page is the first child fragment.
        assertEquals(4, strip.getChildCount());
        assertEquals(main.getString(R.string.tab_ecg), ((RadioButton) strip.getChildAt(0)).getText());
        assertTrue(mrWear.getChildFragmentManager().getFragments().get(0) instanceof EcgFragment);
        // check takes a view id. Passing 2 and expecting page 2 means the strip's buttons carry
        // their positions as ids.
        strip.check(2);
        assertEquals(2, pager.getCurrentItem());

        Fragment knowledge = TestServers.showTab(main, 1);
        assertTrue(knowledge instanceof KnowledgeStore);
        // Its articles are drawn as cards.
        assertTrue(((RecyclerView) knowledge.getView().findViewById(R.id.knowledge_rcycleView)).getChildCount() > 0);

        Fragment manager = TestServers.showTab(main, 2);
        assertTrue(manager instanceof ManagerFragment);
        // The manager grid has exactly nine cells; the next test walks them all.
        assertEquals(9, ((GridView) manager.getView().findViewById(R.id.manager_grid)).getCount());

        Fragment me = TestServers.showTab(main, 3);
        assertTrue(me instanceof MyInfoFragment);
        assertEquals("Alice", ((TextView) me.getView().findViewById(R.id.my_info_name)).getText().toString());
    }

    @Test
    public void managerGridOpensItsScreensAndShowsShoppingTips() {
        Fragment manager = TestServers.showTab(main, 2);
        GridView grid = (GridView) manager.getView().findViewById(R.id.manager_grid);
        // Indexed by grid position. The null at position 6 is the shopping-tips cell: it starts no
        // activity, so nothing is read for it.
        Class<?>[] screens = {MainFragmentActivity.class, ShowHeartRecordActivity.class,
                SleepNewActivityTemp.class, SleepNewActivity.class, FindDoctorActivity.class,
                QuantitativeActivity.class, null, PNN50DrawActivity.class, ViewDBActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // No view is passed; position and id are both i.
            grid.performItemClick(null, i, i);
            if (screens[i] != null) {
                // Consuming the start here keeps the next cell's check from seeing this one's.
                assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            }
        }
        // The shopping tips cell opens them in the tab itself.
        assertTrue(manager.getChildFragmentManager().findFragmentById(R.id.manager_tips_container)
                instanceof ShoppingTipsFragment);
        assertEquals(View.VISIBLE, manager.getView().findViewById(R.id.manager_tips_container).getVisibility());
    }

    @Test
    public void meTabOpensTheSubscriptionPageTheServerNames() {
        Fragment me = TestServers.showTab(main, 3);
        me.getView().findViewById(R.id.my_info_subscribe).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        // The page address is built from the server's own port and SUBSCRIBE_PAGE, so the screen
        // must use the address the server gave.
        assertEquals("https://localhost:" + server.getPort() + AppServer.SUBSCRIBE_PAGE,
                shadowOf((WebView) web.findViewById(R.id.webview_wv)).getLastLoadedUrl());
    }

    @Test
    public void meTabRowsOpenTheirScreens() {
        Fragment me = TestServers.showTab(main, 3);
        ListView rows = (ListView) me.getView().findViewById(R.id.my_info_list);
        // Rows are 0 guardian, 1 settings, 2 about; the header views are clicked separately below.
        rows.performItemClick(null, 0, 0);
        assertEquals(GuardianActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        rows.performItemClick(null, 1, 1);
        assertEquals(SetActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        int[] header = {R.id.my_info_profile, R.id.my_info_pay_record, R.id.my_info_exam_record};
        Class<?>[] headerScreens = {MyMessageForFirstLoginActivity.class, PayRecordActivity.class,
                ExamineProgressActivity.class};
        for (int i = 0; i < header.length; i++) {
            me.getView().findViewById(header[i]).performClick();
            assertEquals(headerScreens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // About: hotline, service terms, privacy, help.
        rows.performItemClick(null, 2, 2);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 is the hotline and dials. Item 1, service terms, is not clicked.
        about.getListView().performItemClick(null, 0, 0);
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());
        about.getListView().performItemClick(null, 2, 2);
        assertEquals(PrivateLaw.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        about.getListView().performItemClick(null, 3, 3);
        assertEquals(directUse.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMainScreenLeftBeforeItsPatchTimeoutStopsNothingLater() {
        // This screen's own 20 s wait for the patch runs out first.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        // A second main screen from the same intent is closed at once, before its own 20-second
        // wait ends.
        ActivityController<MainLayoutActivity> left =
                Robolectric.buildActivity(MainLayoutActivity.class, main.getIntent()).setup();
        left.pause().stop().destroy();
        // The count already includes the first screen's failure, so only new ones matter.
        long fails = connectFails();
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        // Another 20 seconds passes with no new CONNECT_FAIL, so closing the screen dropped its
        // pending timeout.
        assertEquals(fails, connectFails());
    }

    private long connectFails() {
        // Counts every CONNECT_FAIL broadcast the application has sent so far in the test.
        return shadowOf(main.getApplication()).getBroadcastIntents().stream()
                .filter(i -> MainLayoutActivity.CONNECT_FAIL.equals(i.getAction())).count();
    }
}
