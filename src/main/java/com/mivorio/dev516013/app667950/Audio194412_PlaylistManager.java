/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast intent. Each step records a PlaylistManagerStatus in the
 * status field and also in shared preferences, so the static readStatus and is... helpers can
 * check progress from any context. The static loadedPlaylist passes playlists between steps: LOAD
 * and EXPAND replace it on success, and EXPAND and SAVE read it as their input, so EXPAND and SAVE
 * have nothing to work on until a LOAD succeeds. A CANCEL intent is caught in onStartCommand on
 * the main thread, which flags the running loader or expander while the worker is still busy.
 */
package com.mivorio.dev516013.app667950;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio194412_PlaylistManager extends IntentService
{
	/**
	 * These are held in fields rather than locals so that onStartCommand and onDestroy, on the
	 * main thread, can cancel the one the worker is using; volatile makes those writes visible
	 * across the two threads.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Holds the last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it, so setStatus must run before them.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent, and it stays true for the rest of this instance's life, so any
	 * later LOAD ends as CANCELLED_LOADING and any later EXPAND as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty; other classes reach it through getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio194412_PlaylistManager()
	{
		super("Audio194412_PlaylistManager");
	}
	
	static Playlist getLoadedPlaylist()
	{
		return Audio194412_PlaylistManager.loadedPlaylist;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or too old. A cancelled
	 * read leaves the status at LOADING, and a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the read, so age is measured from when loading started. Example:
				// with maxAgeMilliSecs at one day (86,400,000) and a timestamp one hour old, now -
				// timestamp is 3,600,000, inside 0..86,400,000, so the playlist is FRESH; a
				// timestamp in the future gives a negative age and STALE.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() &&
					!playlistLoader.isFailed()) {
					
					// A maxAgeMilliSecs of zero or less skips the age test, so any playlist that
					// was read successfully is accepted.
					if (!(maxAgeMilliSecs > 0) ||
						((now - playlistLoader.timestamp >= 0) && (now - playlistLoader.timestamp <= maxAgeMilliSecs))) {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);
					}
					else {
						setStatus(PlaylistManagerStatus.STALE);
					}
				}
				else if (playlistLoader.isFailed()) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// A missing file is kept apart from other read errors, so listeners get NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status stored by setStatus, so it works from any ContextWrapper in the app without
	 * a running service; it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		
		// The preference file name and the STATUS key must match the ones used in setStatus.
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev516013.app667950.Audio194412.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String statusName = settings.getString("STATUS",
															PlaylistManagerStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistManagerStatus name.
				status = PlaylistManagerStatus.valueOf(statusName);
			}	
		}
		
		return status;
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist to filename and broadcasts PLAYLIST_SAVED with the filename on success.
	 * A null playlist, a null or empty filename, or an IOException all end at the shared tail,
	 * which sets ERROR_SAVING and broadcasts an error carrying the filename.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistManagerStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev516013.app667950.Audio194412.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME",
							 			filename);
				sendBroadcast(broadcastIntent);
				// Returning here keeps a successful save from reaching the error tail below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the in-memory field and stores the name under STATUS; commit writes synchronously,
	 * so a readStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistManagerStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev516013.app667950.Audio194412.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the ERROR broadcast with the current status name, and adds the filename and the
	 * playlist id only when each is non-null; callers set the failure status first so that the
	 * STATUS extra names it.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev516013.app667950.Audio194412.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.STATUS",
						 			status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME",
										filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.PLAYLIST_ID",
										playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These checks read the stored status, so they reflect the last value written even after the
	 * service has stopped, for example EXPANDED or ERROR_LOADING.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistManagerStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistManagerStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistManagerStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistManagerStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// Cancels unfinished loading or expanding when the service is destroyed, except while
		// SAVING, when the loader is not flagged cancelled.
		if (status != PlaylistManagerStatus.SAVING &&
			playlistLoader != null &&
			(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order, and
	 * dispatches on the action string; the LOAD, EXPAND and SAVE branches each set an in-progress
	 * status first and report their outcome by broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev516013.app667950.Audio194412.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				final String filename;
				final long maxAgeMilliSecs;
				
				filename = intent.getStringExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the maximum age is one day.
				maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.MAX_AGE_MILLISECS",
														DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Cancellation is checked before the result, so a playlist that was read just
					// before a CANCEL arrived is still discarded.
					if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// broadcast that the playlist was loaded
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev516013.app667950.Audio194412.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast goes out, so a
							// receiver that calls getLoadedPlaylist gets the new one.
							setLoadedPlaylist(playlist);
							broadcastIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME",
											 			filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev516013.app667950.Audio194412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here can be STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.STATUS",
											 			status.name());
						broadcastIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME",
											 			filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					// An absent or empty filename fails at once, without creating a loader.
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev516013.app667950.Audio194412.PlaylistManager.action.EXPAND".equals(action)) {
				// get all our parameters
				final Playlist playlistToExpand;
				final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				final String filename;
				final boolean saveAfterExpanding;
				Playlist expandedPlaylist = null;
				
				setStatus(PlaylistManagerStatus.EXPANDING);
				// EXPAND works on whatever LOAD or an earlier EXPAND left in loadedPlaylist; when
				// there is none, it fails with ERROR_EXPANDING and no id.
				playlistToExpand = loadedPlaylist;
				if (playlistToExpand != null) {
					// Each resource ID defaults to 0 when its extra is absent; the four arrays go
					// to expand in the order files, titles, descriptions, track types.
					filesResId = intent.getIntExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					filename = intent.getStringExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, which leaves the choice to the
					// boolean extra; savePlaylist then turns the null into ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename)
											&& intent.getBooleanExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// if we have been cancelled then don't continue; only this branch reports it
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is built from the source playlist's id and title, and
							// its other metadata is copied below so the expanded playlist keeps
							// it.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,
																				playlistToExpand.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.artwork = playlistToExpand.artwork;
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.link = playlistToExpand.link;
								expandedPlaylist = (playlistExpander.expand(files, titles, descriptions, trackTypes)).build();
							}
						}
					}
					
					// This catches a CANCEL that arrived during expansion; the
					// cancelledBeforeExpanding guard prevents a second CANCELLED_EXPANDING
					// broadcast when one was already sent.
					if (!cancelledBeforeExpanding && playlistExpander != null && playlistExpander.isCancelled()) { // cancelled?
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistManagerStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev516013.app667950.Audio194412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with LOAD, the shared playlist is swapped before the broadcast.
							setLoadedPlaylist(expandedPlaylist);
							broadcastIntent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.PLAYLIST_ID",
											 			expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// The save runs only after EXPANDED has been broadcast, and it moves the
						// status on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!cancelledBeforeExpanding) {
						// Reached when resources were unavailable or expand produced no playlist.
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
				}
				else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev516013.app667950.Audio194412.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				
				final Playlist playlistToSave;
				final String filename;
				
				// SAVE reads loadedPlaylist when this intent is handled, so it saves the result of
				// whichever LOAD or EXPAND ran last.
				playlistToSave = loadedPlaylist;
				filename = intent.getStringExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			}
			else if ("com.mivorio.dev516013.app667950.Audio194412.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so
	 * CANCEL takes effect while the worker is still busy with an earlier intent; the CANCEL intent
	 * is still passed on and reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && "com.mivorio.dev516013.app667950.Audio194412.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf asks the service to stop, which leads on to onDestroy.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
