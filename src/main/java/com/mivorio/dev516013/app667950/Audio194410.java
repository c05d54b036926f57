/*
 * Runs a music screen that lists one playlist and controls playback through a bound AudioService.
 * It keeps the list, seek bar, title and buttons in step with broadcasts from that service. The
 * playlist is built straight from string-array resources, or, when it is expandable, comes from
 * Audio194410_PlaylistManager, which loads, expands and saves it in the background and reports
 * back by broadcast. Each loaded or expanded list replaces this.playlist and is handed to the
 * service when the service has no list or plays the same one. Lifecycle order matters: onStart
 * binds the service and registers three receivers, onStop saves the playlist, unbinds and
 * unregisters them, and onPause stores the scroll position and current track in preferences.
 * Shuffle and repeat modes live in shared preferences, and per-track context menus lead to track
 * info dialogs, downloads through AudioCacheService, sharing, and setting a track as a ringtone,
 * notification or alarm sound after a two-step permission flow.
 */
package com.mivorio.dev516013.app667950;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateUtils;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for three things: the control buttons through onClick, row taps
 * through onTrackClick and row context menus through onCreateTrackMenu. The latter two are passed
 * to AudioListAdapter in refreshList.
 */
public class Audio194410 extends MivorioActivity
       implements View.OnClickListener,
                  AudioListAdapter.TrackClickListener,
                  AudioListAdapter.TrackMenuListener {

    /**
     * A single helper shared by every instance of this screen; in this class only
     * isParentReachable reads it.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    private static boolean enabledFlag = true;
    /**
     * These action codes are also used as request codes for requestPermissions, so
     * onRequestPermissionsResult can tell which sound type to set. They must stay distinct from
     * one another and from the value 50 that the write-settings screen uses in onActivityResult.
     */
    private static final int ACTION_SET_RINGTONE = 1;
    private static final int ACTION_SET_NOTIFICATION_SOUND = 2;
    private static final int ACTION_SET_ALARM_SOUND = 3;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They are matched only against
     * dialog ids, so sharing a number with an action code does not clash.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Registered in onStart and unregistered in onStop. It drops every broadcast unless the
     * service is playing a list that is sameAs this screen's list, so playback started from
     * another screen never moves this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev516013.app667950.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev516013.app667950.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException when the extra names no
                // PlaybackState constant, and NullPointerException when the extra is absent, so
                // the service must always send a state name with this action.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button and resets the
                    // bar and time to zero before any position broadcasts arrive for the new
                    // track.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());
                        updatePlayPauseButtons(true);
                        // The time view is forced visible after starting the blink, because a tick
                        // may have left it INVISIBLE when the timer last stopped.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // When paused, the blinking is stopped and the time text is left as it is.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    case Stopped:
                        // seekBar is set to null in onStop, so a Stopped broadcast that arrives
                        // before updateSeekBar runs looks the bar up again before zeroing it.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Do not reset name of track when it was never set
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // The whole list is redrawn after every state change so rows bound from the
                // playlist pick up the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev516013.app667950.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as getDuration, which updateSeekBar uses
                    // as the bar's max, so progress and max stay comparable; 0 is used when the
                    // extra is absent.
                    int position = intent.getIntExtra("com.mivorio.dev516013.app667950.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev516013.app667950.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.NOW_PLAYING_TEXT");
                // An empty or absent text shows the no_track string. When the service is stopped
                // and a title had been shown before, the title is blanked instead, matching the
                // Stopped case above.
                if (s == null || s.length() == 0)
                    s = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    // Do not reset name of track when it was never set
                    if ((statusText != null) && (! statusText.equals(getString(R.string.no_track))))
                        s = "";
                }
                setTrackTitle(s);
            }
            else if ("com.mivorio.dev516013.app667950.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev516013.app667950.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.ERROR_MESSAGE");
                if (s != null)
                    setTrackTitle(s);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516013.app667950.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev516013.app667950.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's reports: loaded, not loaded, expanded, saved and error. Only
     * this screen's manager actions are in its filter, so reports from other playlists never reach
     * it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // refresh is computed before this.playlist is replaced, because sameAs must compare
            // the service's list with the list this screen showed until now.
            if ("com.mivorio.dev516013.app667950.Audio194410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new playlist if it is idle or already playing this one
                boolean refresh = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().sameAs(Audio194410.this.playlist));
                // Modes are read from preferences and copied onto the incoming list, so a list
                // saved with other modes still follows the user's current choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through a static holder. A null result leaves
                // the screen on its previous list and skips every step below.
                Playlist playlist = Audio194410_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio194410.this.playlist = playlist;
                    Audio194410.this.playlist.repeatMode = repeatMode;
                    Audio194410.this.playlist.shuffleMode = shuffleMode;
                    // Syncing runs before refreshList so that the adapter draws the index the
                    // service is actually playing.
                    syncServicePlaylist(Audio194410.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The list, now carrying the preference modes and the service's index, is sent
                    // straight back to the manager to be saved.
                    savePlaylist();
                    if (refresh) {
                        Audio194410.this.audioService.setPlaylist(Audio194410.this.playlist);
                        Audio194410.this.audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A reloaded list on a paused service should show a steady time, so blinking
                    // is stopped here as it is in onServiceConnected.
                    if (Audio194410.this.audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.stop();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev516013.app667950.Audio194410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list comes back, the list is rebuilt from resources through the
                // EXPAND request, which also shows the refresh spinner.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev516013.app667950.Audio194410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service gets the new playlist if it is idle or already playing this one
                boolean refresh = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().sameAs(Audio194410.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio194410_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio194410.this.playlist = playlist;
                    Audio194410.this.playlist.repeatMode = repeatMode;
                    Audio194410.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio194410.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (refresh) {
                        Audio194410.this.audioService.setPlaylist(Audio194410.this.playlist);
                        Audio194410.this.audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev516013.app667950.Audio194410.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev516013.app667950.Audio194410.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING clears the spinner; other statuses are ignored. valueOf
                // throws on a status name that is not a PlaylistManagerStatus constant.
                String s = intent.getStringExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * The list this screen shows. It is null until the resource build or a manager report sets it,
     * and onServiceConnected may swap it for the service's own instance when both are sameAs.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. onServiceDisconnected leaves it set
     * and clears only serviceBound, so a non-null value does not by itself mean the binding is
     * alive.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private CacheLoader cacheStore;
    private boolean cacheConnected;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate replaces it with the app's default color, and it is
     * passed to AppNameUtils.getAppName when share text is built.
     */
    int accentColor = -1;
    /**
     * Action code and track index held while a permission dialog or the settings screen is open.
     * -1 in either means nothing is pending, and every way the flow ends resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused by showToast, so a new message replaces the text of the one already
     * showing instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * normalColor tints the play, pause, skip buttons and text; highlightColor tints the shuffle
     * and repeat icons. Both keep these initial values when applyToolbarColors finds no toolbar
     * theme to work from.
     */
    private int normalColor = -536870913;
    private int highlightColor = -536870913;
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. bindPending
     * covers the gap between bindService and onServiceConnected.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Feature switches for the context-menu entries and the share action. Each is checked both
     * when the menu is built and again when an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the refresh menu item is kept. It is true only for expandable lists and is saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * A deferred request to show the refresh spinner, set when showRefreshProgress runs before the
     * options menu exists; onCreateOptionsMenu honours it.
     */
    private boolean showProgress;
    /**
     * When true, the next service connection or list refresh starts track 0 and then clears the
     * flag. onCreate always starts it as false.
     */
    private boolean refreshPending;
    /**
     * Null until the options menu is built, or when the refresh entry was removed; the spinner
     * helpers test it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The visibility the next blink tick applies; each tick flips it, so the time view alternates
     * between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;
    /**
     * True while the track info dialog is open. Its OK button and cancel clear it. It is saved so
     * onPrepareDialog can refill the dialog after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The dialog's text, filled by showTrackInfo and by the track info listeners, saved in the
     * bundle and read by onPrepareDialog. An empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied by a post in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * isNewUrl treats this URL as not new, so a live track with it shows empty stream info instead
     * of starting another online lookup.
     */
    volatile String lastBadUrl; // Save across restarts
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it touch
     * views on that thread.
     */
    final private Handler uiHandler = new Handler();
    /**
     * The fetch that is running for the progress dialog. Cancelling the dialog and onDestroy both
     * cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable, so a recreation that
     * re-shows DIALOG_GETTING_TRACK_INFO starts the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The last title text shown, saved as StatusText. Comparing it with no_track tells whether a
     * real title was ever shown.
     */
    private String statusText;
    private int lastRotation = -1;
    /**
     * Binding is in-process: the binder is a LocalBinder whose serviceRef leads to the
     * AudioService object itself.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // The seek bar is refreshed first, so its max, position and listener come from the
            // service that has just been reached.
            updateSeekBar();
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.stop();
            }
            // Decides which list the service plays. An absent or empty service list is replaced by
            // this one, without auto resume. A service list that is sameAs this one is adopted, so
            // the screen, the adapter and the service share one object. Any other list is left
            // playing untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if ((playingPlaylist == null) || (playingPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    if (playlist.sameAs(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playingPlaylist);
                    }
                }
                if (refreshPending == true) {
                    // If playing hasn't started, then start playing at the top of the list.
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn after the handover so they match the modes of the list
            // now in use.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes here; audioService keeps pointing at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, this screen's cache file name is queued with the service; a disconnect
        // clears the flag and cacheStore.
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheConnected = true;
            cacheService.queueFile("Audio194410_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            cacheStore = null;
        }
    };

    /**
     * Each tick applies blinkVisible and then flips it. Starting from false, the first tick hides
     * the time, the second shows it, and so on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Reads the position once per run and re-posts itself on the seek bar after 1000 ms only while
     * the service is playing. A pause or stop therefore ends the chain, and so does a null seekBar
     * or a null service.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000); // Every 1000 ms or 1 sec
            }
        }
    };

    /**
     * Background pass that reconciles cache entries with the playlist and with what the service is
     * playing. The Boolean result says whether any entry changed, and onPostExecute then redraws
     * the list. activity must be assigned before execute, since doInBackground dereferences it at
     * once.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio194410 activity;

        final public Object doInBackground(Object... params) {
            boolean changed = false;
            if ((activity.playlist == null) || (activity.cacheService == null))
                return Boolean.valueOf(changed);
            // checkFiles decides whether a downloaded flag can be kept by finding the file on
            // disk; resumeDownloads decides whether queued downloads restart.
            boolean checkFiles = CachePolicy.keepsDownloads();
            boolean resumeDownloads = CachePolicy.autoDownloadEnabled();
            AudioItem currentItem;
            if (activity.audioService != null) {
                // When the service plays another list, currentItem is AudioItem.empty(), a
                // placeholder that stands for no current track of this list.
                boolean isPlaying = activity.playlist.sameAs(activity.audioService.getPlaylist());
                currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int n = activity.playlist.size();
                // The loop checks isCancelled on each item, so cancel(true) from onStop ends the
                // pass between items.
                for (int i = 0; (i < n) && (! isCancelled()); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.url;
                        boolean isCurrentSong = item.isSameAs(currentItem);
                        if (activity.cacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            // The flag is kept only when file checking is on and the cached file
                            // exists. For example, with checkFiles false every downloaded entry
                            // met here is reset; with it true, only entries whose file is gone are
                            // reset.
                            if (cacheItem.downloaded && ! (checkFiles && activity.cachedFileExists(key))) {
                                activity.cacheService.setDownloaded(key, false);
                                changed = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // Queued downloads restart only when auto download is on and the item
                            // is downloadable and not live; the two false arguments are passed as
                            // they stand to download.
                            if (resumeDownloads && status == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.source.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                }
                            }
                            else
                            if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                if (! (isPlaying && isCurrentSong)) {
                                    activity.cacheService.setStatus(key, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current song's status is then set from the service, STREAMING or
                        // PLAYING while playing and PAUSED while paused; a stopped service leaves
                        // it unchanged.
                        if (isPlaying && isCurrentSong) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(key, CacheItem.Status.STREAMING);
                                    changed = true;
                                }
                                else {
                                    activity.cacheService.setStatus(key, CacheItem.Status.PLAYING);
                                    changed = true;
                                }
                            }
                            else
                            if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(key, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a service, only the downloaded flags are checked; playback statuses are
                // left alone.
                int n = activity.playlist.size();
                for (int i = 0; (i < n) && (! isCancelled()); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.url;
                        if (activity.cacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            if (cacheItem.downloaded && ! (checkFiles && activity.cachedFileExists(key))) {
                                activity.cacheService.setDownloaded(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        final protected void onCancelled() {

        }

        final protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task redraws nothing.
            boolean changed = (Boolean) result;
            if (! isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // ----------

    public void onCreate(Bundle bundle)
    {
        // The base onCreate runs first, and setContentView below is called through it, so the
        // views looked up afterwards exist.
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio194410_activity_title);

        // The player controls are inflated into the stub. View.NO_ID lets the inflated root keep
        // the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other controls are looked up once here.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when only the contents change.
        recyclerView.setHasFixedSize(true); // All items the same height
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor is resolved before the saved state is read, so share text built later always
        // has a color to pass.
        if (this.accentColor == -1) {
            this.accentColor = AppNameUtils.getDefaultColor(this);
        }

        if (bundle != null) {
            // These keys mirror the ones written in onSaveInstanceState; a key the bundle lacks
            // reads as null, false or 0.
            boolean prevShowingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadUrl = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            showingTrackInfo = prevShowingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            String s = bundle.getString("StatusText");
            statusText = s;
            if (s != null)
                setTrackTitle(s);
            // The spinner request and refresh flags are restored, so a refresh running across a
            // rotation shows its spinner once the menu is built.
            showProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // When the manager is idle, this screen starts its own load. When a load is already
        // running, the result arrives later as a broadcast to playlistReceiver.
        if (! Audio194410_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio194410_track_types,
                R.array.Audio194410_track_files);
            if (playlistExpandable) {
                // needRefresh keeps the refresh menu item for expandable lists.
                needRefresh = true;
                // A max age of 0 is used when the track info dialog was open or pending. Otherwise
                // it is one day.
                long maxAge = (showingTrackInfo || (pendingTrackInfoItem != null)) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylistFile(maxAge);
            }
            else {
                // A non-expandable list is built directly from the four resource arrays with no
                // manager round trip. The id and owner name identify it, and the modes come from
                // preferences.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio194410/playlist_667950_516013_194410";
                builder.withResources(this,
                    R.array.Audio194410_track_files,
                    R.array.Audio194410_track_titles,
                    R.array.Audio194410_track_descriptions,
                    R.array.Audio194410_track_types
                );
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        }
        else {
            if (bundle == null) {
                // A fresh start must work out expandability itself; after recreation the bundle
                // already supplied it.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio194410_track_types,
                    R.array.Audio194410_track_files);
            }
            // If the running job is an expansion, the spinner is shown at once.
            if (Audio194410_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Hardware volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The current rotation is recorded when a Display is returned.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyToolbarColors to derive the control colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Works out two colors and applies them to the player controls. With newAccentColor -1,
     * normalColor becomes a contrast color of the toolbar theme's color; otherwise it is the
     * accent itself. Each view is null-checked, so layouts without a control are skipped.
     */
    private void applyToolbarColors(int newAccentColor) {
        if (newAccentColor == -1) {
            // No accent color, so derive it from the toolbar theme
            int toolbarThemeXmlId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeXmlId != 0) {
                this.normalColor = ThemeUtils.contrastColor(ThemeUtils.getThemeColor(this, toolbarThemeXmlId));
            }
        }
        else
            this.normalColor = newAccentColor;
        // highlightColor starts equal to normalColor, then is blended with the toolbar theme color
        // when that theme resolves; shuffle and repeat use it, so they differ from the main
        // buttons.
        this.highlightColor = normalColor;
        int toolbarThemeXmlId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeXmlId != 0) {
            this.highlightColor = ThemeUtils.blendColor(ThemeUtils.getThemeColor(this, toolbarThemeXmlId), this.normalColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.normalColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.normalColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.normalColor);
        }
    }

    /**
     * i is a toolbar background color and j an accent color; -1 in i leaves the controls'
     * background alone, and -1 in j makes applyToolbarColors derive colors from the theme.
     */
    protected void onToolbarSwatchReady(int i, int j) {
        LinearLayout playerControls;
        if (i != -1) {
            this.toolbarColor = i;
            playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(j);
    }

    protected void onUserLeaveHint()
    {
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears it again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the action bar as an icon; when the switch is off the entry is
        // removed instead.
        if (shareMenuEnabled == true) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry survives only for expandable lists. A spinner requested before the
        // menu existed is shown now through showRefreshProgress, which needs refreshMenuItem set
        // first.
        if (needRefresh == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showProgress == true) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The menu is finished by the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each dialog is created once per id and reused until removeDialog; its content is filled in
     * onPrepareDialog, which runs on every showDialog.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog alert = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                return alert;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the item and removes the dialog, so the next
                // showDialog creates a fresh one and onPrepareDialog starts a new fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog, including the automatic re-show after recreation, so both dialogs
     * rebuild themselves from fields rather than from views.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // When showingTrackInfo is false the old content is left in place.
                if (showingTrackInfo && trackInfoView != null) {
                    View view;
                    TextView textView;
                    String s;
                    view = trackInfoView.findViewById(R.id.title_text);
                    textView = (TextView) view;
                    if (textView != null) {
                        // An empty or null title falls back to track_has_no_title.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            s = trackInfoTitle;
                        }
                        else
                            s = getString(R.string.track_has_no_title);
                        textView.setText(s);
                    }
                    // Each optional section has a heading, a divider line and a value. All three
                    // are shown only for a non-empty value, otherwise all three are GONE; for
                    // example, an empty year hides the year heading, line and text together.
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    view =  trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);
                            // The scroll is posted because the new description text is not laid
                            // out yet; scrolling at once would be clamped before the content has
                            // its height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Starting the fetch here, not in onContextItemSelected, lets a recreated activity
                // restart it from the saved pendingTrackInfoItem.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams fetch online stream data, local assets read the file's own
                    // tags, and other items are fetched from their URL.
                    if (item.source.isLive()) {
                        // A URL equal to lastBadUrl skips the network and shows the dialog with
                        // empty stream info.
                        if (isNewUrl(item.url)) {
                            pendingTrackInfoItem = item;
                            OnlineTrackInfoTask.ExpansionListener listener = new Audio194410_TrackInfoExpansionListener(this, item);
                            OnlineTrackInfoTask task = new OnlineTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener = new Audio194410_TrackInfoLoadedListener(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String filename = null;
                                String s;
                                s = item.url;
                                // After a recreation the playlist may still be loading; the item
                                // came from this screen's playlist, whose folder is "Audio194410".
                                String folder = playlist != null ? playlist.folder : "Audio194410";
                                if (folder == null || "".equals(folder)) {
                                    filename = s;
                                }
                                else {
                                    // For example, folder "Audio194410" and url "a.mp3" open the
                                    // asset "Audio194410/a.mp3"; a null or empty folder opens the
                                    // url as the asset path.
                                    filename = folder + "/" + s;
                                }
                                // openFd throws an IOException when the asset is missing or stored
                                // compressed. The catch still closes the dialog through
                                // Audio194410_ShowTrackInfoTask.
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio194410_ShowTrackInfoTask(this, item));
                                }
                            }
                        }
                        else {
                            // Non-asset items that are not live go to RemoteTrackInfoTask with the
                            // item's URL.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                }
                else {
                    if (uiHandler != null) {
                        // With no item to look up, the error runnable is posted.
                        uiHandler.post(new Audio194410_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * The running info fetch is cancelled so it cannot call back into this destroyed activity, and
     * the service reference is dropped.
     */
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Menu items use the group id as the action and the item id as the track index, so one handler
     * serves every row; groups 1, 2, 3, 4 and 6 match the entries added in onCreateTrackMenu.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int i = menuItem.getItemId();
        // An item id of -1 carries no track index and goes straight to the base class.
        if (i != -1) {
            String key;
            switch (menuItem.getGroupId()) {
                default:
                    return super.onContextItemSelected(menuItem);

                case 1:
                    if (! ringtoneEnabled)
                        break;
                    // Setting a sound takes two steps. This checks write settings first, and
                    // setAsWithPermission then checks storage permission before setAsRingtone
                    // runs.
                    if (canWriteSettings()) {
                        setAsWithPermission(ACTION_SET_RINGTONE, i);
                        break;
                    }
                    requestWriteSettingsPermission(ACTION_SET_RINGTONE, i);
                    break;

                case 2:
                    if (! notificationEnabled)
                        break;
                    if (canWriteSettings()) {
                        setAsWithPermission(ACTION_SET_NOTIFICATION_SOUND, i);
                        break;
                    }
                    requestWriteSettingsPermission(ACTION_SET_NOTIFICATION_SOUND, i);
                    break;

                case 3:
                    if (! alarmEnabled)
                        break;
                    if (canWriteSettings()) {
                        setAsWithPermission(ACTION_SET_ALARM_SOUND, i);
                        break;
                    }
                    requestWriteSettingsPermission(ACTION_SET_ALARM_SOUND, i);
                    break;

                case 4:
                    // Shares the tapped row's label as plain text. A missing playlist or item
                    // shows a toast and leaves title null, so no share intent starts.
                    if (shareItemEnabled == true) {
                        String title = null;
                        AudioItem item = null;
                        if (playlist != null) {
                            item = playlist.getItem(i);
                            if (item != null) {
                                title = formatItemLabel(item);
                                // The app-name text replaces a label that comes back empty.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppNameUtils.getAppName(this, accentColor));
                                }
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        Intent intent = null;
                        if (title != null) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // actual fetch.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            boolean live = item.source.isLive();
                            pendingTrackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Group 11 downloads with autoplay and group 12 without. Both ignore live or
                // non-downloadable items, and both send an intent to AudioCacheService when the
                // cache service is not bound.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            if (item.isDownloadable()) {
                                if (! item.source.isLive()) {
                                    if (cacheService != null) {
                                        key = item.url;
                                        cacheService.download(key, false, true);
                                    }
                                    else {
                                        Intent intent = new Intent("com.mivorio.dev516013.app667950.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev516013.app667950.extra.FROM_URI", item.url);
                                        intent.putExtra("com.mivorio.dev516013.app667950.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            if (item.isDownloadable()) {
                                if (! item.source.isLive()) {
                                    if (cacheService != null) {
                                        key = item.url;
                                        cacheService.download(key, false, false);
                                    }
                                    else {
                                        Intent intent = new Intent("com.mivorio.dev516013.app667950.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev516013.app667950.extra.FROM_URI", item.url);
                                        intent.putExtra("com.mivorio.dev516013.app667950.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(i);
                            if (audioItem != null)
                                cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case 14:
                    playTrackAt(i);
                    break;

                case 15:
                    playTrackAt(i);
                    break;

                // Pauses only when the row is the current track of the list the service is
                // playing; startPosition and auto resume are reset first.
                case 16:
                    if (audioService != null) {
                        boolean currentTrack = false;
                        if ((playlist != null) && playlist.sameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrent(i)) {
                                currentTrack = true;
                            }
                        }
                        if (currentTrack == true) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Stops under the same current-track condition as the pause above, using the
                // service's stop action.
                case 17:
                    if ((audioService != null)) {
                        boolean isRemoteTrack = false;
                        if ((playlist != null) && playlist.sameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrent(i))
                                isRemoteTrack = true;
                        }
                        if (isRemoteTrack == true) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the current track the service seeks back to 0 and the downloaded flag is
                // cleared. For any other row only the flag is cleared, which needs the cache
                // service. The list is redrawn only when something changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean currentTrack = false;
                        boolean refresh = false;
                        if (playlist.sameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrent(i)) {
                                currentTrack = true;
                            }
                        }
                        if (currentTrack == true) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setDownloaded(playlist.keyAt(i), false);
                            }
                            refresh = true;
                        }
                        else
                        if (cacheService != null) {
                            cacheService.setDownloaded(playlist.keyAt(i), false);
                            refresh = true;
                        }
                        if (refresh == true) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached copy, directly through the bound cache service or else by a
                // DELETE intent to AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.url);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev516013.app667950.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516013.app667950.extra.FROM_URI", item.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
            }
            // Every group reached above counts as handled, even when a condition made it do
            // nothing.
            handled = true;
        }
        else
            handled = super.onContextItemSelected(menuItem);
        return handled;
    }

    protected void onPause()
    {
        super.onPause();
        // Scroll position and current track are stored on every pause, so refreshList can scroll
        // back and the list reopens where it was.
        savePlaybackState();
        configRetained = false;
    }

    protected void onRestart()
    {
        // Only expandable lists react to a restart. EXPANDED starts a fresh expansion and SAVED
        // reloads the file if it is under a day old.
        super.onRestart();
        if (playlistExpandable == true) {
            AdManager.refresh();
            PlaylistManagerStatus status = Audio194410_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED)
                refreshPlaylist();
            else
                if (status == PlaylistManagerStatus.SAVED) {
                    long maxAge = DateUtils.DAY_IN_MILLIS;
                    loadPlaylistFile(maxAge);
                }
        }
    }

    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Play hands this list to the service before sending the play action, so pressing play always
     * switches the service to this screen's list.
     */
    public void onClick(View view) {
        if (view == null)
            return;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        int i = playlist.getCurrentIndex();
                        // The track index sent is the list's current index, or 0 when there is no
                        // list; player type 0 is always sent.
                        intent.putExtra("com.mivorio.dev516013.app667950.extra.TRACK_INDEX", i);
                    }
                    else
                        intent.putExtra("com.mivorio.dev516013.app667950.extra.TRACK_INDEX", 0);
                    intent.putExtra("com.mivorio.dev516013.app667950.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                // When this list is playing, the service moves to the previous or next track
                // itself. Otherwise only the list's cursor moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, for example two
                // taps from OFF give ALL_TRACKS.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;

        }
    }

    public void onSaveInstanceState(Bundle bundle)
    {
        // Keys written here are the ones onCreate reads back; pendingTrackInfoItem is stored only
        // when a fetch is pending.
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is stored and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);

        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", showProgress);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    protected void onStart() {
        super.onStart();

        // The preferred player type is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending blocks a second bind before onServiceConnected. Both flags are reset only in
        // onStop, which unbinds a pending bind too.
        if ((! serviceBound) && (! bindPending)) {
            bindPending = true;
            // The bind intent carries the service's START action and player type 0;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev516013.app667950.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516013.app667950.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the field after unregistering, so every start registers each one exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516013.app667950.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516013.app667950.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516013.app667950.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516013.app667950.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516013.app667950.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                this.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516013.app667950.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516013.app667950.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                this.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516013.app667950.Audio194410.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516013.app667950.Audio194410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516013.app667950.Audio194410.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516013.app667950.Audio194410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516013.app667950.Audio194410.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                this.registerReceiver(playlistReceiver, intentFilter);
        }

        // Refreshes the seek bar at once in case the service is already bound.
        updateSeekBar();
    }

    protected void onStop() {
        super.onStop();
        // Expandable lists are saved on every stop unless the manager is already saving.
        if (playlistExpandable && ! Audio194410_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // A running cache pass is cancelled, since it reads this activity's service fields.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress, and both flags reset, so the next
        // onStart binds again.
        if (serviceBound || bindPending) {
            this.unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views cached in fields are dropped so setTrackTitle and updateSeekBar look them up again
        // after a restart.
        trackTitleView = null;
        seekBar = null;
        // Also clears showProgress, so a stopped screen does not later show a stale spinner.
        hideRefreshProgress();
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the radio items matching the stored modes each time the menu opens, so they follow
        // changes made with the indicator buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemResId = 0;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    itemResId = R.id.shuffle_mode_off;
                else
                    itemResId = R.id.shuffle_mode_on;

                MenuItem checkedItem = subMenu.findItem(itemResId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemResId = 0;
                switch (repeatMode) {
                    case OFF:
                        itemResId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemResId = R.id.repeat_mode_all;
                        break;

                    // A mode without its own item shows as off.
                    default:
                        itemResId = R.id.repeat_mode_off;
                        break;
                }

            MenuItem checkedItem = subMenu.findItem(itemResId);
            if (checkedItem != null)
                checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.share:
                AudioItem item;
                String title;
                Intent intent;
                title = "";
                intent = null;
                // A track loaded in the service wins. Its title becomes "listening to" text unless
                // it is empty or equals no_track, and for a remote item the URL is appended after
                // a space.
                if (audioService != null && audioService.hasTrack() == true) {
                    title = audioService.getTitle();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                    }
                    else
                        title = "";
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String url = currentItem.url;
                        if (title.length() != 0) {
                            title = title + " ";
                        }
                        title = title + url;
                    }
                } else if (playlist != null) {
                    // Without a service track, the list's current row is labelled through
                    // formatItemLabel; index -1 leaves title empty.
                    int i = playlist.getCurrentIndex();
                    if (i != -1) {
                        item = playlist.getCurrentItem();
                        title = formatItemLabel(item);
                    }
                }

                // Any empty result falls back to the app-name text, so a share intent is always
                // sent from this entry.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppNameUtils.getAppName(this, accentColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll state is stored before the list is rebuilt, so refreshList can scroll
                // back to it.
                this.savePlaybackState();
                refreshPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // The shuffle entries leave handled false, so these items are also passed to super
                // below.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            default:
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Only shows a toast; it neither scrolls nor changes the list.
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }
        if (handled == false)
            handled = super.onOptionsItemSelected(menuItem);
        return handled;
    }

    /**
     * The list is published through setCurrentPlaylist before the SAVE intent is sent, so it is
     * already in place when the manager handles the save.
     */
    private void savePlaylist() {
        // This saves the user's last position
        Intent intent = new Intent("com.mivorio.dev516013.app667950.Audio194410.PlaylistManager.action.SAVE", null, this, Audio194410_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME", "Audio194410_playlist.json");
        Audio194410_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index >= 0)
            playTrackAt(index);
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        AudioItem audioItem = null;
        // An invalid index builds no entries. Every other entry uses the row index as its item id,
        // and onContextItemSelected reads it back as the track index.
        if (playlist != null && playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Ringtones only on devices with telephony
            if ((ringtoneEnabled == true) && isCellularCapable() == true) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled == true) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled == true) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled == true) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Asks the manager to load the saved list file. maxAge is passed as MAX_AGE_MILLISECS; the
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev516013.app667950.Audio194410.PlaylistManager.action.LOAD", null, this, Audio194410_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME", "Audio194410_playlist.json");
        intent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Publishes an empty list shell carrying this screen's id and modes, then asks the manager to
     * expand it from the four resource arrays and save it afterwards. The result arrives as
     * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and both hide the spinner shown here.
     */
    private void refreshPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev516013.app667950.Audio194410.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio194410_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio194410/playlist_667950_516013_194410";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio194410_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILES_RES_ID", R.array.Audio194410_track_files);
        intent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio194410_track_titles);
        intent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio194410_track_descriptions);
        intent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio194410_track_types);
        intent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME", "Audio194410_playlist.json");
        intent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    // Moves a newly loaded playlist to the position the service is playing and hands it to the service
    private void syncServicePlaylist(Playlist playlist) {
        // Needs both a service and a list; otherwise nothing happens.
        if (audioService != null && playlist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.checkInitialized();
                // When the service's list neither matches this screen's list nor is sameAs the new
                // one, the service is playing something else and the method returns without
                // handing the list over.
                if (! playingPlaylist.matches(this.playlist)) {
                    if (! playingPlaylist.sameAs(playlist))
                        return;
                    // The service's index is trusted only when its item is the service's current
                    // item. Otherwise the current item is looked up in the new list, first by item
                    // and then by URL; for example, an item found at index 3 by URL makes 3 the
                    // new current index.
                    int i = playingPlaylist.getCurrentIndex();
                    if (i == -1 || !AudioItem.isSameItem(playingPlaylist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            i = playlist.indexOf(currentItem);
                            if (i == -1) {
                                i = playlist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                            i = -1;
                    }
                    // -1 or an index outside the new list leaves its current index unchanged.
                    if (playlist.isValidIndex(i))
                        playlist.setCurrentIndex(i);
                }
                // The new list takes over the service's playback state so rows show it at once.
                playlist.playerState = audioService.getState();
            }
            // Reached whenever the service had no list, or after the index was carried over.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Clears the pending fetch and posts the dialog work to the UI thread, so listeners may call
     * this from any thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        Runnable runnable = new Runnable() {
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String lineSeparator  = System.getProperty("line.separator");
                // With real stream info, the song title is appended to the item title after a
                // blank line; for example, item "Radio" and song "Song" give "Radio", an empty
                // line, then "Song".
                if ((info != null) && (info != ShoutcastInfo.empty())) {
                    if (info.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                    else
                        trackInfoTitle = item.title;
                    // A non-zero streamStatus shows as online; the listener counts and bitrate
                    // follow, one per line.
                    String status = info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                    StringBuilder details = new StringBuilder();
                    details.append(status).append(lineSeparator);
                    details.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator);
                    details.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator);
                    details.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator);
                    details.append(getString(R.string.metadata_bitrate, info.bitrate));
                    trackInfoShoutcast = details.toString();
                }
                else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are cleared, so those sections are hidden for these
                // items.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                // dialog only when it is true.
                showDialog(DIALOG_TRACK_INFO);
                isNewUrl(item.url);
            }
        };
        if (uiHandler != null)
            uiHandler.post(runnable);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service is bound, this screen has a list, and the service's list is
        // sameAs it.
        return (audioService != null) && (playlist != null) && playlist.sameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {

        // The pause button shows only while playing from this list; playback of another list shows
        // the play button.
        boolean thisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (thisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (thisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    void updateSeekBar() {
        // The bar is looked up again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this list; otherwise it is disabled
            // and keeps its old position.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's max is the track duration, so progress values from the service map
                    // directly onto it.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total time.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormat.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // Starts the once-a-second progress chain while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000); // Every 1000 ms or 1 sec
                }
                else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service plays this list;
                        // changes made in code through setProgress are not sent back.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                   public final void onStartTrackingTouch(SeekBar seekbar) {
                   }

                   public final void onStopTrackingTouch(SeekBar seekbar) {
                   }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * The view is looked up lazily and kept; a layout without it makes this a no-op.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * The text is stored even when the view is absent, so it is saved in the bundle and restored
     * in onCreate.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Shows the spinner at once when the menu item exists; otherwise it leaves showProgress set
     * for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            showProgress = false;
        }
        else
            showProgress = true;
    }

    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        showProgress = false;
    }

    void updateTrackInfoViews() {
        // The info views of a newly loaded track open at the top, as showTrackInfo does.
        trackInfoScrollY = 0;
    }

    /**
     * Stores the first fully visible row under listIndex, plus the list's player state and current
     * index, in this activity's private preferences; refreshList reads listIndex to scroll back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, and it is stored as 0.
            if (i == RecyclerView.NO_POSITION)
                i = 0;
            SharedPreferences sharedPrefs = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        i = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", i);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void playTrackAt(int position) {
        // The current index is set before the lookup. If the adapter has no item at position, nothing
        // is sent to the service.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516013.app667950.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                if (! serviceBound) {
                    bindPending = true;
                    // The bind reuses the play intent.
                    this.bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
                else
                    updateSeekBar();
            }
        }
    }

    /**
     * A null URL is never new; for example, if lastBadUrl is "u", isNewUrl("u") is false and any
     * other URL is true.
     */
    private boolean isNewUrl(String url) {
        return (url != null) && (! url.equals(lastBadUrl));
    }

    /**
     * True only with a bound cache service, a non-empty key and a file that exists at the path the
     * service reports for it.
     */
    private boolean cachedFileExists(String key) {
        return (cacheService != null) && (key != null) && (key.length() > 0)
                && new File(cacheService.getFilePath(key)).exists();
    }

    private boolean isCellularCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as capable; only PHONE_TYPE_NONE counts as no telephony.
        return (telephonyManager == null) || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        // The stored name wins and SEQUENTIAL is the default. valueOf throws on a stored name that
        // is not a constant. The fallbacks below run only when no preferences object is returned.
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev516013.app667950.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            String name = sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev516013.app667950.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            // Same lookup as getShuffleMode, with OFF as the default under REPEAT_MODE.
            String name = sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its list, then scrolls to the row
     * stored by savePlaybackState.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio194410));
            else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }
            // A pending start runs only after both the list and the service exist; the flag is
            // cleared either way, so it fires at most once.
            if (refreshPending &&
                    (playlist != null) && (audioService != null)) {
                // Plays the first track only when the service is stopped, or paused on another
                // list. The flag is then cleared.
                boolean thisPlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! thisPlaylist))
                    playTrackAt(0);
                refreshPending = false;
            }
        }
    }

    /**
     * SHUFFLE only recolors the icon; SEQUENTIAL also resets the drawable and uses the highlight
     * color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            Resources res = getResources();
            switch (mode) {
                case SHUFFLE:   // On
                    imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case SEQUENTIAL:    // Off
                    imageView.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the highlight color. ALL_TRACKS uses the
     * same icon and ONE_TRACK the repeat-one icon, both in normalColor, because the last
     * setColorFilter call is the one that stays.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            Resources res = getResources();
            switch (mode) {
                case OFF:
                default:
                    imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Changes the mode on this screen's list and on the service's list. The local list is
     * reshuffled whenever SHUFFLE is chosen.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String title) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Now set it on the service
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when this screen has no list or
                // isSameOrder reports that the two differ in order.
                if (this.playlist == null || (! playlist.isSameOrder(this.playlist)))
                    playlist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences sharedPrefs = this.getSharedPreferences("com.mivorio.dev516013.app667950.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                // The mode is persisted so getShuffleMode returns it on later screens and loads; a
                // null or empty title skips the toast.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (title != null && title.length() > 0) {
            showToast(title);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String title) {
        // Applied to the service, the local list and the indicator, then stored under REPEAT_MODE
        // with an optional toast.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences sharedPrefs = this.getSharedPreferences("com.mivorio.dev516013.app667950.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (title != null && title.length() > 0) {
            showToast(title);
        }
    }

    /**
     * Final step of the sound flow: checks storage, the item and telephony, then passes the item,
     * folder and ringtone type to SetRingtoneService, whose results arrive at SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        // Without mounted storage, any sound type is refused.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An invalid index gives a null item and the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLive())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else {
                        // Ringtones are only set on devices with telephony
                        if ((isCellularCapable() != false) || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev516013.app667950.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev516013.app667950.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev516013.app667950.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (artist, album, year)" using only the non-empty parts, adds the URL for remote
     * items, and wraps the result in listening_to. For example, title "Song", artist "A" and year
     * "1999" give "Song (A, 1999)". An item with no title uses its URL alone.
     */
    private String formatItemLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            boolean hasTitle = title != null && title.length() > 0;
            if (hasTitle) {
                label = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    label = label + " (";
                    if (hasArtist) {
                        label = label + artist;
                        if (hasAlbum) {
                            label = label + ", " + album;
                        }
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        label = label + album;
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        label = label + year;
                    }
                    label = label + ")";
                }
                if (item.isRemote()) {
                    if (label.length() > 0)
                        label = label + " ";
                    label = label + item.url;
                }
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0)
                    label = item.url;
            }
        }
        label = getString(R.string.listening_to, label);
        return label;
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Records the action and index first, so a dialog or system prompt can finish the action
     * later. Storage permission is checked; with it granted, the matching sound is set at once and
     * the pending fields are reset.
     */
    private void setAsWithPermission(final int actionCode, int index) {
        pendingRequestCode = actionCode;
        pendingRequestArg = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio194410.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    actionCode);
            }
        } else {
            switch (actionCode) {
                case ACTION_SET_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case ACTION_SET_NOTIFICATION_SOUND:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ACTION_SET_ALARM_SOUND:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    // Resumes the pending action once the write settings screen returns
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen in
        // requestWriteSettingsPermission.
        final int WRITE_SETTINGS_ACTION = 50;
        if (requestCode == WRITE_SETTINGS_ACTION) {
            if (canWriteSettings()) {
                // With the permission now granted and an action still pending, the storage check
                // runs next; if it was refused, the pending action is dropped.
                if (pendingRequestCode != -1 && pendingRequestArg != -1)
                    setAsWithPermission(pendingRequestCode, pendingRequestArg);
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the pending track only when the first result is a grant; any result, including a
     * denial, clears the pending fields afterwards.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ACTION_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case ACTION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ACTION_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Stores the pending action, then asks the user before opening the system write-settings
     * screen; the answer comes back through onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(final int actionCode, int index) {
        pendingRequestCode = actionCode;
        pendingRequestArg = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        final int WRITE_SETTINGS_ACTION = 50;
                        Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI limits the settings screen to this app's package.
                        writeSettings.setData(Uri.parse("package:com.mivorio.dev516013.app667950"));
                        startActivityForResult(writeSettings, WRITE_SETTINGS_ACTION);
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, cancelListener);
    }

    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button id it receives.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API level 23 write settings needs no runtime grant, so it counts as allowed.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (! Settings.System.canWrite(this))
                canWrite = false;
        }
        return canWrite;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String type;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return type;
    }
}
