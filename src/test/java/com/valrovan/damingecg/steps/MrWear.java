/*
 * Helpers shared by the steps-package tests. page finds the Mr.Wear fragment on the main screen,
 * clicks one tab of its top RadioGroup and returns the child fragment of the wanted type. frame
 * builds a 20-byte status packet for FrameAnalyzer.analyze.
 */
package com.valrovan.damingecg.steps;

import android.support.v4.app.Fragment;
import android.widget.RadioGroup;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.MainLayoutActivity;
import com.valrovan.damingecg.fragment.MrWearFragment;

/** The way to the Mr.Wear pages: the main screen (Mr.Wear is its first tab), a page of its strip. */
final class MrWear {

    private MrWear() {
    }

    /** Taps tab index of the Mr.Wear strip (1 steps, 2 stress) and returns its page. */
    static <T extends Fragment> T page(MainLayoutActivity main, int index, Class<T> type) {
        // The last MrWearFragment found is kept; if there is none, mrWear stays null and the click
        // below throws NullPointerException.
        MrWearFragment mrWear = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MrWearFragment) {
                mrWear = (MrWearFragment) f;
            }
        }
        ((RadioGroup) mrWear.getView().findViewById(R.id.id_rg_top)).getChildAt(index).performClick();
        for (Fragment f : mrWear.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        // Reached when no child fragment is of the requested type, for example when the click did
        // not switch pages.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** A status frame of the patch (FrameAnalyzer's layout): head, type, then bytes d[4] on; the rest 0xAA. */
    static byte[] frame(int type, int... data) {
        // The length is fixed at 20, so more than 16 data values would overrun and throw
        // ArrayIndexOutOfBoundsException.
        byte[] frame = new byte[20];
        java.util.Arrays.fill(frame, (byte) 0xAA);
        frame[0] = 0x5A;
        frame[1] = 0x5A;
        frame[2] = 0x12;
        frame[3] = (byte) type;
        for (int i = 0; i < data.length; i++) {
            // Each value keeps only its low 8 bits, so 0x10E1 must be passed as two bytes, as
            // StepsPageTest does.
            frame[4 + i] = (byte) data[i];
        }
        return frame;
    }
}
