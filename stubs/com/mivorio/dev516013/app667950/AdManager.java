/*
 * Stand-in for the ad library's content-ad manager, which can't be had here. No ad is shown: the
 * content ad layout is left as it is.
 */
package com.mivorio.dev516013.app667950;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void refresh() {
    }
}
