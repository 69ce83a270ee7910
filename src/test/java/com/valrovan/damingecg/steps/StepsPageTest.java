/*
 * Logs alice in against the stub server, opens the steps tab, feeds FrameAnalyzer one
 * second-status frame and reads back what the page shows. The text views are checked after
 * polling. The ring and histogram views are then measured, laid out and drawn on a 480x300 canvas
 * under legacy graphics, so ShadowCanvas records the arc and texts they drew.
 */
package com.valrovan.damingecg.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.TestServers;
import com.valrovan.damingecg.activity.MainLayoutActivity;
import com.valrovan.damingecg.ble.FrameAnalyzer;
import com.valrovan.damingecg.fragment.StepCounterFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.List;

import stubs.server.AppServer;

/** J14: the steps page shows the patch's step count in its ring and today's bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class StepsPageTest {

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServers.startAppServer();
        TestServers.addUserWithPatch(server, "alice", "secret1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void stepsFromThePatchFillTheRingAndTodaysBar() throws Exception {
        MainLayoutActivity main = TestServers.openMainScreen("alice", "secret1");
        StepCounterFragment page = MrWear.page(main, 1, StepCounterFragment.class);
        View view = page.getView();

        // Steps 4321 (0x10E1) and 1500 calories (0x05DC), as the patch's second status packet has them.
        new FrameAnalyzer().analyze(main, MrWear.frame(FrameAnalyzer.TYPE_STATUS_2, 1, 0x10, 0xE1, 0x05, 0xDC, 20, 1, 0, 0));
        TextView steps = view.findViewById(R.id.step_count_tv);
        // Polls until the count appears, and the other views are read only once it has.
        assertTrue(TestServers.waitFor(() -> "4321".equals(steps.getText().toString())));
        // Calories are shown in thousands with one decimal: 1500 / 1000 = 1.5.
        assertEquals("1.5", ((TextView) view.findViewById(R.id.step_calories_tv)).getText().toString());
        // Share of the 10000 target: 4321 / 10000 is 43.21 %, shown as "43.0", so the percentage
        // is cut to a whole number before the decimal is added.
        assertEquals("43.0%", ((TextView) view.findViewById(R.id.noShowId)).getText().toString());

        // The ring sweeps its 300 degrees times 4321 of the 10000 target.
        ShadowCanvas ring = draw(view.findViewById(R.id.StepCycleBarView));
        // 300 * 4321 / 10000 = 129.63 degrees, accepted within 0.01.
        assertEquals(300f * 4321 / 10000, ring.getDrawnArc(0).sweepAngle, 0.01f);
        // Today's bar is the histogram's last one, labelled with its value.
        List<String> labels = texts(draw(view.findViewById(R.id.HistoGramView)));
        // Only the last drawn text is checked, so this holds whatever labels are drawn before it.
        assertEquals("4321", labels.get(labels.size() - 1));
    }

    private static ShadowCanvas draw(View view) {
        // Measuring exactly 480x300 and laying out at that size comes first, since a view that was
        // never laid out has zero size.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 300);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 300, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    private static List<String> texts(ShadowCanvas canvas) {
        List<String> texts = new ArrayList<String>();
        // Collects the text of every drawText call, in drawing order.
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            texts.add(canvas.getDrawnTextEvent(i).text);
        }
        return texts;
    }
}
