/*
 * Robolectric tests that drive the signed-in main screen's Knowledge and Manager tabs against a
 * stub app server, click buttons, grid cells and cards, and then check the intent each click
 * starts. Each test gets a fresh server with one account and a main screen opened as that account.
 * The started intents are turned into real ShowKonwledgeActivity or GoodActivity instances, so
 * their titles, text and web content can be compared with string resources. Lists and grids are
 * measured and laid out by hand first, because their children exist only after layout. The last
 * test checks that destroying the screen during a heart-card refresh throws on no thread.
 */
package com.valrovan.damingecg.knowledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.TestServers;
import com.valrovan.damingecg.activity.GoodActivity;
import com.valrovan.damingecg.activity.MainLayoutActivity;
import com.valrovan.damingecg.activity.ShowKonwledgeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.server.AppServer;

/**
 * J19: the Knowledge tab's banner, its category buttons and heart cards, and the Manager tab's
 * shopping tips, each card opening its article in GoodActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class KnowledgeJobTest {

    /**
     * Started fresh in setUp and stopped in tearDown, so every test begins with only the account
     * added below.
     */
    private AppServer server;
    private MainLayoutActivity main;

    @Before
    public void setUp() throws Exception {
        server = TestServers.startAppServer();
        // The name and password here must match the openMainScreen call on the next line.
        TestServers.addUserWithPatch(server, "reader", "secret");
        // Shared by showTab and the click tests: clicks inside the tabs start activities from this
        // activity, so their intents are read from its shadow.
        main = TestServers.openMainScreen("reader", "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aCategoryListsItsArticlesAndAnArticleShowsItsTitleAndText() {
        // Tab 1 is the Knowledge tab and tab 2 the Manager tab, as the tests below use them.
        View tab = showTab(1);
        tab.findViewById(R.id.k_sleep_btn).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each click's
        // intent can be read only once.
        Intent category = shadowOf(main).getNextStartedActivity();
        assertEquals(2, category.getIntExtra("knowledge_type", -1));
        // Reading the same extra by its literal key and by the constant ties the constant to the
        // key; the sleep button gives category 2.
        assertEquals(2, category.getIntExtra(ShowKonwledgeActivity.KNOWLEDGETYPE, -1));

        // setup() runs create, start and resume, so the list screen has read the intent and filled
        // its adapter before the checks.
        ShowKonwledgeActivity list = Robolectric.buildActivity(ShowKonwledgeActivity.class, category).setup().get();
        RecyclerView cards = list.findViewById(R.id.showknowledge_rcycleView);
        // Without this layout pass the RecyclerView has no children, and getChildAt(0) below would
        // return null.
        layOut(cards);
        assertEquals(3, cards.getAdapter().getItemCount());
        View first = cards.getChildAt(0);
        assertEquals(list.getString(R.string.art_sleep_title_1), text(first, R.id.shop_tv));

        first.performClick();
        // open first asserts that the intent carries a nonzero Good_CONTENT, then builds the
        // article screen from it.
        GoodActivity article = open(shadowOf(list).getNextStartedActivity());
        assertEquals(list.getString(R.string.art_sleep_title_1),
                ((CollapsingToolbarLayout) article.findViewById(R.id.good_ToolbarLayout)).getTitle().toString());
        // The content TextView is looked up from the window's decor view, which holds the whole
        // view tree of the article.
        assertEquals(list.getString(R.string.art_sleep_content_1), text(article.getWindow().getDecorView(), R.id.good_contentText));
    }

    @Test
    public void theBannerTurnsItsPagesByItself() {
        // The banner is a container whose first child is the ViewPager.
        ViewGroup banner = showTab(1).findViewById(R.id.vp_item_goods_img);
        ViewPager pager = (ViewPager) banner.getChildAt(0);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // With three pages, each four-second step moves one page forward and wraps from the last:
        // 0 to 1, 1 to 2, 2 back to 0.
        for (int page : new int[]{1, 2, 0}) {
            // idleFor advances the paused main looper's clock and runs the delayed posts that fall
            // due, which is what turns the pages.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertEquals(page, pager.getCurrentItem());
        }
    }

    @Test
    public void aHeartCardOpensItsPage() {
        RecyclerView cards = showTab(1).findViewById(R.id.knowledge_rcycleView);
        layOut(cards);
        // The second heart card (index 1) is expected to carry art_heart_content_2.
        cards.getChildAt(1).performClick();
        GoodActivity page = open(shadowOf(main).getNextStartedActivity());
        WebView web = page.findViewById(R.id.goodweb_view);
        // Heart pages put their content into the WebView through loadDataWithBaseURL; the shadow
        // records the data of the last such call.
        assertEquals(main.getString(R.string.art_heart_content_2), shadowOf(web).getLastLoadDataWithBaseURL().data);
        // For a heart page the native text area stays hidden and only the WebView shows the
        // content.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.good_nest).getVisibility());
    }

    @Test
    public void aShoppingTipsCardShowsItsGoodsAndOpensItsArticle() {
        View tab = showTab(2);
        GridView grid = tab.findViewById(R.id.manager_grid);
        layOut(grid);
        // Position 6 and id 6 pick the seventh grid cell; the grid must be laid out first or
        // getChildAt(6) would be null.
        grid.performItemClick(grid.getChildAt(6), 6, 6);
        RecyclerView cards = tab.findViewById(R.id.shop_rcycleView);
        layOut(cards);
        // Five shopping-tips cards, the first titled shop_goods_title.
        assertEquals(5, cards.getAdapter().getItemCount());
        assertEquals(main.getString(R.string.shop_goods_title), text(cards.getChildAt(0), R.id.shop_tv));

        cards.getChildAt(0).performClick();
        GoodActivity article = open(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.shop_goods_content), text(article.getWindow().getDecorView(), R.id.good_contentText));
    }

    @Test
    public void closingTheScreenWhileTheHeartCardsRefreshDoesNotCrash() throws Exception {
        // A separate controller, rather than main, is needed so the test can drive pause, stop and
        // destroy itself.
        ActivityController<MainLayoutActivity> screen = Robolectric.buildActivity(MainLayoutActivity.class,
                TestServers.signInFromStart("reader", "secret")).setup();
        SwipeRefreshLayout swipe = TestServers.showTab(screen.get(), 1).getView().findViewById(R.id.knowledge_swipeLayout);
        // A pull: the spinner shows and, as its animation ends (Robolectric skips that step), the
        // layout hands the pull to the page's listener.
        swipe.setRefreshing(true);
        // Reads the private mListener field of the support SwipeRefreshLayout; if the library
        // renames that field, this lookup throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();

        // Synchronized because the handler may be called from the refresh's background thread
        // while the test thread reads the list.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler catches exceptions from any thread that has no handler of its own,
        // including the refresh worker.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // The screen is destroyed while the two-second refresh is still running.
            screen.pause().stop().destroy();
            Thread.sleep(2500); // the refresh waits two seconds off the main thread
            // Runs what the worker posted back to the main thread, now against a destroyed screen.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restored in finally so later tests get the usual handler even when this one fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing with an empty list makes a failure print the captured throwables.
        assertEquals(Collections.emptyList(), crashes);
    }

    private View showTab(int index) {
        return TestServers.showTab(main, index).getView();
    }

    private GoodActivity open(Intent intent) {
        // 0 is the default, so both a missing extra and a zero value fail here before any screen
        // is built.
        assertNotEquals(0, intent.getIntExtra(GoodActivity.Good_CONTENT, 0));
        ActivityController<GoodActivity> controller = Robolectric.buildActivity(GoodActivity.class, intent);
        return controller.setup().get();
    }

    private static void layOut(View view) {
        // An exact 480 by 2000 pixel size, tall enough that the grid lays out its seventh cell and
        // the lists their first cards.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 2000);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
