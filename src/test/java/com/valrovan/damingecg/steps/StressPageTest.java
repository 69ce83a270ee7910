/*
 * Signs bob in as a man aged 24 or 25, opens the stress tab, feeds one first-status frame and
 * checks the level text and score. It then taps the refresh and detail buttons. Sex and birthday
 * are set on the stub server's user before login, so the page rates against that profile's ranges.
 */
package com.valrovan.damingecg.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.TestServers;
import com.valrovan.damingecg.activity.MainLayoutActivity;
import com.valrovan.damingecg.activity.MentalStressActivity;
import com.valrovan.damingecg.ble.FrameAnalyzer;
import com.valrovan.damingecg.dialog.AdjustDialog;
import com.valrovan.damingecg.fragment.PressureTestFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import stubs.server.AppServer;
import stubs.server.User;

/** J15: the stress page rates the patch's heart rate and pNN50 for the user's age and sex. */
@RunWith(RobolectricTestRunner.class)
public class StressPageTest {

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServers.startAppServer();
        User u = TestServers.addUserWithPatch(server, "bob", "secret1");
        // A man of 24 or 25: heart rate normal from 51 to 96, pNN50 from 0.110 to 0.334.
        u.sex = "1";
        // Born mid-June 25 years before the current year: 25 after that date and 24 before it,
        // hence both ages in the comment above.
        u.mbirthDay = (Calendar.getInstance().get(Calendar.YEAR) - 25) + "-6-15";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aFastHeartWithLowPnn50RatesTense() throws Exception {
        MainLayoutActivity main = TestServers.openMainScreen("bob", "secret1");
        PressureTestFragment page = MrWear.page(main, 2, PressureTestFragment.class);
        View view = page.getView();

        // Heart rate 110 and pNN50 5 %, as the patch's first status packet has them.
        new FrameAnalyzer().analyze(main, MrWear.frame(FrameAnalyzer.TYPE_STATUS_1, 1, 110, 5, 16, 37, 36, 5, 0, 0));
        TextView level = view.findViewById(R.id.mental_status);
        // 110 is above the 96 bound and 0.05 is below 0.110, the same cell DateUtilTest checks
        // with these numbers.
        assertTrue(TestServers.waitFor(() -> "紧张".equals(level.getText().toString())));
        assertEquals("75", ((TextView) view.findViewById(R.id.mental_score_txt)).getText().toString());

        // Refresh is checked only for the dialog it shows; the level is not read again.
        view.findViewById(R.id.mts_refresh_bt).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AdjustDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        view.findViewById(R.id.mts_detail_bt).performClick();
        // Robolectric records started activities instead of launching them, so the detail button's
        // target is read from the activity shadow.
        assertEquals(MentalStressActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
