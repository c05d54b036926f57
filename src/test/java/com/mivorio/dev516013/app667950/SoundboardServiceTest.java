/*
 * Checks that a second play request while a track is playing restarts it from the start rather
 * than continuing. A one-track playlist is played and the main looper's clock is advanced 1500 ms,
 * so the position reads 1500. The same play intent is then sent again, and the service must still
 * be playing but at position 0.
 */
package com.mivorio.dev516013.app667950;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    @Test
    public void playWhilePlayingRestartsFromTheStart() {
        // Every source reports 5000 ms with no prepare delay, so the 1500 ms idle below stays well
        // inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(new Playlist("Audio194410/soundboard", null, Collections.singletonList(
                new AudioItem(AudioItem.Source.ASSET, "track1.wav", "Low Tone", ""))));
        Intent play = new Intent("com.mivorio.dev516013.app667950.soundboard.action.PLAY");
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(service.isPlaying());
        assertEquals(1500, service.getPosition());
        service.onStartCommand(play, 0, 2);
        // Plain idle runs only what is already due without moving the clock, so a position of 0
        // means a restart, not playback from 1500.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPosition());
    }
}
