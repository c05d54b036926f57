/*
 * Checks when InterstitialHelperBase runs the action given to show, depending on the state the
 * subclass reports and on whether showing worked. Helper answers every hook with a fixed value: it
 * is always ready and loaded, and getState and tryShow return what it was built with. run calls
 * show, onDismiss and onStop in that order, and writes down the running count after each call.
 */
package com.mivorio.dev516013.app667950;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

    /**
     * The Activity argument is ignored by every hook, which is why run can pass null.
     */
    private static class Helper extends InterstitialHelperBase {
        final int state;
        final boolean shows;

        Helper(int state, boolean shows) {
            this.state = state;
            this.shows = shows;
        }

        @Override
        protected boolean isReady(Activity activity) {
            return true;
        }

        @Override
        protected boolean tryShow(Activity activity) {
            return shows;
        }

        @Override
        protected int getState() {
            return state;
        }

        @Override
        protected boolean isLoaded() {
            return true;
        }
    }

    /** Shows an ad, dismisses and stops it; returns how often the action had run after each step. */
    private static String run(int state, boolean shows) {
        // A one-element array, so the lambda can change the count while the captured variable
        // itself stays fixed.
        int[] runs = new int[1];
        Helper helper = new Helper(state, shows);
        helper.show(null, () -> runs[0]++);
        // Each count is appended as one digit. For example, "011" means the action had not run
        // after show, ran at onDismiss, and did not run again at onStop.
        String counts = "" + runs[0];
        helper.onDismiss();
        counts += runs[0];
        helper.onStop();
        return counts + runs[0];
    }

    @Test
    public void showRunsTheActionOnceInEachState() {
        assertEquals("111", run(InterstitialState.NONE, true));
        assertEquals("111", run(InterstitialState.AFTER_SHOW, true));
        // The tests expect exactly one run in every case: ON_STOP waits for onStop, and
        // ON_STOP_OR_DISMISS runs at the first of the two. When tryShow fails, the action runs at
        // once, whatever the state.
        assertEquals("001", run(InterstitialState.ON_STOP, true));
        assertEquals("011", run(InterstitialState.ON_STOP_OR_DISMISS, true));
        assertEquals("111", run(InterstitialState.ON_STOP, false));
    }
}
