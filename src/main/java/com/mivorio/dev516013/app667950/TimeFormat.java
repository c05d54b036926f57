package com.mivorio.dev516013.app667950;

import java.util.Locale;

/**
 * Formats playback positions and durations for the time labels.
 */
public final class TimeFormat {

    /**
     * A time in milliseconds as minutes and two-digit seconds, "m:ss"; partial seconds are
     * dropped and minutes are not split into hours (75 minutes give "75:00").
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
