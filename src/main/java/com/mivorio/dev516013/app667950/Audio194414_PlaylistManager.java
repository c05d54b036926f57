/*
 * Runs playlist load, expand and save requests one at a time on a background IntentService worker,
 * with the loaded or expanded playlist kept in a static field that other code reads through
 * getCurrentPlaylist. Each step records a PlaylistManagerStatus in memory and in private
 * SharedPreferences, so the static readStatus helpers can query progress from any ContextWrapper.
 * Results go out as broadcasts, and error broadcasts carry the current status. A CANCEL intent is
 * caught in onStartCommand on the main thread, which flags and stops the loader or expander in
 * use. EXPAND works on whatever LOAD or an earlier EXPAND left in the static field.
 */
package com.mivorio.dev516013.app667950;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio194414_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread replaces the loader and expander, while onStartCommand
	 * and onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by a CANCEL intent and never cleared in this class, so once set it marks every
	 * later LOAD and EXPAND in this instance as cancelled.
	 */
	private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; setStatus also writes it to preferences, and
     * broadcastError and onDestroy read this copy.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * Static so the playlist outlives this service instance and can be read by code that only has
     * the class.
     */
    private static Playlist currentPlaylist;

    public Audio194414_PlaylistManager()
	{
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Audio194414_PlaylistManager");
	}

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null when the load is cancelled, failed, stale or missing. A cancelled load leaves
     * the status at LOADING, and a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxLoadAgeMillis)
    {
        Playlist playlist = null;

        // A new loader per call, so a cancel in onStartCommand reaches only the loader stored here
        // at that moment.
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null)
        {
            try
            {
                // Taken before load runs, so time spent reading the file is not counted in the
                // playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.isFailed())
                {
                    long loadAgeMillis = currentTimeMillis - playlistStorage.timestamp;

                    // A max age of 0 or less turns the age check off. A negative age means the
                    // timestamp lies in the future, and that also counts as stale. With the
                    // default of one day, a file saved 25h ago is STALE.
                    if (maxLoadAgeMillis > 0 && (loadAgeMillis < 0 || loadAgeMillis > maxLoadAgeMillis))
                    {
                        // Loaded too long ago so mark as Stale
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                    else
                    {
                        // The loaded playlist is only returned on the FRESH path, so a STALE file
                        // yields null even though it was read.
                        playlist = playlistStorage.toPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                    }
                }
                else if (playlistStorage.isFailed())
                {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper)
    {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        // The same preferences file and key that setStatus writes, so a status written on the
        // worker thread is readable here from any component.
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev516013.app667950.Audio194414.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
        {
			// valueOf throws if the stored name matches no PlaylistManagerStatus constant, so the
			// stored text must stay an exact enum name.
			status = PlaylistManagerStatus.valueOf(preferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
		return status;
    }

	static void setCurrentPlaylist(Playlist playlist)
    {
        Audio194414_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING
        // below.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistManagerStatus.SAVING);
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage != null)
            {
                try
                {
                    playlistStorage.save(this, filename);

                    setStatus(PlaylistManagerStatus.SAVED);

                    // Broadcast that the playlist has been saved
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev516013.app667950.Audio194414.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);

                    // Returning here keeps a successful save from falling through to the error
                    // status and broadcast.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Reached on bad input or when save throws IOException.
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	private void setStatus(PlaylistManagerStatus status)
	{
        this.status = status;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev516013.app667950.Audio194414.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
			}
		}
	}

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev516013.app667950.Audio194414.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus before this to report the right
        // error.
        broadcastIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
	    super.onCreate();
    }

    @Override
	public void onDestroy()
    {
        // Stop any playlist loading that is still in progress (saving is left to finish)
        if (status != PlaylistManagerStatus.SAVING && playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning()))
        {
            playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Stop any expanding that is still in progress
        if (playlistExpander != null)
        {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
            {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev516013.app667950.Audio194414.PlaylistManager.action.LOAD".equals(action))
			{
                setStatus(PlaylistManagerStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME");
				final long maxLoadAgeMillisecs = intent.getLongExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename))
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxLoadAgeMillisecs);

					// Checked before the result, so a cancel reports CANCELLED_LOADING even if a
					// playlist was returned.
					if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							// Broadcast that the Playlist has been loaded
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev516013.app667950.Audio194414.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The static field is set before the broadcast, so receivers that call
	                        // getCurrentPlaylist see the new playlist.
	                        currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Broadcast that the Playlist has NOT been loaded
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev516013.app667950.Audio194414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The receiver uses STATUS to tell STALE, NOT_FOUND and ERROR_LOADING
						// apart.
						broadcastIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// A missing or empty filename never reaches the loader and is reported as
					// ERROR_LOADING.
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev516013.app667950.Audio194414.PlaylistManager.action.EXPAND".equals(action))
			{
                setStatus(PlaylistManagerStatus.EXPANDING);

                Playlist unexpandedPlaylist = currentPlaylist;
				// The id is captured before expanding, so the later error broadcasts can name the
				// playlist even after currentPlaylist changes.
				final String unexpandedPlaylistId = (unexpandedPlaylist != null) ? unexpandedPlaylist.id : null;
				Playlist expandedPlaylist = null;
				if (unexpandedPlaylist != null)
				{
					// These ids default to 0 when absent, and getStringArray throws for an id that
					// does not exist, so callers must supply all four.
					final int filesResId = intent.getIntExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns saving off. If FILENAME is missing the filename
					// is null, saving can still be requested, and savePlaylist then ends in
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel that came before expanding is reported here alone
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding)
					{
						expandedPlaylist = null;

						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					}
					else if (unexpandedPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// The expander starts from the current playlist's id and title, and
							// the lines below copy the type, author, description and artwork.
							playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (playlistExpander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.type = unexpandedPlaylist.type;
								playlistExpander.author = unexpandedPlaylist.author;
								playlistExpander.description = unexpandedPlaylist.description;
								playlistExpander.artwork = unexpandedPlaylist.artwork;

								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Covers a cancel that arrives while expand runs; expandedPlaylist is dropped
					// even if build returned one.
					if (!cancelledBeforeExpanding && playlistExpander != null && playlistExpander.isCancelled())
					{
						expandedPlaylist = null;

						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
                        setStatus(PlaylistManagerStatus.EXPANDED);

						if (expandedPlaylist != null)
						{
							// Broadcast that the Playlist has been expanded
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev516013.app667950.Audio194414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the static playlist before the broadcast lets receivers
							// read the expanded version at once.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding)
						{
                            // This moves the status on from EXPANDED to SAVING and then to SAVED
                            // or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!cancelledBeforeExpanding)
					{
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				}
				else
				{
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
                }
			}
			else if ("com.mivorio.dev516013.app667950.Audio194414.PlaylistManager.action.SAVE".equals(action))
			{
                setStatus(PlaylistManagerStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist the last LOAD or EXPAND stored, and a null playlist ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
			else if ("com.mivorio.dev516013.app667950.Audio194414.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread while the worker may still be busy with an
		// earlier intent, so a cancel is applied here rather than waiting in the queue.
		if (intent != null && "com.mivorio.dev516013.app667950.Audio194414.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;

            if (playlistStorage != null)
            {
                // The loader is stopped by writing its state directly, while the expander is
                // stopped through its cancel method.
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }

			// Asks the service to stop, which leads to onDestroy, and onDestroy checks the loader
			// and expander again.
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent then treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
