package com.mivorio.dev516013.app667950;

/**
 * When an interstitial helper runs the action it was handed in show.
 */
public final class InterstitialState {

    /** The action runs at once, before the ad is tried. */
    public static final int NONE = 0;
    /** The action runs right after the ad is shown. */
    public static final int AFTER_SHOW = 1;
    /** The action runs when the ad stops. */
    public static final int ON_STOP = 2;
    /** The action runs when the ad stops or is dismissed, whichever comes first. */
    public static final int ON_STOP_OR_DISMISS = 3;

    private InterstitialState() {
    }
}
