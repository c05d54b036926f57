/*
 * Stand-in for the analytics service, which can't be had here. It sends nothing; it only logs the
 * calls so that a run shows them.
 */
package com.mivorio.dev516013.app667950;

import android.util.Log;

final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    static void init() {
        Log.i(TAG, "init");
    }

    static void logScreen(String screenType) {
        Log.i(TAG, "screen " + screenType);
    }
}
