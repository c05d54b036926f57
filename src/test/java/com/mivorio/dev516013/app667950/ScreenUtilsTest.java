/*
 * Checks the shared screen helpers through their results alone: time labels, black-or-white
 * contrast, halfway colour blending, and the blink timer. The timer posts to the main looper,
 * which Robolectric keeps paused, so idleFor moves its clock forward and runs every tick that
 * falls due.
 */
package com.mivorio.dev516013.app667950;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The rules of the utilities the three screens share: time labels, toolbar colour maths and the
 * blink timer.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenUtilsTest {

    @Test
    public void timeFormatShowsMinutesAndTwoDigitSeconds() {
        assertEquals("0:00", TimeFormat.format(0));
        // 5999 ms shows 5 seconds, so seconds are cut down, not rounded.
        assertEquals("0:05", TimeFormat.format(5999));
        assertEquals("1:01", TimeFormat.format(61000));
        // Minutes are not carried into hours: 75 minutes shows as "75:00".
        assertEquals("75:00", TimeFormat.format(75 * 60 * 1000));
    }

    @Test
    public void contrastColorPicksReadableBlackOrWhite() {
        assertEquals(Color.WHITE, ThemeUtils.contrastColor(Color.BLACK));
        assertEquals(Color.BLACK, ThemeUtils.contrastColor(Color.WHITE));
        // Yellow counts as light and gets black; blue counts as dark and gets white.
        assertEquals(Color.BLACK, ThemeUtils.contrastColor(Color.YELLOW));
        assertEquals(Color.WHITE, ThemeUtils.contrastColor(Color.BLUE));
        // AppCompat's light primary (#F5F5F5) and dark primary (#212121).
        assertEquals(Color.BLACK, ThemeUtils.contrastColor(0xFFF5F5F5));
        assertEquals(Color.WHITE, ThemeUtils.contrastColor(0xFF212121));
        // Alpha is ignored: a translucent black is still dark.
        assertEquals(Color.WHITE, ThemeUtils.contrastColor(0x20000000));
    }

    @Test
    public void blendColorMixesHalfway() {
        // Each channel, alpha included, is the mean of the two, rounded down.
        assertEquals(0xFF7F7F7F, ThemeUtils.blendColor(Color.WHITE, Color.BLACK));
        // Channel by channel: (0x00 + 0xFF) / 2 = 0x7F, (0x00 + 0x80) / 2 = 0x40 and (0x00 + 0x40)
        // / 2 = 0x20, with alpha staying 0xFF.
        assertEquals(0xFF7F4020, ThemeUtils.blendColor(0xFF000000, 0xFFFF8040));
        // The alpha is (0x00 + 0xFF) / 2 = 0x7F, and red stays 0xFF.
        assertEquals(0x7FFF0000, ThemeUtils.blendColor(0x00FF0000, 0xFFFF0000));
        assertEquals(ThemeUtils.blendColor(Color.RED, Color.BLUE), ThemeUtils.blendColor(Color.BLUE, Color.RED));
    }

    @Test
    public void blinkTimerTicksAtItsIntervalUntilStopped() {
        AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(ticks::incrementAndGet);
        long interval = BlinkTimer.INTERVAL_MS;

        timer.start();
        timer.start(); // a second start keeps one pace
        // Nothing fires 1 ms before the interval, so the first tick comes one interval after
        // start, not at start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(interval - 1));
        assertEquals(0, ticks.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, ticks.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(interval * 4));
        // Four more intervals give 1 + 4 = 5; a doubled schedule would have given more.
        assertEquals(5, ticks.get());

        timer.stop();
        // After stop, ten intervals pass with no tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(interval * 10));
        assertEquals(5, ticks.get());

        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(interval * 2));
        // Restarting resumes the pace: two intervals give 5 + 2 = 7.
        assertEquals(7, ticks.get());
    }
}
