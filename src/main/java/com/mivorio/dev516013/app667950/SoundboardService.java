/*
 * Runs the soundboard's audio playback on top of AudioService, supplying its own action strings,
 * notification id and start mode. onStartCommand matches each incoming intent's action against
 * fixed strings and calls the matching base-class operation; unknown or missing actions do
 * nothing. Once the player is prepared, onPrepared marks the state Playing, puts the current title
 * with a "playing" label in the notification, and starts playback. Track, status and playback
 * callbacks are left empty, so the service pushes no UI updates through them. Binding hands out a
 * LocalBinder that wraps this service.
 */
package com.mivorio.dev516013.app667950;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
  @Override
  final int getNotificationId()
  {
    return 1;
  }
  
  @Override
  final int getStartMode()
  {
    return START_NOT_STICKY;
  }
  
  /**
   * Each action string returned by these getters must stay identical to the one compared in
   * onStartCommand, or intents built from the getter would go unhandled.
   */
  @Override
  public final String getPlayAction()
  {
    return "com.mivorio.dev516013.app667950.soundboard.action.PLAY";
  }
  
  @Override
  public final String getPauseAction()
  {
    return "com.mivorio.dev516013.app667950.soundboard.action.PAUSE";
  }
  
  @Override
  public final String getStopAction()
  {
    return "com.mivorio.dev516013.app667950.soundboard.action.STOP";
  }
  
  @Override
  public final String getSkipAction()
  {
    return "com.mivorio.dev516013.app667950.soundboard.action.SKIP";
  }
  
  @Override
  public final String getRewindAction()
  {
    return "com.mivorio.dev516013.app667950.soundboard.action.REWIND";
  }
  
  // Restarts a sound that is already playing from the beginning before playing again.
  @Override
  final void play(Intent intent)
  {
    // The seek runs only when all three checks hold; with no controls, or controls without seek
    // support, super.play runs without the restart.
    if ((this.playbackState == AudioService.PlaybackState.Playing) && (this.mediaControls != null) && (this.mediaControls.supports(MediaControls.ControlAction.SEEK_TO))) {
      this.mediaControls.seekTo(0);
    }
    super.play(intent);
  }
  
  @Override
  protected final void onTrackChanged(String title, long duration) {}
  
  @Override
  protected final void onStatusChanged(String text) {}
  
  @Override
  protected final void onPlaybackStarted() {}
  
  @Override
  protected final void onPlaybackPaused() {}
  
  @Override
  protected final void onPlaybackStopped() {}
  
  @Override
  public IBinder onBind(Intent intent)
  {
    return new LocalBinder<>(this);
  }
  
  @Override
  public void onPrepared(MediaPlayer mediaPlayer)
  {
    setPlaybackState(AudioService.PlaybackState.Playing);
    // For a current title "Bell" the notification reads "Bell (" + the playing string + ")".
    updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    startPlayback();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // A null intent dispatches nothing, and the method still returns START_NOT_STICKY.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev516013.app667950.soundboard.action.PLAY".equals(action)) {
        play(intent);
      } else if ("com.mivorio.dev516013.app667950.soundboard.action.PAUSE".equals(action)) {
        pause(true);
      } else if ("com.mivorio.dev516013.app667950.soundboard.action.SKIP".equals(action)) {
        skip();
      } else if ("com.mivorio.dev516013.app667950.soundboard.action.STOP".equals(action)) {
        stop();
      } else if ("com.mivorio.dev516013.app667950.soundboard.action.REWIND".equals(action)) {
        rewind();
      } else if ("com.mivorio.dev516013.app667950.soundboard.action.URL".equals(action)) {
        playUrl(intent);
      } else if ("com.mivorio.dev516013.app667950.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
        pauseIfPlaying();
      } else if ("com.mivorio.dev516013.app667950.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
        playIfPaused(intent);
      }
    }
    // The system does not recreate the service after killing it.
    return START_NOT_STICKY;
  }
  
  @Override
  protected final void onPlaybackReleased() {}
  
  @Override
  final void requestAudioFocus()
  {
    // Focus is requested only when not already Focused and a helper exists; the field becomes
    // Focused only if the request is granted, so a refused request leaves it as it was and a later
    // call tries again.
    if ((this.audioFocus != AudioService.AudioFocus.Focused) && (this.audioFocusHelper != null) && (this.audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))) {
      this.audioFocus = AudioService.AudioFocus.Focused;
    }
  }
}
