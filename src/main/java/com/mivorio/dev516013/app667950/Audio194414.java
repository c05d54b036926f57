/*
 * Runs a screen that lists one fixed set of audio tracks and plays them through a bound
 * AudioService, while an AudioCacheService tracks download and playback status per track URL. The
 * playlist either comes straight from four resource arrays or is loaded, expanded and saved by
 * Audio194414_PlaylistManager through intents, with the results coming back as broadcasts to
 * PlaylistManagerReceiver, which hands the list to the adapter and the service. onStart binds the
 * player and registers three receivers, onStop saves and undoes all of it, and
 * AudioServiceReceiver keeps the seek bar, time labels, title and play/pause buttons in step with
 * playback. Long-press menus route each track to info dialogs, cache actions, sharing or setting
 * it as a system sound behind the write-settings and storage permission checks. Shuffle and repeat
 * modes persist in shared preferences and are reapplied to every new playlist.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Besides being the activity, it is the click listener for the transport buttons and the adapter's
 * listener for row taps and row long-press menus, so the adapter calls back into onTrackClick and
 * onCreateTrackMenu.
 */
@SuppressWarnings("unused")
public class Audio194414 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    // Statics
    private static MivorioActivity.NavigationHelper sNavigationHelper = new MivorioActivity.NavigationHelper();
    private static boolean sAutoPlay = true;

    /**
     * -1 means not resolved yet; onCreate replaces it with the app default color, and it is passed
     * to AppNameUtils.getAppName when building fallback share text.
     */
    int defaultColor = -1;

    // Members
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next service connection or refreshAdapter call starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Background reconciliation of cache state; onStop cancels it and drops the reference.
     */
    private PlaylistSyncTask playlistSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader activeCacheLoader;

    /**
     * These flags decide which long-press entries onCreateTrackMenu adds, and each handler checks
     * its flag again before acting.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the toolbar or is removed.
     */
    private boolean shareMenuEnabled = true;

    private Playlist playlist;

    private AudioService audioService;
    /**
     * serviceBound is set on connection; serviceBinding is set before bindService returns a
     * connection, so onStart never binds twice and onStop unbinds in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set on cache service connection; while null, delete and download requests fall back to
     * intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Created with the activity, so posted runnables run on the main thread; used to change
     * dialogs from outside the dialog callbacks that are running.
     */
    private final Handler handler = new Handler();

    // Controls

    private SeekBar progressBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton pauseButton;
    private ImageButton playButton;

    // Members for dialogs

    /**
     * ID for track info dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * ID for get track info dialog.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * True while the track info dialog should show data; onPrepareDialog fills it only when set,
     * the OK and cancel handlers clear it, and it survives recreation through the saved state.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved in onSaveInstanceState and reapplied when the
     * description is shown; set to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold what the info dialog shows; empty or null fields hide their
     * section, and all six are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; parcelled into the saved state so the lookup restarts
     * after recreation, and cleared when a lookup ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Non-null only while a lookup runs; result handlers act only if it is still set, so nulling
     * it on cancel or destroy makes late results be ignored.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * The uri compared in isDifferentFromLastUrl; saved under "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * Last text written to the title view; saved and restored, and compared with the no-track text
     * when playback stops.
     */
    private String statusText;

    /**
     * True when the track list must be built by the playlist manager instead of read straight from
     * resources; gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Toolbar refresh item; null when the menu is not created yet or the refresh action is
     * removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers that the refresh spinner was requested while no menu item existed, so
     * onCreateOptionsMenu can show it later; also survives recreation.
     */
    private boolean progressRunning;
    /**
     * Whether the toolbar keeps the refresh action; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Asks the playlist manager to load the saved playlist file if it is not older than lifetime
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long lifetime) {
        Intent intent = new Intent("com.mivorio.dev516013.app667950.Audio194414.PlaylistManager.action.LOAD", null, Audio194414.this, Audio194414_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.MAX_AGE_MILLISECS", lifetime);
        startService(intent);
    }

    /**
     * Looks the view up lazily and caches it, skipping the update if the layout has no such view.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Called when the user Long clicks on a track in the list.
     * position Position of track clicked in playlist
     * menu Context menu to add options to.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each entry carries the track position as its item id and its action as the group id,
        // which is how onContextItemSelected recovers both. Nothing is added for an invalid
        // position, and the info entry needs an actual item.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // A ringtone entry is offered only on devices with a phone radio, matching the
                // refusal in setRingtoneFromItem.
                if (contextRingtoneEnabled && hasTelephony()) {
                    menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (contextNotificationEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (contextAlarmEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (contextShareEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Handle the context menu selection.
     * item The menu item that was selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position comes back from the item id set in onCreateTrackMenu; an id of -1 or an
        // unknown group falls through to the base class, while every handled group returns true.
        int position = item.getItemId();
        if (position != -1) {
            switch(item.getGroupId()) {
                // Only records the track and opens the progress dialog; onPrepareDialog starts the
                // actual lookup from pendingTrackInfoItem.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                // From Android 6.0 changing system sounds needs the write-settings grant; without
                // it the user is sent to the system settings screen and onActivityResult resumes
                // the same request and position.
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (contextRingtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSIONS_REQUEST_FOR_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_FOR_RINGTONE, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (contextNotificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSIONS_REQUEST_FOR_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_FOR_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    if (contextAlarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSIONS_REQUEST_FOR_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_FOR_ALARM_SOUND, position);
                        }
                    }
                    break;
                // Uses the bound cache service directly when available, otherwise sends the delete
                // as a service intent with the track URL.
                case CONTEXT_MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                            } else {
                                Intent itemDeletingIntent = new Intent("com.mivorio.dev516013.app667950.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                itemDeletingIntent.putExtra("com.mivorio.dev516013.app667950.extra.FROM_URI", audioItem.url);
                                startService(itemDeletingIntent);
                            }
                        }
                    }
                    break;
                // Downloads with the autoplay flag set, in contrast to the download-only group
                // below; live sources and non-downloadable items are skipped.
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev516013.app667950.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev516013.app667950.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev516013.app667950.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev516013.app667950.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev516013.app667950.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev516013.app667950.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_PLAY:
                    playTrackAt(position);
                    break;
                case CONTEXT_MENU_GROUP_RESUME:
                    playTrackAt(position);
                    break;
                // Acts only when the service is playing this playlist and the chosen row is its
                // current track; start position and auto-resume are reset so the stopped track
                // does not resume from a saved point.
                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                // For the current track of this playlist the player seeks to 0 as well; for any
                // other row only the stored cache progress is reset, which needs the bound cache
                // service. Rows are redrawn only when something changed.
                case CONTEXT_MENU_GROUP_RESET_POINT:
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.keyAt(position), 0);
                            }
                            needRefresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.keyAt(position), 0);
                                needRefresh = true;
                            }
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Shares a plain-text "listening to" line built from the track's metadata, falling
                // back to the app name when the description is empty; a missing item or playlist
                // shows an error toast instead.
                case CONTEXT_MENU_GROUP_SHARE:
                    if (contextShareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String trackDescription = describeTrack(audioItem);
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, AppNameUtils.getAppName(this, defaultColor));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        // Entries without a position id are left to the base class.
        return super.onContextItemSelected(item);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Clearing the flag stops the dialog from being rebuilt with data
                            // after a recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling nulls trackInfoTask, so a result that still arrives is
                        // dropped by the listener's null check; removeDialog makes the next
                        // showDialog create a fresh dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would be limited by the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GET_TRACK_INFO:
                // Live streams are queried online unless their URL equals lastBadUrl, in which
                // case the dialog opens at once with empty stream info; other tracks are read from
                // assets or fetched remotely.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // Stream track: only look it up if it differs from the last page that failed.
                        if (isDifferentFromLastUrl(item.url)) {
                            pendingTrackInfoItem = item;
                            // TrackInfoExpansionListener receives this activity and the item, and
                            // the online result is shown through showTrackInfo.
                            OnlineTrackInfoTask.ExpansionListener listener = new TrackInfoExpansionListener(this, item);
                            OnlineTrackInfoTask task = new OnlineTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.url);
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;
                        // Only acts while trackInfoTask is still set, so results after cancel are
                        // ignored. With null info it falls back to the item's title and
                        // description and blanks the other fields; stream status is always blank
                        // for these tracks.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo info) {
                                if (trackInfoTask != null) {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    if (info != null) {
                                        trackInfoTitle = info.title;
                                        trackInfoAlbum = info.album;
                                        trackInfoArtist = info.artist;
                                        trackInfoYear = info.year;
                                        trackInfoDescription = info.description;
                                    } else {
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                    }
                                    trackInfoShoutcast = "";
                                    showingTrackInfo = true;
                                    trackInfoScrollY = 0;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            }
                        };
                        // Asset tracks are read through a file descriptor opened here on the main
                        // thread, and the task parses it in the background.
                        if (item.isAsset()) {
                            // Asset track
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;

                            String filename = item.url;
                            // The URL is relative to the playlist folder: with folder
                            // "Audio194414" and URL "a.mp3" the asset opened is
                            // "Audio194414/a.mp3"; an empty folder leaves the URL as it is.
                            try {
                                // The playlist may still be loading after a recreation; the item
                                // came from this screen's playlist, whose folder is "Audio194414".
                                String playlistDir = playlist != null ? playlist.folder : "Audio194414";
                                if (playlistDir != null && !"".equals(playlistDir)) {
                                    filename = playlistDir + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(afd);
                            }
                            catch (IOException eio) {
                                eio.printStackTrace();
                                trackInfoTask = null;

                                // Don't need track info reference anymore.
                                pendingTrackInfoItem = null;

                                // Dialog removal and the toast are posted because this runs inside
                                // the preparation of the very dialog being removed.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            Toast.makeText(Audio194414.this, R.string.getting_track_info_failed, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.url);
                        }
                    }
                }
                else {
                    // Without a pending item there is nothing to look up, so an error runnable is
                    // posted instead.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Clears the lookup state at once, then on the main thread replaces the progress dialog with
     * the info dialog. With stream info the title gains the current song after a blank line, for
     * example "Station" and "Song" give "Station", two line separators, then "Song", and the
     * status block lists online state, listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String lineSeparator = System.getProperty("line.separator");
                    // The comparison with ShoutcastInfo.empty() is by reference, so only that
                    // exact object counts as no data.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder statusStringBuilder = new StringBuilder();
                        // Any non-zero streamStatus reads as online; 0 reads as offline.
                        if (shoutcastInfo.streamStatus != 0) {
                            statusStringBuilder.append(getString(R.string.metadata_status_online));
                        }
                        else {
                            statusStringBuilder.append(getString(R.string.metadata_status_offline));
                        }
                        statusStringBuilder.append(lineSeparator);
                        statusStringBuilder.append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
                        statusStringBuilder.append(lineSeparator);
                        statusStringBuilder.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
                        statusStringBuilder.append(lineSeparator);
                        statusStringBuilder.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
                        statusStringBuilder.append(lineSeparator);
                        statusStringBuilder.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
                        trackInfoShoutcast = statusStringBuilder.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Live tracks have no artist, album or year fields, so those are blanked
                    // rather than kept from an earlier lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Set the flag so onPrepareDialog will add info to display dialog
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastUrl(item.url);
                }
            });
        }
    }

    /**
     * True only for a non-null uri different from lastBadUrl; a null uri always gives false.
     */
    private boolean isDifferentFromLastUrl(String url) {
        boolean result = false;
        if (url != null) {
            if (!url.equals(lastBadUrl)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Reconciles cache entries for every track with what exists on disk and what the player is
     * doing, and reports whether anything changed. The activity field must be set before execute,
     * since doInBackground reads it without a check.
     */
    final class PlaylistSyncTask extends AsyncTask {
        Audio194414 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needsNotification = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When downloads are not kept, hasFile stays false, so every entry marked
                // downloaded is unmarked.
                boolean keepFiles = CachePolicy.keepsDownloads();
                boolean autoDownload = CachePolicy.autoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingList = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared against
                    // instead of a real item.
                    AudioItem playingItem = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    // The loop stops at the next track once the task is cancelled.
                    for (int i=0; i<len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.url;
                            boolean isPlayingTrack = item.isSameAs(playingItem);
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    boolean hasFile = false;
                                    if (keepFiles) {
                                        if (activity.audioCacheService != null) {
                                            if (key != null && key.length() > 0) {
                                                File file = new File(activity.audioCacheService.getFilePath(key));
                                                if (file.exists()) {
                                                    hasFile = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!hasFile) {
                                        // File may have been deleted. Stop indicating downloaded.
                                        activity.audioCacheService.setDownloaded(key, false);
                                        needsNotification = true;
                                    }
                                }

                                CacheItem.Status status = cacheItem.status;
                                // Queued entries start downloading when auto-download is on,
                                // unless the track is live or not downloadable.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.source.isLive()) {
                                            activity.audioCacheService.download(item.url, false, false);
                                        }
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!isPlayingList || !isPlayingTrack) {
                                        activity.audioCacheService.setStatus(key, CacheItem.Status.STOPPED);
                                        needsNotification = true;
                                    }
                                }
                            }
                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in other player states it is
                            // left unchanged.
                            if (isPlayingList) {
                                if (isPlayingTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(key, CacheItem.Status.STREAMING);
                                            needsNotification = true;
                                        } else {
                                            activity.audioCacheService.setStatus(key, CacheItem.Status.PLAYING);
                                            needsNotification = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.Status.PAUSED);
                                        needsNotification = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Just check if files should be deleted
                    int len = activity.playlist.size();
                    for (int i=0; i<len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.url;
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    boolean hasFile = false;
                                    if (keepFiles) {
                                        if (activity.audioCacheService != null) {
                                            if (key != null && key.length() > 0) {
                                                File file = new File(activity.audioCacheService.getFilePath(key));
                                                if (file.exists()) {
                                                    hasFile = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!hasFile) {
                                        // File may have been deleted. Stop indicating downloaded.
                                        activity.audioCacheService.setDownloaded(key, false);
                                        needsNotification = true;
                                    }
                                }
                            }
                        }

                    }
                }
            }
            // True when at least one cache entry was changed, which tells onPostExecute to redraw
            // the rows.
            return Boolean.valueOf(needsNotification);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread and skips the redraw once the task is cancelled or no entry
            // changed.
            Boolean refresh = (Boolean)result;
            if (!isCancelled()) {
                if (refresh && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * True only when a service is known and it holds a playlist that sameAs reports equal to this
     * screen's list; playback broadcasts and seek handling depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.sameAs(audioService.getPlaylist());
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * highlightColor -1 means derive the active color as the contrast of the toolbar theme's
     * primary color; otherwise it is used as given. The inactive color is a blend of that primary
     * with the active color, or the active color itself when the theme attribute is missing.
     * Shuffle and repeat get the inactive tint here and are retinted by their indicator methods.
     */
    private void applyToolbarColors(int highlightColor) {
        if (highlightColor == -1) {
            int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                int colorPrimary = ThemeUtils.getThemeColor(this, themeID);
                activeColor = ThemeUtils.contrastColor(colorPrimary);
            }
        } else {
            activeColor = highlightColor;
        }

        inactiveColor = activeColor;
        int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeID != 0) {
            int colorPrimary = ThemeUtils.getThemeColor(this, themeID);
            inactiveColor = ThemeUtils.blendColor(colorPrimary, activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Starting tints used until applyToolbarColors runs from onCreate or the swatch callback.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * The playlist goes to the manager through its static current-playlist slot rather than the
     * intent; only the file name travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516013.app667950.Audio194414.PlaylistManager.action.SAVE", null, Audio194414.this, Audio194414_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio194414_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio194414_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind that has not connected yet, since bindService has
            // already registered the connection.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle and updateSeekBar look them up again; a
        // null title view also lets updateSeekBar reset the title from the service.
        trackTitleView = null;
        progressBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev516013.app667950.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra(PLAYER_TYPE, 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app667950.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516013.app667950.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516013.app667950.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516013.app667950.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516013.app667950.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app667950.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516013.app667950.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app667950.Audio194414.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516013.app667950.Audio194414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516013.app667950.Audio194414.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516013.app667950.Audio194414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516013.app667950.Audio194414.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED reads the
     * state name and updates buttons, seek bar, time label and blinking, then redraws the rows;
     * valueOf throws if the state extra is missing or unknown.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev516013.app667950.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.STATE");
                    intent.getIntExtra(PLAYER_TYPE, 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state) {
                        // A new track is starting: take its title, show pause, stop blinking and
                        // reset progress to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Blinking the elapsed time marks the paused state.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        // updateSeekBar reads duration and position and starts the one-second
                        // progress updates.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Resets progress and time; the title is cleared unless it currently shows
                        // the no-track text.
                        case Stopped:
                            if (progressBar == null) {
                                progressBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev516013.app667950.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev516013.app667950.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev516013.app667950.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.NOW_PLAYING_TEXT");
                    if (message == null || message.length() == 0) {
                        message = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    message = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(message);
                } else if ("com.mivorio.dev516013.app667950.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev516013.app667950.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the elapsed-time label between visible and invisible; the state changes
     * above stop it and force the label visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Sets the mode on this screen's list and on the service's list, shuffling each when switching
     * to SHUFFLE. The service list is skipped when isSameOrder says it already has the newly
     * shuffled local order, so the two stay in step. The mode is then shown, committed to
     * preferences and optionally announced in a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!currentPlaylist.isSameOrder(playlist)) {
                        currentPlaylist.shuffle();
                    }
                } else {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev516013.app667950.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_NAME, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and on this screen's list, updates the indicator and commits
     * the mode name to preferences, showing the message only when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev516013.app667950.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_NAME, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored name wins, defaulting to SEQUENTIAL; valueOf throws on an unknown stored name and
     * never returns null, so the later fallbacks run only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retval = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev516013.app667950.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            retval = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE_NAME, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            } else if (audioService != null) {
                retval = audioService.getShuffleMode();
            } else {
                retval = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retval;
    }

    /**
     * Same lookup as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode retval = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev516013.app667950.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            retval = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_NAME, Playlist.RepeatMode.OFF.name()));
        }
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.repeatMode;
            } else if (audioService != null) {
                retval = audioService.getRepeatMode();
            } else {
                retval = Playlist.RepeatMode.OFF;
            }
        }
        return retval;
    }

    /**
     * Builds the title with whatever of album, artist and genre exist in parentheses, for example
     * title "Song", album "LP", genre "Jazz" and no artist give "Song (LP, Jazz)". Remote tracks
     * get their URL appended after a space, a track without a title uses only its URL, and the
     * result is wrapped in the listening-to string.
     */
    private String describeTrack(AudioItem item) {
        String retval = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            boolean hasAlbumTitle = false;
            if (item.album != null && item.album.length() > 0) {
                hasAlbumTitle = true;
            }
            boolean hasArtist = false;
            if (item.artist != null && item.artist.length() > 0) {
                hasArtist = true;
            }
            boolean hasGenre = false;
            if (item.genre != null && item.genre.length() > 0) {
                hasGenre = true;
            }
            retval = item.title;
            if (hasAlbumTitle || hasArtist || hasGenre) {
                retval += " (";
                if (hasAlbumTitle) {
                    retval += item.album;
                    if (hasArtist) {
                        retval += ", " + item.artist;
                    }
                    if (hasGenre) {
                        retval += ", " + item.genre;
                    }
                } else if (hasArtist) {
                    retval += item.artist;
                    if (hasGenre) {
                        retval += ", " + item.genre;
                    }
                } else if (hasGenre) {
                    retval += item.genre;
                }
                retval += ")";
            }
            if (item.isRemote()) {
                if (retval.length() > 0) {
                    retval += " ";
                }
                retval += item.url;
            }
        } else if (item != null && item.url != null && item.url.length() > 0) {
            retval = item.url;
        }
        return getString(R.string.listening_to, retval);
    }

    /**
     * Also records the text in statusText, which is saved with the instance state and compared
     * against the no-track text on stop.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Re-finds the seek bar each time and enables it only while the service plays this playlist. A
     * loaded track sets the maximum to its duration, shows position and duration, reading -1 as
     * 0:00, and starts the one-second updater while playing.
     */
    void updateSeekBar() {
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    progressBar.setMax(max);
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // Only user drags seek, and only when the service plays this playlist;
                // programmatic progress updates report fromTouch false and are ignored.
                progressBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekbar) {

                    }

                    public void onStopTrackingTouch(SeekBar seekbar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
            }
        }
    }

    /**
     * Counts a device as having telephony unless a telephony service exists and reports
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Refreshes the bar and elapsed time, then reschedules itself one second later while the
     * player keeps playing; it stops once playback stops or onStop clears progressBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * On connect it takes the service from the binder's reference, syncs the seek bar and
     * blinking, and reconciles playlists. An empty service list receives this screen's list; a
     * list sameAs this one is adopted as the shared instance so current index and state agree; a
     * different list is left playing.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((LocalBinder)binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.sameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A refresh that waited for the service now starts the first track.
                if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; the service reference stays until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connecting loads the persisted cache for this screen from its own data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder)binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.loadCache("Audio194414_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            activeCacheLoader = null;
        }
    };

    /**
     * Marks the index as current, fetches the item through the adapter and, when a service exists,
     * makes this playlist the service's and sends a play intent with the track index. An unbound
     * service is bound again with the same intent; otherwise the seek bar is refreshed at once.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio194414.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516013.app667950.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Nulling the cached title view makes updateSeekBar refresh the title from the
                // service.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Called when the user clicks on a track in the list.
     */
    @Override
    public void onTrackClick(final int position){
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistManagerStatus status = Audio194414_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return sNavigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int highlightColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout topView = (LinearLayout)findViewById(R.id.music_controls);
            if (topView != null) {
                topView.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(highlightColor);
    }

    /**
     * Whether the blinking current time is shown on the next blink step.
     */
    private boolean blinkOn = false;

    /**
     * Request and track index waiting for a permission answer.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Group ids of the long-press entries; they must stay distinct because onContextItemSelected
     * dispatches on the group alone while the item id carries the position.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_POINT = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Request codes for storage permission prompts, one per system sound type, so
     * onRequestPermissionsResult knows which sound to set; the write-settings code identifies the
     * return from the system settings screen.
     */
    private static final int PERMISSIONS_REQUEST_FOR_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_FOR_ALARM_SOUND = 3;
    private static final int PERMISSIONS_REQUEST_FOR_WRITE_SETTINGS = 50;

    /**
     * Hands a newly loaded playlist to the service, keeping the current track if the service plays the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                // Callers assign the new list to playlist before calling, so this compares the
                // service's list with the new one; a match needs no remapping.
                Playlist.checkInitialized();
                if (!currentServicePlaylist.matches(playlist)) {
                    // The service is playing some other list, so it keeps it.
                    if (!currentServicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    // The stored index is kept if the item there is still the service's current
                    // item; otherwise the current item is searched in the new list by item and
                    // then by URL, leaving -1 when not found.
                    int playingIndex = currentServicePlaylist.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.isSameItem(currentServicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playingIndex = newPlaylist.indexOf(currentItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The new list inherits the player's state so rows show the correct status.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the manager's outcomes: loaded or expanded lists get the stored modes, are synced
     * with the service and shown; a failed load falls back to expanding from resources; expanding
     * errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Decided before playlist is replaced: true when the service exists and either has no
            // list or plays the current one, false without a service.
            boolean updateApplicationPlaylist = true;
            if (audioService != null) {
                if (audioService.getPlaylist() != null) {
                    if (!audioService.getPlaylist().sameAs(playlist)) {
                        updateApplicationPlaylist = false;
                    }
                }
            } else {
                updateApplicationPlaylist = false;
            }
            if ("com.mivorio.dev516013.app667950.Audio194414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio194414_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Loaded lists are saved back through the manager; expanded ones are saved by
                    // the manager because expandPlaylist asks for saving after expanding.
                    savePlaylist();
                    if (updateApplicationPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516013.app667950.Audio194414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev516013.app667950.Audio194414.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio194414_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateApplicationPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev516013.app667950.Audio194414.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistManagerStatus status = null;
                String statusName = intent.getStringExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status name is not a known constant.
                    status = PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516013.app667950.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516013.app667950.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Same file name for loading, saving and expanding, so each step works on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio194414_playlist.json";

    private static final String PLAYER_TYPE = "com.mivorio.dev516013.app667950.extra.PLAYER_TYPE";
    private static final String PLAYLIST_MODE_NAME = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_NAME = "REPEAT_MODE";
    /**
     * Keys in the activity's own preferences, separate from the named preferences file that holds
     * shuffle and repeat modes.
     */
    private static final String KEY_LIST_POSITION = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    private int toolbarSwatchColor;

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Builds an empty playlist with this screen's id, modes and owner, hands it to the manager
     * through its static slot and asks it to fill the list from the four resource arrays, save it
     * and broadcast PLAYLIST_EXPANDED; the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev516013.app667950.Audio194414.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio194414_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio194414/playlist_667950_516013_194414";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = this.getClass().getName();
        Playlist pl = builder.build();
        Audio194414_PlaylistManager.setCurrentPlaylist(pl);
        expandIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILES_RES_ID", R.array.Audio194414_track_files);
        expandIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio194414_track_titles);
        expandIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio194414_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio194414_track_types);
        expandIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Does nothing before the layout manager exists; player state and current track are stored
     * only when a playlist exists, and commit writes them synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible and is stored as 0, which refreshAdapter
            // scrolls back to.
            int listIndexToSave = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndexToSave == RecyclerView.NO_POSITION) {
                listIndexToSave = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_POSITION, listIndexToSave);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == PERMISSIONS_REQUEST_FOR_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Before Android 6.0 there is no separate write-settings grant, so this reports true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(Audio194414.this);
        }
        return result;
    }

    /**
     * Records the sound type and track so the request survives the trip to the settings screen; OK
     * opens the system write-settings page for this package, any other answer or cancel clears
     * them.
     */
    private void requestWriteSettingsPermission(int requestId, int trackIndex) {
        pendingPermissionRequest = requestId;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516013.app667950"));
                        Audio194414.this.startActivityForResult(intent, PERMISSIONS_REQUEST_FOR_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second gate: storage write permission. Without it a rationale dialog or the system prompt is
     * shown, using the sound type as request code; with it the sound is set immediately and the
     * pending request is cleared.
     */
    private void setRingtoneWithPermission(int requestId, int trackIndex) {
        pendingPermissionRequest = requestId;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Audio194414.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio194414.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio194414.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio194414.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
            }
        } else {
            // Unknown request ids set nothing but still clear the pending request.
            switch (requestId) {
                case PERMISSIONS_REQUEST_FOR_RINGTONE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_FOR_NOTIFICATION_SOUND:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_FOR_ALARM_SOUND:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Needs mounted external storage, a playlist and a valid item. Live streams are refused, and
     * so are ringtones on devices without telephony; otherwise SetRingtoneService gets the item,
     * the playlist folder and the sound type.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516013.app667950.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev516013.app667950.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516013.app667950.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String retval;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                retval = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                retval = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                retval = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return retval;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reuses one Toast, so rapid toggles replace the shown text instead of queueing toasts; empty
     * or null messages show nothing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Without a menu item yet, the request is remembered in progressRunning and
     * onCreateOptionsMenu shows the spinner when the item appears.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRunning = false;
    }

    /**
     * Initialize the activity's options menu.
     * menu The Menu to initialize.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                retval = true;
                break;
            case R.id.share:
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getTitle();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    description = describeTrack(audioItem);
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppNameUtils.getAppName(this, defaultColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);

                retval = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                retval = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;
        }

        return retval || super.onOptionsItemSelected(item);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved position. A pending refresh plays the first track when the player is stopped, or
     * paused on another list, and is cleared either way.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(Audio194414.this, Audio194414.this,
                        Audio194414.this, playlist, R.layout.audio_list_row_audio194414));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt(KEY_LIST_POSITION, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean isPlayingList = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {
                    playTrackAt(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio194414_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the id defined in the music_controls layout on the inflated root.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list size does not depend on its content, which lets RecyclerView skip relayout of
        // the list itself on item changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppNameUtils.getDefaultColor(this);
        }

        boolean needTrackInfoDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // A lookup that was in progress is restarted by reopening its progress dialog.
            AudioItem audioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (audioItem != null) {
                pendingTrackInfoItem = audioItem;
                needTrackInfoDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored text is written straight to the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingPlaylistRefresh = false;

        if (!Audio194414_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio194414_track_types, R.array.Audio194414_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load any saved playlist regardless of age while track info is shown or pending.
                long maxExpandPeriod = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || needTrackInfoDialog) {
                    maxExpandPeriod = 0;
                }
                startPlaylistLoad(maxExpandPeriod);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio194414/playlist_667950_516013_194414";
                builder = builder
                        .withResources(this, R.array.Audio194414_track_files,
                        R.array.Audio194414_track_titles,
                        R.array.Audio194414_track_descriptions,
                        R.array.Audio194414_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = this.getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the flags are computed here, because the manager's broadcast will
            // bring the list itself.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio194414_track_types, R.array.Audio194414_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio194414_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // First pass uses theme-derived colors; the swatch callback may repaint later.
        applyToolbarColors(-1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_FOR_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_FOR_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One click listener serves both buttons and tells them apart by the button id it receives.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = 0;
                        if (playlist != null) {
                            index = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.mivorio.dev516013.app667950.extra.TRACK_INDEX", index);
                        intent.putExtra(PLAYER_TYPE, 0);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch(repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Shows the pause button while this playlist is playing, otherwise the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            // A player busy with another list still shows the play button here.
            if (!isPlayingThisPlaylist()) {
                playing = false;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and uses the active tint; every other mode resets the shuffle
     * icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes get the plain icon with the inactive tint, ALL_TRACKS the plain icon
     * with the active tint, and ONE_TRACK the single-track icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
}
