/*
 * Drives the doctor, pay and record screens from a signed-in main screen against a local AppServer
 * that is made new for each test. Each screen is built from the intent the screen before it
 * recorded in Robolectric. Work that waits on the server is polled with TestServers.waitFor, while
 * tab filters are settled by idling the main looper. The helpers give lists a fixed layout so
 * their rows exist as children before they are clicked. They also fire the pull-to-refresh
 * library's end pull through reflection.
 */
package com.valrovan.damingecg.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valrovan.damingecg.R;
import com.valrovan.damingecg.TestServers;
import com.valrovan.damingecg.activity.DoctorDetailActivity;
import com.valrovan.damingecg.activity.ExamineProgressActivity;
import com.valrovan.damingecg.activity.FindDoctorActivity;
import com.valrovan.damingecg.activity.MainLayoutActivity;
import com.valrovan.damingecg.activity.PayActivity;
import com.valrovan.damingecg.activity.PayRecordActivity;
import com.valrovan.damingecg.activity.PayRecordDetailActivity;
import com.valrovan.damingecg.global.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import stubs.server.AppServer;

/**
 * J23-J25: the doctors page and a doctor's detail, buying the review service through the Alipay
 * stand-in (which answers unpaid), the payment records, the examination records, and a server
 * that can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class PayJobTest {

    /**
     * A test that stops this server must put a running one back, by assigning a new one or
     * restarting it, before tearDown stops it.
     */
    private AppServer server;
    /**
     * Every helper opens its screens from this activity and reads the intents it starts from its
     * shadow.
     */
    private MainLayoutActivity main;

    @Before
    public void setUp() throws Exception {
        server = TestServers.startAppServer();
        // The patch is what sends this account's sign-in on to the main screen.
        TestServers.addUserWithPatch(server, "buyer", "secret");
        main = TestServers.openMainScreen("buyer", "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theDoctorsPageListsDoctorsAndOpensOne() throws Exception {
        FindDoctorActivity doctors = openFromManagerTab(4);
        ListView rows = ((PullToRefreshListView) doctors.findViewById(R.id.find_doc_infomation_lv)).getRefreshableView();
        // Header row, ten doctors, footer row.
        assertTrue(TestServers.waitFor(() -> rows.getAdapter().getCount() == 12));
        // Without a measure and layout the list has no child views, and getChildAt(2) would return
        // null.
        layOut(rows);
        // Position 0 is the header row, so position 2 is the second doctor.
        rows.performItemClick(rows.getChildAt(2), 2, 2);

        DoctorDetailActivity detail = Robolectric.buildActivity(DoctorDetailActivity.class,
                shadowOf(doctors).getNextStartedActivity()).setup().get();
        assertEquals("Dr. Samuel Ortiz", text(detail, R.id.doc_detail_name_tv));
        assertEquals("Tue, Thu 13:30-17:00", text(detail, R.id.doc_detail_time_tv));
    }

    @Test
    public void aPurchaseEndsUnpaidAndWaitsInThePaymentRecords() throws Exception {
        FindDoctorActivity doctors = openFromManagerTab(4);
        // The confirm button on the doctors page starts PayActivity, which is built from the
        // recorded intent on the next line.
        doctors.findViewById(R.id.find_doc_makesure_btn).performClick();
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, shadowOf(doctors).getNextStartedActivity()).setup().get();
        pay.findViewById(R.id.pay_now_btn).performClick();
        // The payment answer comes back off the main thread, so the test waits for any toast. The
        // text may go on past pay_not_paid, so only its start is compared.
        assertTrue(TestServers.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(pay.getString(R.string.pay_not_paid)));
        assertFalse(pay.isFinishing());

        PayRecordActivity records = openFromMeTab(R.id.my_info_pay_record);
        ListView rows = ((PullToRefreshListView) records.findViewById(R.id.pay_record_lv)).getRefreshableView();
        // Three rows are the header, the one order just placed, and the footer.
        assertTrue(TestServers.waitFor(() -> rows.getAdapter().getCount() == 3));
        records.findViewById(R.id.pay_record_finish_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the finished filter, only the header and footer remain, so the unpaid order is not
        // listed as finished.
        assertEquals(2, rows.getAdapter().getCount());
        records.findViewById(R.id.pay_record_wait_pay_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, rows.getAdapter().getCount());
        layOut(rows);
        // Child 1 is the first order row under the header.
        assertEquals(records.getString(R.string.wait_pay), text(rows.getChildAt(1), R.id.item_pay_record_status_tv));

        // Paying again from the record's detail is answered unpaid too: the order stays waiting.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        PayRecordDetailActivity detail = Robolectric.buildActivity(PayRecordDetailActivity.class,
                shadowOf(records).getNextStartedActivity()).setup().get();
        // The pay screen's earlier toast is cleared so that waitFor below sees only the detail
        // screen's own answer.
        ShadowToast.reset();
        detail.findViewById(R.id.pay_record_detail_pay_now_btn).performClick();
        assertTrue(TestServers.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(detail.getString(R.string.pay_not_paid), ShadowToast.getTextOfLatestToast());
        // No payment settled, so the server never set an end date for the buyer's package.
        assertNull(server.getUser("buyer").packageEndDate);
    }

    @Test
    public void onlyAPaidAnswerSettlesAWaitingOrder() throws Exception {
        assertTrue(server.addPayment("buyer", "W1", "2", "2099-01-05 09:00:00", "2099-01-07 09:00:00", "60", "2"));
        PayRecordActivity records = openFromMeTab(R.id.my_info_pay_record);
        ListView rows = ((PullToRefreshListView) records.findViewById(R.id.pay_record_lv)).getRefreshableView();
        // The test starts with a new server, so W1 is the only order: header, W1, footer.
        assertTrue(TestServers.waitFor(() -> rows.getAdapter().getCount() == 3));
        layOut(rows);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        PayRecordDetailActivity detail = Robolectric.buildActivity(PayRecordDetailActivity.class,
                shadowOf(records).getNextStartedActivity()).setup().get();
        // PayTask answers the code the app takes as paid. The finally block puts back the unpaid
        // answer the other tests expect, even if the wait fails.
        PayTask.setAnswerForTest("9000");
        try {
            detail.findViewById(R.id.pay_record_detail_pay_now_btn).performClick();
            // Only a paid answer reaches the server, and it shows there as packageEndDate being
            // set.
            assertTrue(TestServers.waitFor(() -> server.getUser("buyer").packageEndDate != null));
        } finally {
            PayTask.setAnswerForTest("6001");
        }
        // A new record screen is opened because the first one loaded its list before the payment.
        PayRecordActivity again = openFromMeTab(R.id.my_info_pay_record);
        ListView paid = ((PullToRefreshListView) again.findViewById(R.id.pay_record_lv)).getRefreshableView();
        assertTrue(TestServers.waitFor(() -> paid.getAdapter().getCount() == 3));
        again.findViewById(R.id.pay_record_finish_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // W1 is now under finished: 3 rows here, against the 2 the unpaid order left in the test
        // before.
        assertEquals(3, paid.getAdapter().getCount());
    }

    @Test
    public void theExamRecordsListThePackagesAndOneIsMarkedReadWhenOpened() throws Exception {
        // A1's package ended in 2026 and A2's runs to 2099, so only A1 counts as finished when the
        // test runs.
        assertTrue(server.addPayment("buyer", "A1", "2", "2026-01-05 09:00:00", "2026-01-06 09:00:00", "30", "1"));
        assertTrue(server.addPayment("buyer", "A2", "2", "2099-01-05 09:00:00", "2099-01-07 09:00:00", "60", "1"));
        ExamineProgressActivity exams = openFromMeTab(R.id.my_info_exam_record);
        ListView rows = ((PullToRefreshListView) exams.findViewById(R.id.pay_record_lv)).getRefreshableView();
        // Four rows are the header, A1, A2 and the footer.
        assertTrue(TestServers.waitFor(() -> rows.getAdapter().getCount() == 4));
        exams.findViewById(R.id.pay_record_finish_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only A1 is left under finished, and its start time is the one shown in child 1 below.
        assertEquals(3, rows.getAdapter().getCount());
        layOut(rows);
        assertEquals("2026-01-05 09:00:00", text(rows.getChildAt(1), R.id.item_examine_progress_time_tv));

        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // Opening the row marks that package read on the server, which happens in the background.
        // A2's package, never opened, stays unread.
        assertTrue(TestServers.waitFor(() -> read("2026-01-05 09:00:00")));
        assertFalse(read("2099-01-05 09:00:00"));
    }

    @Test
    public void anUnreachableServerEndsTheLoadingWithAToast() throws Exception {
        // The server is stopped before the screen opens, so the screen's first load already fails.
        server.stop();
        PayRecordActivity records = openFromMeTab(R.id.my_info_pay_record);
        assertTrue(TestServers.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(records.getString(R.string.server_do_not_response), ShadowToast.getTextOfLatestToast());
        // The loading dialog must be dismissed on failure, not left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ShadowToast.reset();
        FindDoctorActivity doctors = openFromManagerTab(4);
        assertTrue(TestServers.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(doctors.getString(R.string.server_do_not_response), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A new server is started so that tearDown has a running one to stop.
        server = TestServers.startAppServer();
    }

    @Test
    public void aNextPageThatGotNoReplyIsAskedAgainAndListedWithTheRestUnderAll() throws Exception {
        // Twelve paid orders, every other package ended: pages of ten and two.
        for (int i = 1; i <= 12; i++) {
            String begin = String.format("2026-01-%02d 09:00:00", i);
            // For example, i = 1 begins 2026-01-01 and ends 2099-02-01, and i = 2 begins
            // 2026-01-02 and ends 2026-02-02. Odd orders are still running and even ones have
            // ended.
            String end = (i % 2 == 0 ? "2026" : "2099") + String.format("-02-%02d 09:00:00", i);
            assertTrue(server.addPayment("buyer", "N" + i, "2", begin, end, "30", "1"));
        }
        pullUpPastAServerGone(openFromMeTab(R.id.my_info_pay_record), R.id.pay_record_wait_pay_btn);
        pullUpPastAServerGone(openFromMeTab(R.id.my_info_exam_record), R.id.pay_record_finish_btn);

        // The doctors page, its pull ended with no network, asks for the same page again.
        FindDoctorActivity doctors = openFromManagerTab(4);
        PullToRefreshListView view = doctors.findViewById(R.id.find_doc_infomation_lv);
        assertTrue(TestServers.waitFor(() -> view.getRefreshableView().getAdapter().getCount() == 12));
        // The real network info is kept so it can be put back after the pull that has no network.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        pull(view);
        // The refresh must end before the second pull, or that pull would find the view still
        // refreshing.
        assertTrue(TestServers.waitFor(() -> !view.isRefreshing()));
        shadowOf(cm).setActiveNetworkInfo(network);
        pull(view);
        // 14 rows are the header, twelve doctors (page one's ten plus the two of page two) and the
        // footer.
        assertTrue(TestServers.waitFor(() -> view.getRefreshableView().getAdapter().getCount() == 14));
    }

    /**
     * On a list of ten of twelve records with a tab chosen, a pull from the end while the server is
     * gone, then one with it back: all twelve show, under "all".
     */
    private void pullUpPastAServerGone(Activity records, int tab) throws Exception {
        PullToRefreshListView view = records.findViewById(R.id.pay_record_lv);
        ListView rows = view.getRefreshableView();
        // 12 rows are the header, the first page of ten orders and the footer.
        assertTrue(TestServers.waitFor(() -> rows.getAdapter().getCount() == 12));
        records.findViewById(tab).performClick();
        server.stop();
        ShadowToast.reset();
        pull(view);
        // showedToast matches any toast shown since the reset, not only the latest one.
        assertTrue(TestServers.waitFor(() -> ShadowToast.showedToast(records.getString(R.string.server_do_not_response))));
        // The server restarts on the port the app sends its requests to.
        server.start(Constant.REQUEST_PORT);
        pull(view);
        // All twelve orders show, listed under "all" rather than under the tab chosen before the
        // failed pull.
        assertTrue(TestServers.waitFor(() -> rows.getAdapter().getCount() == 14));
    }

    /** A pull from the list's end, as the library runs it when the finger lifts. */
    @SuppressWarnings("unchecked")
    private static void pull(PullToRefreshListView view) throws Exception {
        // The mode is set first so that code reading the current mode sees a pull from the end.
        Field mode = PullToRefreshBase.class.getDeclaredField("mCurrentMode");
        mode.setAccessible(true);
        mode.set(view, PullToRefreshBase.Mode.PULL_FROM_END);
        Method state = PullToRefreshBase.class.getDeclaredMethod("setState", PullToRefreshBase.State.class, boolean[].class);
        state.setAccessible(true);
        // Reflection does not expand varargs, so setState's trailing boolean parameter is given as
        // a one-element array.
        state.invoke(view, PullToRefreshBase.State.REFRESHING, new boolean[] {false});
        Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        listener.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener<ListView>) listener.get(view)).onRefresh(view);
    }

    private boolean read(String date) {
        try {
            return server.isPackageRead("buyer", date);
        } catch (Exception e) {
            // The checked exception is wrapped so read can be called inside a waitFor lambda.
            throw new AssertionError(e);
        }
    }

    private View showTab(int index) {
        // Tab 2 holds the Manager grid and tab 3 the Me page, as the two helpers below use them.
        return TestServers.showTab(main, index).getView();
    }

    private FindDoctorActivity openFromManagerTab(int cell) {
        GridView grid = showTab(2).findViewById(R.id.manager_grid);
        layOut(grid);
        // getChildAt(cell) needs the layOut call above it, or the grid has no children.
        grid.performItemClick(grid.getChildAt(cell), cell, cell);
        return Robolectric.buildActivity(FindDoctorActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T openFromMeTab(int id) throws Exception {
        showTab(3).findViewById(id).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The class comes from the intent itself. If the caller's T does not match it, the
        // unchecked cast fails at the caller with a ClassCastException.
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    private static void layOut(View view) {
        // An exact 480 by 2000 size lays out enough rows that the children the tests index all
        // exist.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 2000);
    }

    private static String text(Activity activity, int id) {
        // The search starts at the decor view, so it covers the activity's whole window.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
