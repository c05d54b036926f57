/*
 * Robolectric tests for AudioService's playback commands, sent as intents straight to
 * onStartCommand with the main looper idled after each one. setUp makes every MediaPlayer prepare
 * a one-second track at once and records each player that is created. It also registers a receiver
 * on the screens' broadcast filter that keeps every intent and each STATE extra in order, so the
 * tests can assert the whole state sequence. The playlist holds two asset tracks, Low Tone at
 * index 0 and High Tone at index 1.
 */
package com.mivorio.dev516013.app667950;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.mivorio.dev516013.app667950.";

    /**
     * STATE extras in the order they were broadcast.
     */
    private final List<String> states = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Each MediaPlayer created during the test, in creation order; pausePlayAgainStop checks that
     * only one is made.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // Every data source is a one-second track that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The screens' filter: their actions in the default category.
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                if (intent.hasExtra(PREFIX + "extra.STATE")) {
                    states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
                }
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Two tracks, so index 1 is the end of the playlist for the next-track tests.
        service.setPlaylist(new Playlist("Audio194414/playlist", null, Arrays.asList(
                new AudioItem(AudioItem.Source.ASSET, "track1.wav", "Low Tone", ""),
                new AudioItem(AudioItem.Source.ASSET, "track2.wav", "High Tone", ""))));
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action);
        // A negative index sends the intent without TRACK_INDEX, as pause, stop and next are sent.
        if (trackIndex >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playBroadcastsPreparingThenPlayingAndText() {
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Low Tone", received.get(0).getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
        assertTrue(players.get(0).isPlaying());
        // The duration comes from the 1000 ms media info set above.
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void pausePlayAgainStop() {
        InterstitialHelperBase.registerReceiver(RuntimeEnvironment.getApplication());
        // The flag is set before playback, so the helper's receiver takes the item from the Paused
        // broadcast.
        InterstitialHelperBase.awaitingItem = true;
        send(service.getPlayAction(), 1);
        send(service.getPauseAction(), -1);
        assertTrue(!players.get(0).isPlaying() && service.isPaused());
        send(service.getPlayAction(), 1);
        assertTrue(players.get(0).isPlaying());
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
        // Pausing, playing again and stopping all reuse the first player rather than making a new
        // one.
        assertEquals(1, players.size());
        // InterstitialHelperBase's receiver took the item from the Paused broadcast.
        assertEquals("High Tone", InterstitialHelperBase.currentItem.title);
        // Unregistered so the static receiver does not outlive this test.
        InterstitialHelperBase.unregisterReceiver(RuntimeEnvironment.getApplication());
    }

    @Test
    public void nextAtTheEndStopsWithRepeatOff() {
        send(service.getPlayAction(), 1);
        // With repeat off, next from the last track stops without preparing another track.
        send(service.getNextAction(), -1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states);
    }

    @Test
    public void nextAtTheEndWrapsWithRepeatAll() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        // With repeat set to all tracks, next from index 1 wraps to index 0 and prepares Low Tone.
        send(service.getNextAction(), -1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states);
        assertEquals("Low Tone", service.getCurrentItem().title);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playerErrorBroadcastsError() {
        send(service.getPlayAction(), 0);
        // The error is raised on the player that was playing Low Tone, so the message names that
        // title and the service ends up stopped.
        shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = received.get(received.size() - 1);
        assertEquals(PREFIX + "broadcast.ERROR", last.getAction());
        assertEquals("Unable to play Low Tone", last.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }
}
