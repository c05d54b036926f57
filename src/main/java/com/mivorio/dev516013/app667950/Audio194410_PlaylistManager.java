/*
 * A background service that loads, expands and saves one shared playlist, reporting each step
 * through a status kept in shared preferences and through broadcasts. LOAD, EXPAND and SAVE
 * intents run one at a time on the IntentService worker thread in onHandleIntent. CANCEL is caught
 * in onStartCommand on the main thread, where it sets a flag, marks the active loader or expander
 * cancelled and stops the service. A successful load or expansion replaces the static current
 * playlist before its broadcast goes out, so receivers can read it through getCurrentPlaylist.
 */
package com.mivorio.dev516013.app667950;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio194410_PlaylistManager extends IntentService {
    /**
     * The worker thread sets this and onStartCommand and onDestroy read it on the main thread,
     * hence volatile. The same field also holds the loader for a save.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Shared across the process. A successful load or expansion writes it, and EXPAND and SAVE
     * requests read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status written, used for broadcast extras and by onDestroy.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * A CANCEL intent raises this flag; LOAD checks it after loading and EXPAND checks it before
     * expanding.
     */
    private volatile boolean cancelRequested = false;

    public Audio194410_PlaylistManager() {
        super (Audio194410_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * Returns UNKNOWN when nothing has been stored. Enum.valueOf throws IllegalArgumentException
     * if the stored text is not a status name.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper wrapper) {
        // The default state if it has never been written
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;

        // Read the status from the shared preferences
        SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev516013.app667950.Audio194410.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }

        return result;
    }
    static void setCurrentPlaylist(Playlist currentPlaylist) { Audio194410_PlaylistManager.currentPlaylist = currentPlaylist; }

    private void writeStatus(PlaylistManagerStatus newStatus) {
        // The field is updated first, so broadcastError and onDestroy see the new status even when
        // preferences are unavailable.
        status = newStatus;

        // Write the status to the shared preferences
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app667950.Audio194410.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so the stored status is in place before any
                // broadcast that follows.
                edit.commit();
            }
        }

    }

    /**
     * Receivers tell failure kinds apart by the STATUS extra, which carries the status written
     * just before this call.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.mivorio.dev516013.app667950.Audio194410.PlaylistManager.broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            messageIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            messageIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(messageIntent);
    }

    private Playlist loadPlaylist(String filename, long maxAgeForPlaylist) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the playlist's age is measured from when
                // the request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without writing any status; a failed one writes
                // ERROR_LOADING.
                if (!loader.isCancelled()) {
                    if (!loader.isFailed()) {
                        // Has the playlist expired?
                        long age = now - loader.timestamp;
                        // A max age of zero or less turns expiry off, and a timestamp in the
                        // future counts as stale. With the one-day default of 86,400,000 ms, a
                        // playlist saved 25 hours earlier has an age of 90,000,000 and is skipped.
                        if (maxAgeForPlaylist > 0 && (age < 0 || age > maxAgeForPlaylist)) {
                            // It is older than we want it to be, skip it!
                            writeStatus(PlaylistManagerStatus.STALE);
                        } else {
                            playlist = loader.toPlaylist(this);
                            writeStatus(PlaylistManagerStatus.FRESH);
                        }
                    } else {
                        writeStatus(PlaylistManagerStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                writeStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                writeStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        // The result is null when the load was cancelled, stale, failed, not found or threw; the
        // status written tells these cases apart.
        return playlist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistManagerStatus status = readStatus(wrapper);
        return status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistManagerStatus status = readStatus(wrapper);
        // EXPANDING counts as loading here and as saving in isSaving, because an EXPAND request
        // can end by saving its result.
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistManagerStatus status = readStatus(wrapper);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Unless a save is under way, cancel a running load now
        if (status != PlaylistManagerStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516013.app667950.Audio194410.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written first, so anything polling the status sees the request as
                // active before the file is read.
                writeStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME");
                 // a day is the default expiration
                final long maxAgeForPlaylist = intent.getLongExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeForPlaylist);
                    // Any cancel signal wins over the load result, and a playlist that did load is
                    // then dropped.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        writeStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction("com.mivorio.dev516013.app667950.Audio194410.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so a receiver calling
                            // getCurrentPlaylist gets the new one.
                            currentPlaylist = playlist;
                            messageIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(messageIntent);
                        }
                    } else {
                        // The playlist could not be loaded
                        Intent messageIntent = new Intent();
                        messageIntent.setAction("com.mivorio.dev516013.app667950.Audio194410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is STALE, NOT_FOUND or ERROR_LOADING.
                        messageIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.STATUS", status.name());
                        messageIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(messageIntent);
                    }
                } else {
                    // A null or empty filename fails at once, without creating a loader.
                    writeStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev516013.app667950.Audio194410.PlaylistManager.action.EXPAND".equals(action)) {
                writeStatus(PlaylistManagerStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // The id is kept so that later error broadcasts can name the playlist.
                    String newPlaylistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist;
                    // A cancel that came before expanding is reported here alone
                    boolean cancelledBeforeExpanding = cancelRequested;
                    if (cancelledBeforeExpanding) {
                        writeStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Using a playlist expander, re-write the track entries.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.type);
                            if (expander != null) {
                                // Read the track entries from the resource arrays
                                String contentFilenames[];
                                String trackTitles[];
                                String trackDescriptions[];
                                String trackTypes[];

                                // Each id must name a string array resource; getStringArray throws
                                // Resources.NotFoundException for 0 or any missing id.
                                contentFilenames = resources.getStringArray(filesResId);
                                trackTitles = resources.getStringArray(titlesResId);
                                trackDescriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                // Carry over the details of the original playlist
                                expander.lastModified = playlist.lastModified;
                                expander.title = playlist.title;
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                expandedPlaylist = expander.expand(contentFilenames, trackTitles, trackDescriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // This is checked before the result, so a cancel raised during expansion
                    // discards any playlist that was built.
                    if (!cancelledBeforeExpanding && expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newPlaylistId);
                    } else if (expandedPlaylist != null) {
                        writeStatus(PlaylistManagerStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction("com.mivorio.dev516013.app667950.Audio194410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            messageIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(messageIntent);
                        }
                        // The save runs on the same worker thread and moves the status on to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelledBeforeExpanding) {
                        writeStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, newPlaylistId);
                    }
                } else {
                    // With no current playlist, for example before any LOAD has succeeded, the
                    // error carries neither a filename nor an id.
                    writeStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev516013.app667950.Audio194410.PlaylistManager.action.SAVE".equals(action)) {
                writeStatus(PlaylistManagerStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; a null one ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev516013.app667950.Audio194410.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, so it can reach a load
            // or expansion the worker is still busy with, rather than waiting in the queue.
            if ("com.mivorio.dev516013.app667950.Audio194410.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels any loader or expander that is
                // still pending or running.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still passed on to be queued, and onHandleIntent takes no action
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, and a save that throws all fall through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            writeStatus(PlaylistManagerStatus.SAVING);
            // The playlist is wrapped in a new loader, which replaces any load loader held in the
            // field.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                writeStatus(PlaylistManagerStatus.SAVED);
                Intent messageIntent = new Intent();
                messageIntent.setAction("com.mivorio.dev516013.app667950.Audio194410.PlaylistManager.broadcast.PLAYLIST_SAVED");
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                messageIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(messageIntent);
                // Returning here skips the error path below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        writeStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

}
