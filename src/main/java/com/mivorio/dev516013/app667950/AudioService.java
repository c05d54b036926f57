package com.mivorio.dev516013.app667950;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays a playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names travel in the STATE extra of the state broadcasts and in saved preferences.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum AudioFocus { NoFocus, Focused }

    private static final String CHANNEL_ID = "playback";
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    PlaybackState playbackState = PlaybackState.Stopped;
    AudioFocus audioFocus = AudioFocus.NoFocus;
    AudioFocusHelper audioFocusHelper;
    /**
     * The controls of the current player; null while there is none.
     */
    MediaControls mediaControls;

    /**
     * Where the next prepared track starts, in milliseconds, when auto-resume is on.
     */
    public int startPosition;
    private boolean autoResume;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem = AudioItem.empty();
    private String nowPlayingText = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            broadcastPosition();
            handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
        }
    };

    int getNotificationId() {
        return 2;
    }

    int getStartMode() {
        return START_STICKY;
    }

    public String getPlayAction() {
        return "com.mivorio.dev516013.app667950.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev516013.app667950.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev516013.app667950.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.mivorio.dev516013.app667950.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev516013.app667950.audio.action.PREVIOUS";
    }

    public String getSkipAction() {
        return "com.mivorio.dev516013.app667950.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev516013.app667950.audio.action.REWIND";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent (a restart after the system killed the service) or an unknown action does
        // nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
            skip();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                playItem(playlist.getCurrentItem());
            }
        } else if (getRewindAction().equals(action)) {
            rewind();
        } else if ("com.mivorio.dev516013.app667950.audio.action.URL".equals(action)) {
            playUrl(intent);
        } else if ("com.mivorio.dev516013.app667950.audio.action.PAUSE_IF_PLAYING".equals(action)) {
            pauseIfPlaying();
        } else if ("com.mivorio.dev516013.app667950.audio.action.PLAY_IF_PAUSED".equals(action)) {
            playIfPaused(intent);
        }
        return getStartMode();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        giveUpAudioFocus();
        super.onDestroy();
    }

    /**
     * Plays the playlist's track at TRACK_INDEX, or its current track when there is no index. A
     * paused track resumes; a track already playing or preparing goes on.
     */
    void play(Intent intent) {
        int index = intent.getIntExtra("com.mivorio.dev516013.app667950.extra.TRACK_INDEX", -1);
        boolean sameTrack = index == -1 || (playlist != null && AudioItem.isSameItem(playlist.getItem(index), currentItem));
        if (playbackState != PlaybackState.Stopped && sameTrack) {
            if (playbackState == PlaybackState.Paused) {
                setPlaybackState(PlaybackState.Playing);
                updateNotification(getPlayingText());
                startPlayback();
            }
        } else if (playlist != null && (index == -1 || playlist.isValidIndex(index))) {
            if (index != -1) {
                playlist.setCurrentIndex(index);
            } else if (playlist.getCurrentItem() == null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            }
            playItem(playlist.getCurrentItem());
        }
    }

    /**
     * Pauses a playing track. A pause the user asked for gives up the audio focus; one caused by
     * losing the focus has nothing left to give up.
     */
    void pause(boolean abandonFocus) {
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
            stopForeground(true);
        }
        if (abandonFocus) {
            giveUpAudioFocus();
        } else {
            audioFocus = AudioFocus.NoFocus;
        }
    }

    void stop() {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
        giveUpAudioFocus();
        stopForeground(true);
        stopSelf();
    }

    /**
     * Moves to the next track in play order; with no next track (the end, repeat off) it stops.
     */
    void skip() {
        advance(Playlist.AdvanceReason.MANUAL);
    }

    void rewind() {
        seekTo(0);
    }

    /**
     * Plays the address in the intent's data, outside the playlist.
     */
    void playUrl(Intent intent) {
        if (intent.getData() != null) {
            String url = intent.getData().toString();
            playItem(new AudioItem(AudioItem.Source.REMOTE, url, url, ""));
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    void requestAudioFocus() {
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null
                && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    private void giveUpAudioFocus() {
        if (audioFocus == AudioFocus.Focused && audioFocusHelper != null) {
            audioFocusHelper.abandonFocus();
        }
        audioFocus = AudioFocus.NoFocus;
    }

    /**
     * Starts or resumes the prepared player.
     */
    void startPlayback() {
        requestAudioFocus();
        if (player != null && !player.isPlaying()) {
            player.start();
            onPlaybackStarted();
        }
    }

    /**
     * Releases the current player and prepares the item in a new one; onPrepared starts it. An
     * asset track is read from the playlist's folder in the assets.
     */
    private void playItem(AudioItem item) {
        if (item == null) {
            return;
        }
        releasePlayer();
        currentItem = item;
        setNowPlayingText(getCurrentTitle());
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        mediaControls = new MediaControls(player, !isStreaming());
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(item.url);
            }
        } catch (IOException | IllegalArgumentException e) {
            playbackFailed();
            return;
        }
        setPlaybackState(PlaybackState.Preparing);
        updateNotification(getCurrentTitle());
        player.prepareAsync();
    }

    private void advance(Playlist.AdvanceReason reason) {
        if (playlist != null && playlist.advance(reason)) {
            playItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            mediaControls = null;
            onPlaybackReleased();
        }
    }

    /**
     * Stops, then tells the screens; the message stays after the stop has cleared the title.
     */
    private void playbackFailed() {
        String message = "Unable to play " + getCurrentTitle();
        stop();
        Intent intent = new Intent("com.mivorio.dev516013.app667950.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev516013.app667950.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (autoResume && startPosition > 0 && mediaControls.supports(MediaControls.ControlAction.SEEK_TO)) {
            mediaPlayer.seekTo(startPosition);
        }
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getPlayingText());
        onTrackChanged(getCurrentTitle(), mediaPlayer.getDuration());
        startPlayback();
    }

    /**
     * At the end of a track the next one in play order follows; ONE_TRACK repeats the track.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        advance(Playlist.AdvanceReason.COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        playbackFailed();
        return true;
    }

    /**
     * Called with the title and duration (milliseconds) of a track once it is prepared.
     */
    protected void onTrackChanged(String title, long duration) {
        Intent intent = new Intent("com.mivorio.dev516013.app667950.broadcast.TRACK_CHANGED");
        intent.putExtra("com.mivorio.dev516013.app667950.extra.CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    /**
     * Called when the now-playing text changes.
     */
    protected void onStatusChanged(String text) {
        Intent intent = new Intent("com.mivorio.dev516013.app667950.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.mivorio.dev516013.app667950.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    /**
     * While a track plays, its position is broadcast every second.
     */
    protected void onPlaybackStarted() {
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    protected void onPlaybackPaused() {
        handler.removeCallbacks(positionUpdater);
        broadcastPosition();
    }

    protected void onPlaybackStopped() {
        setNowPlayingText("");
    }

    protected void onPlaybackReleased() {
        handler.removeCallbacks(positionUpdater);
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        Intent intent = new Intent("com.mivorio.dev516013.app667950.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev516013.app667950.extra.STATE", state.name());
        intent.putExtra("com.mivorio.dev516013.app667950.extra.CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    /**
     * Shows the text in the service's foreground notification.
     */
    void updateNotification(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build();
        startForeground(getNotificationId(), notification);
    }

    private String getPlayingText() {
        return getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        onStatusChanged(text);
    }

    private void broadcastPosition() {
        Intent intent = new Intent("com.mivorio.dev516013.app667950.broadcast.POSITION_CHANGED");
        intent.putExtra("com.mivorio.dev516013.app667950.extra.SEEK_POSITION", getPosition());
        broadcast(intent);
    }

    /**
     * The screens' receivers filter on the default category.
     */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    String getCurrentTitle() {
        return currentItem.title != null ? currentItem.title : "";
    }

    public String getTitle() {
        return nowPlayingText;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * The track prepared last, or AudioItem.empty() before the first.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * Whether auto-resume is on: the next prepared track starts at startPosition instead of 0.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * True while a prepared track is playing or paused.
     */
    public boolean hasTrack() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True when the current track is a live stream.
     */
    public boolean isStreaming() {
        return currentItem.source.isLive();
    }

    /**
     * In milliseconds; 0 without a prepared track.
     */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : 0;
    }

    /**
     * Seeks the prepared track, unless it is a live stream.
     */
    public void seekTo(int msec) {
        if (hasTrack() && mediaControls.supports(MediaControls.ControlAction.SEEK_TO)) {
            mediaControls.seekTo(msec);
            broadcastPosition();
        }
    }
}
