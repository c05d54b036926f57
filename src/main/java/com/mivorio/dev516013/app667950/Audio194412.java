/*
 * Shows a list of audio tracks, drives playback through a bound AudioService, and mirrors the
 * service's state in a control bar with play, pause, previous, next, shuffle, repeat, a seek bar
 * and time labels. The playlist is either built in place from resource arrays or loaded, expanded
 * and saved by Audio194412_PlaylistManager through started-service intents. Their results arrive
 * as broadcasts to PlaylistManagerReceiver, which swaps in the new playlist, syncs it with the
 * service and refreshes the RecyclerView adapter. onStart binds the service and registers three
 * receivers, and onStop releases them. A track context menu sets ringtone, notification or alarm
 * sounds after a WRITE_SETTINGS step and a storage permission step, shares a track, fetches track
 * info through dialogs 3 and 2, and drives the audio cache.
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

public class Audio194412 extends MivorioActivity
		implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
	
	/**
	 * The layout manager is kept so savePlaylistState can read the first fully visible row and
	 * refreshAdapter can scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	
	private static boolean canShowControls = true;
	private View trackInfoView;
	/**
	 * True while the track info dialog (id 2) is meant to be visible. showTrackInfo sets it, and
	 * the dialog's OK and cancel handlers clear it. It is saved across recreation, and while it is
	 * set, onCreate passes a maximum age of 0 instead of one day when it reloads the playlist.
	 */
	boolean showingTrackInfo;
	private String statusText;
	/**
	 * -1 means no pending sound request.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index for the pending ringtone, notification or alarm request. It is set and reset to
	 * -1 together with pendingRequestCode, so the two describe the same request.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Set when the player binding connects and cleared in onDestroy; onStop's unbind does not
	 * clear it. Most callers null-check it before use.
	 */
	private AudioService audioService;
	private boolean cacheServiceBound;
	/**
	 * Audio cache service delivered by cacheConnection. CacheUpdateTask and the cache context menu
	 * actions read it, and most of those actions fall back to intents for AudioCacheService when
	 * it is null.
	 */
	private AudioCacheService cacheService;
	private CacheLoader cacheListener;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState,
	 * restored in onCreate, applied in onPrepareDialog and reset to 0 for each newly shown track.
	 */
	int trackInfoScrollY;
	/**
	 * The six track info strings are filled by fillTrackInfo and shown by onPrepareDialog for
	 * dialog 2, where an empty or null string hides its section. They are carried across
	 * recreation in the saved bundle.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info dialog 3 is fetching. It is saved as a parcelable so a recreated activity
	 * can start the fetch again when dialog 3 is prepared. It is cleared when the fetch finishes,
	 * fails or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running fetch behind dialog 3, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * isNewUrl refuses this URL, so a live stream equal to it is not queried online again. It
	 * survives recreation under the bundle key LastBad7Html.
	 */
	volatile String lastBadUrl;
	private int toolbarColor;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private Toast toast = null;
	/**
	 * Tint for the control bar icons and text, replaced by applyToolbarColors. accentIconColor is
	 * the blended tint used for the shuffle and repeat indicators.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int accentIconColor = 0xDFFFFFFF;
	/**
	 * serviceBound becomes true on connection. serviceBinding is set before bindService so onStart
	 * does not bind twice while a connection is pending, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * The ringtone, notification, alarm and share flags decide which entries onCreateTrackMenu
	 * adds and whether onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share action is pinned or removed.
	 */
	private boolean shareMenuEnabled = true;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * -1 marks the color as not yet resolved; onCreate fills it with the app's default color. It
	 * is passed to AppNameUtils.getAppName for share text.
	 */
	int accentColor = -1;
	/**
	 * Flipped on each blinker run to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Posts track info dialog work back to the thread that created the activity, so fetch
	 * callbacks can change dialogs from there.
	 */
	private final Handler handler = new Handler();
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Static and shared by every instance of this screen; isParentReachable asks it whether up
	 * navigation is offered.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
	/**
	 * True when the playlist comes from Audio194412_PlaylistManager rather than being built in
	 * place. It gates saving in onStop and reloading in onRestart, and it survives recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection, or a refreshAdapter call with a service, starts
	 * track 0 and clears the flag. onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Refresh toolbar action, kept only when needRefreshAction is set; showLoadingIndicator turns
	 * it into a spinner.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner requested before the options menu existed. onCreateOptionsMenu shows the
	 * spinner once refreshItem is found, and hideLoadingIndicator clears the flag.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh action; it is set for a manager-loaded playlist.
	 */
	private boolean needRefreshAction;
	
	@Override
	protected boolean isToolbarEnabled() {
		return (true);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return (false);
	}
	
	@Override
	protected boolean isParentReachable() {
		return (navigationHelper.isReachable(this, "material"));
	}
	
	@Override
	protected boolean isDetailActivity() {
		return (false);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return ("Audio");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause. While it is set, the
	 * posted removal of a dialog 3 that has no item is skipped.
	 */
	private boolean retainingInstance;
	
	/**
	 * Background pass that brings this playlist's cache entries in line with files on disk and
	 * with the service's playback state. Its activity field must be set before execute, because
	 * doInBackground reads it directly. The result is Boolean TRUE when any entry changed, and
	 * onPostExecute then redraws the list. onStop cancels the pass, and both loops check
	 * isCancelled between items.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio194412 activity;
		
		@Override
		protected void onCancelled() {}
		
		@Override
		protected Object doInBackground(Object[] params) {
			boolean updated = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				// Both policies are read once per pass, so a change made during the loop applies
				// from the next pass.
				boolean keepDownloads = CachePolicy.keepsDownloads();
				boolean autoDownload = CachePolicy.autoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingActivePlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, no item here counts as the current track,
					// because AudioItem.empty() is compared instead of the service's item.
					AudioItem currentItem = (isPlayingActivePlaylist ? activity.audioService.getCurrentItem(): AudioItem.empty());
					int n = activity.playlist.size();
					for (int i = 0; (i < n) && (!isCancelled()); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean isSameTrack = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A downloaded flag survives only if downloads are kept and the
								// cached file still exists. With keepDownloads false, every
								// downloaded entry met here is marked not downloaded.
								if (cacheItem.downloaded && !(keepDownloads && activity.hasCachedFile(uri))) {
									activity.cacheService.setDownloaded(uri, false);
									updated = true;
								}
								CacheItem.Status itemStatus = cacheItem.status;
								// Queued entries are downloaded when auto download is on and the
								// item is downloadable and not live. The call has the same shape
								// as the context menu's download-without-play action (group 12).
								if (autoDownload && (itemStatus == CacheItem.Status.QUEUED)) {
									if (item.isDownloadable() && !item.source.isLive()) {
										activity.cacheService.download(item.url, false, false);
									}
								} else if (((itemStatus == CacheItem.Status.PLAYING) || (itemStatus == CacheItem.Status.STREAMING)) && (!isPlayingActivePlaylist || !isSameTrack)) {
									activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
									updated = true;
								}
							}
							// The service's current track becomes STREAMING or PLAYING while the
							// service plays, and PAUSED while it is paused; other states leave its
							// status alone. This runs even when the item has no cache entry.
							if (isPlayingActivePlaylist && isSameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
										updated = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
										updated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a bound service, only the downloaded flags are reconciled and
					// statuses are left alone.
					int n = activity.playlist.size();
					for (int i = 0; (i < n) && (!isCancelled()); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded && !(keepDownloads && activity.hasCachedFile(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								updated = true;
							}
						}
					}
				}
			} else {
				updated = false;
			}
			return Boolean.valueOf(updated);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			boolean updated = (Boolean) result;
			// The list is redrawn only for an uncancelled pass that changed something.
			if (!isCancelled() && updated && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * False for a null or empty URI or a missing cache service; otherwise true when a file exists
	 * at the cache's path for that URI.
	 */
	private boolean hasCachedFile(String uri) {
		return ((cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getFilePath(uri)).exists());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the return from the system write-settings screen opened by
		// requestWriteSettings.
		switch (requestCode) {
		case 50:
			// If permission is now granted, the stored request moves on to the storage step; if
			// not, the request is dropped. Other request codes go straight to super.
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					requestStorageAccess(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio194412_activity_title);
		// The control bar lives in a ViewStub, and a failed inflate hides the stub.
		ViewStub viewStub = (ViewStub)(findViewById(R.id.music_controls));
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated root keep the id from its own layout instead of taking
			// the stub's.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Buttons missing from the layout are skipped. Play and pause are kept in fields for
		// updatePlayPauseButtons.
		if (playButton == null) {
			playButton = (ImageButton)(findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)(findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)(findViewById(R.id.prev));
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)(findViewById(R.id.next));
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)(findViewById(R.id.indicator_shuffle));
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)(findViewById(R.id.indicator_repeat));
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		// The list view is required, since it is used without a null check here and in later
		// methods.
		recyclerView = (RecyclerView)(findViewById(R.id.recycler));
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// A value of -1 means the accent color has not been resolved yet.
		if (accentColor == -1) {
			accentColor = AppNameUtils.getDefaultColor(this);
		}
		boolean needTrackInfoTask = false;
		// Restores the track info, dialog, menu and title state written by onSaveInstanceState;
		// the keys must match the ones written there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)(savedInstanceState.getParcelable("GettingTrackInfo"));
			// An unfinished fetch or an open info dialog makes the playlist load below use a
			// maximum age of 0.
			needTrackInfoTask = (pendingTrackInfoItem != null) || showingTrackInfo;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved status text is shown at once, before the service reconnects and reports its
			// own title.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;
		// While the manager is already loading or expanding, no new request is sent from here. The
		// expandable check runs only on a fresh start, because otherwise the saved values were
		// restored above.
		if (Audio194412_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio194412_track_types, R.array.Audio194412_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion shows the spinner; a load in progress does not.
			if (Audio194412_PlaylistManager.isExpanding(this)) {
				showLoadingIndicator();
			}
		} else {
			boolean loadPlaylist = false;
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio194412_track_types, R.array.Audio194412_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist = true;
			} else {
				// A non-expandable playlist is built directly from the four resource arrays, using
				// the saved shuffle and repeat modes, and shown at once.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio194412/playlist_667950_516013_194412";
				builder.withResources(this, R.array.Audio194412_track_files, R.array.Audio194412_track_titles, R.array.Audio194412_track_descriptions, R.array.Audio194412_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
			// The maximum age is one day when no track info work is pending and 0 otherwise. On a
			// first launch refreshNeeded is true, so 86,400,000 ms is sent; after a recreation
			// with the info dialog open, 0 is sent.
			if (loadPlaylist) {
				boolean refreshNeeded = !showingTrackInfo && !needTrackInfoTask;
				long maxAgeMs = (refreshNeeded ? DateUtils.DAY_IN_MILLIS : 0L);
				loadPlaylist(maxAgeMs);
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout)(findViewById(R.id.contentAdLayout)));
		
		WindowManager wm = (WindowManager)(this.getSystemService(Context.WINDOW_SERVICE));
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Passing -1 asks applyToolbarColors to derive icon colors from the toolbar theme until a
		// palette swatch arrives.
		applyToolbarColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Dialog 2 shows track info. Its view is kept in trackInfoView because onPrepareDialog
		// fills it, and both OK and cancel mark the dialog as no longer showing.
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return (new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create());
		// Dialog 3 is the progress dialog for a track info fetch. When a task is running,
		// cancelling the dialog cancels the task, drops the pending item and removes the dialog,
		// so the next showDialog(3) builds it afresh.
		case 3:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return (dialog);
		}
		return (super.onCreateDialog(id));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is either pinned to the toolbar with a share icon or removed entirely.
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
		// The refresh action is kept only for a manager-loaded playlist. A spinner requested
		// earlier is shown now that the menu item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showLoadingIndicator();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return (super.onCreateOptionsMenu(inflater, menu, false));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The running info fetch is cancelled and the service reference dropped; the binding
		// itself was released in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Sections are filled only while the dialog is meant to show and its view exists. Each
			// of artist, album, year, stream details and description shows its heading, divider
			// and text only when its string is non-empty; otherwise all three are set to GONE.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				textView = (TextView)(trackInfoView.findViewById(R.id.title_text));
				if (textView != null) {
					// An empty title is not hidden but falls back to the track_has_no_title
					// string.
					if ((trackTitle != null) && (trackTitle.length() > 0)) {
						textView.setText(trackTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeadingLine = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)(trackInfoView.findViewById(R.id.artist_text));
				if ((trackArtist != null) && (trackArtist.length() > 0)) {
					if (artistHeadingLine != null) {
						artistHeadingLine.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingLine != null) {
						artistHeadingLine.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View albumHeadingLine = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)(trackInfoView.findViewById(R.id.album_text));
				if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
					if (albumHeadingLine != null) {
						albumHeadingLine.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingLine != null) {
						albumHeadingLine.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View yearHeadingLine = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)(trackInfoView.findViewById(R.id.year_text));
				if ((trackYear != null) && (trackYear.length() > 0)) {
					if (yearHeadingLine != null) {
						yearHeadingLine.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingLine != null) {
						yearHeadingLine.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)(trackInfoView.findViewById(R.id.shoutcast_text));
				if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
					if (shoutcastHeadingLine != null) {
						shoutcastHeadingLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingLine != null) {
						shoutcastHeadingLine.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)(trackInfoView.findViewById(R.id.description_text));
				if ((trackDescription != null) && (trackDescription.length() > 0)) {
					if (descriptionHeadingLine != null) {
						descriptionHeadingLine.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)(trackInfoView.findViewById(R.id.scrollview));
						if (scrollView != null) {
							// The scroll is posted so that it runs after the new text is laid out.
							// Scrolling right away would be clamped to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingLine != null) {
						descriptionHeadingLine.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			// Dialog 3 starts the fetch that fits the item: live streams are queried online, asset
			// tracks read the packaged file, and other tracks are read remotely. Each fetch ends
			// in showTrackInfo or Audio194412_TrackInfoLoadedListener, which remove this dialog.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				TrackInfoListener callback;
				
				if (item.source.isLive()) {
					// A live URL equal to lastBadUrl is not queried again. The info dialog opens
					// at once with empty stream details.
					if (isNewUrl(item.url)) {
						pendingTrackInfoItem = item;
						OnlineTrackInfoTask onlineTask;
						trackInfoTask = onlineTask = new OnlineTrackInfoTask(new Audio194412_TrackInfoExpansionListener(this, item));
						onlineTask.execute(new String[] { item.url });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					callback = new Audio194412_TrackInfoLoadedListener(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask;
						trackInfoTask = assetTask = new AssetTrackInfoTask(callback);
						try {
							String pathName = item.url;
							// The playlist may still be loading after a recreation; the item came
							// from this screen's playlist, whose folder is "Audio194412".
							String folder = playlist != null ? playlist.folder : "Audio194412";
							if ((folder != null) && (!"".equals(folder))) {
								pathName = folder + "/" + pathName;
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(pathName) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio194412_TrackInfoErrorRunnable(this));
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask;
						trackInfoTask = remoteTask = new RemoteTrackInfoTask(callback);
						remoteTask.execute(new String[] { item.url });
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!retainingInstance) {
							removeDialog(3);
						}
					}
				});
			}
			break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Share, stop and refresh return true. The shuffle cases break, so they return whatever
		// super returns. The repeat cases return true only when there is a playlist.
		switch (item.getItemId()) {
		case R.id.share:
			// When the service has a track, the share text is its title through listening_to
			// (unless the title is the no_track string), followed by the URL of a remote item.
			// Otherwise the playlist's current item is described. Title Jazz with remote URL u
			// gives listening_to(Jazz), a space, then u. An empty result falls back to
			// listening_to with the app name.
			String playing = "";
			if ((audioService != null) && audioService.hasTrack()) {
				String title = audioService.getTitle();
				if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
					playing = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && (currentItem.isRemote())) {
					if (playing.length() > 0) {
						playing += " ";
					}
					playing += currentItem.url;
				}
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					playing = describeItem(playlist.getCurrentItem());
				}
			}
			if (playing.length() == 0) {
				playing = getString(R.string.listening_to, AppNameUtils.getAppName(this, accentColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, playing);
			startActivity(intent);
			return (true);
		case R.id.stop:
			if (audioService != null) {
				// Stopping is sent as a started-service intent using the service's own stop
				// action.
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return (true);
		case R.id.refresh:
			// The list position is saved first so the rebuilt adapter scrolls back to it.
			savePlaylistState();
			expandPlaylist();
			return (true);
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return (true);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return (true);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return (true);
			}
			break;
		case R.id.goto_current_track:
			// This entry only shows the no_current_track message.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return (true);
		}
		return (super.onOptionsItemSelected(item));
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio entry that matches the persisted shuffle mode, which getShuffleMode
		// reads from shared preferences rather than from the menu.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				int id = ((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off: R.id.shuffle_mode_on);
				MenuItem item = shuffleMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				int id;
				// Unknown repeat modes check the OFF entry.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = repeatMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return (super.onPrepareOptionsMenu(menu));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The list position, player state and current index are written on every pause, so
		// refreshAdapter can restore the scroll on the next build.
		savePlaylistState();
		retainingInstance = false;
	}
	
	/**
	 * Request codes 1, 2 and 3 are the ringtone, notification and alarm actions from the track
	 * context menu, and pendingTrackIndex holds the track index. A denied or empty result sets
	 * nothing. The pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		// Unknown request codes are left to super.
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only a manager-backed playlist is refreshed on return. An EXPANDED status triggers a
		// fresh expansion and SAVED triggers a reload with a one-day maximum age; any other status
		// leaves the list as it is.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistManagerStatus status = Audio194412_PlaylistManager.readStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistManagerStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a non-configuration handoff is under way; onPause clears the flag.
		retainingInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending fetch item is written only when one exists, so a restored bundle yields null
		// otherwise.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is written only while the info dialog shows. Otherwise the key is
		// absent and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only when neither bound nor mid-bind. The intent names AudioService explicitly and
		// carries player type 0.
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev516013.app667950.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev516013.app667950.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null. onStop unregisters all three
		// and nulls them, so each start registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app667950.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev516013.app667950.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev516013.app667950.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev516013.app667950.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev516013.app667950.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app667950.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516013.app667950.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				this.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app667950.Audio194412.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516013.app667950.Audio194412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516013.app667950.Audio194412.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516013.app667950.Audio194412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516013.app667950.Audio194412.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				this.registerReceiver(playlistReceiver, filter);
			}
		}
		// If the service is not connected yet, or holds another playlist, this disables the seek
		// bar; onServiceConnected updates it again.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// A manager-backed playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio194412_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The cache pass is cancelled because it reads this activity's fields in the background.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		// A connection that is still pending counts as bound here, so it is released too.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached view references are dropped, so setTrackTitle and updateSeekBar look the views up
		// again next time.
		trackTitleView = null;
		seekBar = null;
		// This also clears progressPending, so a spinner showing now is not restored after a
		// restart.
		hideLoadingIndicator();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 means none arrived. With a swatch, the control bar background takes its
		// color; the icon colors follow textColor in either case.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)(findViewById(R.id.music_controls));
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is connected and holds a playlist that sameAs reports equal
		// to this screen's playlist.
		return ((audioService != null) && (playlist != null) && playlist.sameAs(audioService.getPlaylist()));
	}

	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return (getString(R.string.ringtone));
		case RingtoneManager.TYPE_NOTIFICATION:
			return (getString(R.string.notification_sound));
		case RingtoneManager.TYPE_ALARM:
			return (getString(R.string.alarm_sound));
		}
		// Any type other than ringtone, notification or alarm throws.
		throw (new IllegalArgumentException("Invalid type: " + ringtoneType));
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev516013.app667950.Audio194412.PlaylistManager.action.SAVE", null, this, Audio194412_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME", "Audio194412_playlist.json");
		// The playlist is handed to the manager through its static slot before the SAVE intent is
		// started. The same file name is used for save, load and expand.
		Audio194412_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev516013.app667950.Audio194412.PlaylistManager.action.LOAD", null, this, Audio194412_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME", "Audio194412_playlist.json");
		// The maximum age is forwarded as given; onCreate and onRestart pass either one day or 0.
		intent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void expandPlaylist() {
		// The manager gets a playlist built with no track resources as its loaded playlist, and the
		// four resource array IDs go in the intent. The spinner stays until PLAYLIST_EXPANDED or
		// an ERROR_EXPANDING status arrives.
		Intent intent = new Intent("com.mivorio.dev516013.app667950.Audio194412.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio194412_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio194412/playlist_667950_516013_194412";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = getClass().getName();
		// setLoadedPlaylist is called before startService, so the playlist is in place by the time
		// the EXPAND intent is delivered.
		Audio194412_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILES_RES_ID", R.array.Audio194412_track_files);
		intent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio194412_track_titles);
		intent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio194412_track_descriptions);
		intent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio194412_track_types);
		intent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.FILENAME", "Audio194412_playlist.json");
		intent.putExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showLoadingIndicator();
	}

	private void savePlaylistState() {
		int firstVisibleItem = -1;
		if (layoutManager != null) {
			firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible (an empty list, for one); it is stored as 0
			// so refreshAdapter scrolls to position 0.
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			// getPreferences is private to this activity, and refreshAdapter reads listIndex back
			// from the same file. commit writes synchronously on the main thread.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)(findViewById(R.id.indicator_repeat));
		if (indicator == null) {
			return;
		}
		// OFF and unknown modes use the plain repeat icon with the blended tint. ONE_TRACK
		// switches to the repeat-one icon and ALL_TRACKS to the plain icon, both with the full
		// icon tint.
		switch (repeatMode) {
		case OFF:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			indicator.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
			break;
		case ONE_TRACK:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			indicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			indicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			indicator.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton)(findViewById(R.id.indicator_shuffle));
		if (indicator == null) {
			return;
		}
		// SEQUENTIAL and unknown modes reset the shuffle icon with the blended tint. SHUFFLE keeps
		// the current icon and applies the full tint.
		switch (shuffleMode) {
		case SEQUENTIAL:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			indicator.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
			break;
		case SHUFFLE:
			indicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			indicator.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The mode goes to the service, the local playlist, the indicator and shared preferences,
		// in that order, and a non-empty message is shown as a toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		// Shuffle and repeat modes share the AudioActivity preferences file, under the keys
		// PLAYLIST_MODE and REPEAT_MODE.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app667950.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// A single Toast is reused, so rapid taps replace the shown text instead of queuing
			// several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app667950.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// The stored name is parsed with valueOf, which throws IllegalArgumentException for a
			// name that is not a RepeatMode constant. The fallbacks to the playlist, the service
			// or OFF apply only when no preferences object is returned.
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return (repeatMode);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app667950.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// Parsed the same way as the repeat mode, with SEQUENTIAL as the default and a name
			// that must be a ShuffleMode constant.
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return (shuffleMode);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Choosing SHUFFLE reshuffles the local playlist every time; choosing SEQUENTIAL only
			// sets the mode.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist(): null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled as well, unless isSameOrder reports that it
				// already matches the local order.
				if ((playlist == null) || !servicePlaylist.isSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app667950.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void applyToolbarColors(int textColor) {
		// With textColor -1, the icon tint is the contrast color of the toolbar theme, if the
		// theme attribute resolves; a swatch's text color is used as is. The shuffle and repeat
		// indicators get accentIconColor, a blend of the theme color and that tint.
		if (textColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.iconColor = ThemeUtils.contrastColor(ThemeUtils.getThemeColor(this, themeResId));
			}
		} else {
			this.iconColor = textColor;
		}
		accentIconColor = this.iconColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentIconColor = ThemeUtils.blendColor(ThemeUtils.getThemeColor(this, themeResId), this.iconColor);
		}
		ImageView view = (ImageView)(findViewById(R.id.play));
		if (view != null) {
			view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)(findViewById(R.id.pause));
		if (view != null) {
			view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)(findViewById(R.id.track_title));
		if (textView != null) {
			textView.setTextColor(this.iconColor);
		}
		textView = (TextView)(findViewById(R.id.time_current));
		if (textView != null) {
			textView.setTextColor(this.iconColor);
		}
		view = (ImageView)(findViewById(R.id.prev));
		if (view != null) {
			view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)(findViewById(R.id.next));
		if (view != null) {
			view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)(findViewById(R.id.indicator_shuffle));
		if (view != null) {
			view.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)(findViewById(R.id.indicator_repeat));
		if (view != null) {
			view.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)(findViewById(R.id.time_total));
		if (textView != null) {
			textView.setTextColor(this.iconColor);
		}
	}

	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		// The request code and track index are stored first, so onActivityResult can resume the
		// request after the system screen closes.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// OK opens the system write-settings page for this app's package with request
					// code 50. Negative or cancel drops the pending request.
					intent.setData(Uri.parse("package:com.mivorio.dev516013.app667950"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void requestStorageAccess(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Without storage permission, the system prompt is shown, preceded by an explanation
		// dialog when the platform asks for one. The answer arrives in onRequestPermissionsResult
		// under the same request code.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is read from the field at click time, where it
							// still holds requestCode unless the request was cleared in the
							// meantime.
							ActivityCompat.requestPermissions(Audio194412.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// When the permission is already held, the sound is set at once and the pending
			// request is cleared.
			switch (requestCode) {
			case 1:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void setRingtone(int playlistIndex, int type) {
		// Needs mounted external storage, a playlist, a valid index and a non-live item, and each
		// failed check shows its own toast. A ringtone also needs telephony; notification and
		// alarm sounds do not.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			final AudioItem item;
			if (playlist != null) {
				if (playlist.isValidIndex(playlistIndex)) {
					item = playlist.getItem(playlistIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.source.isLive()) {
						String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
							// SetRingtoneService receives the item, the playlist folder and the
							// RingtoneManager type.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev516013.app667950.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev516013.app667950.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev516013.app667950.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	private String describeItem(AudioItem item) {
		// A titled item gets its artist, album and year appended in parentheses, comma separated,
		// with empty ones skipped, then the URL of a remote item. Title T, artist A and year Y
		// give T (A, Y). Without a title, the URL alone is used, or an empty string; a null item
		// also gives an empty description. The result is wrapped in listening_to.
		String description = "";
		if (item != null) {
			description = item.title;
			if ((description != null) && (description.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					description += " (";
					if (haveArtist) {
						description += artist;
						if (haveAlbum) {
							description += ", " + album;
						}
						if (haveYear) {
							description += ", " + year;
						}
					} else if (haveAlbum) {
						description += album;

						if (haveYear) {
							description += ", " + year;
						}
					} else if (haveYear) {
						description += year;
					}
					description += ")";
				}
				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.url;
				}
			} else {
				String url = item.url;
				if ((url != null) && (url.length() > 0)) {
					description = item.url;
				} else {
					description = "";
				}
			}
		}
		return (getString(R.string.listening_to, description));
	}

	@Override
	public void onTrackClick(int trackIndex) {
		// Negative indexes from the adapter are ignored.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		// Invalid indexes get no menu. Each entry uses a group ID that onContextItemSelected
		// switches on and the track index as its item ID. The info entry appears only when the
		// item exists, and the ringtone entry also needs telephony.
		if ((playlist == null) || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled = false;
		// The item ID carries the track index, so -1 marks an entry that onCreateTrackMenu did not
		// add, and such entries go to super.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			// Unknown groups return super's answer directly, and every handled group returns true.
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					// Setting a sound needs WRITE_SETTINGS first (checked on API 23 and later) and
					// then storage access. The track index travels along with the request code.
					if (canWriteSettings()) {
						requestStorageAccess(1, trackIndex);
					} else {
						requestWriteSettings(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAccess(2, trackIndex);
					} else {
						requestWriteSettings(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAccess(3, trackIndex);
					} else {
						requestWriteSettings(3, trackIndex);
					}
				}
				break;
			case 4:
				// The share text for the chosen track is built by describeItem.
				if (shareEnabled) {
					Intent intent;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String playing = describeItem(audioItem);
							if (playing.length() == 0) {
								playing = getString(R.string.listening_to, AppNameUtils.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, playing);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.source.isLive();
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (cacheService != null) {
							// A bound cache service downloads directly. Otherwise an intent starts
							// the download, and its AUTOPLAY extra matches the third argument of
							// the direct call.
							cacheService.download(audioItem.url, false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev516013.app667950.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev516013.app667950.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev516013.app667950.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.url, false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev516013.app667950.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev516013.app667950.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev516013.app667950.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 14:
				// Groups 14 and 15 both start the chosen track.
				playTrack(trackIndex);
				break;
			case 15:
				playTrack(trackIndex);
				break;
			case 16:
				// Pause and stop act only when the chosen track is the service's current track in
				// this playlist. Auto resume is turned off and the start position reset before the
				// intent is sent.
				if ((audioService != null) && (playlist != null) && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null) && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean refresh;
					// Rewinding the service's current track seeks to 0 and also zeroes its saved
					// cache progress. Any other track only has its cache progress zeroed, which
					// needs the cache service. The list is redrawn when something changed.
					if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.keyAt(trackIndex), 0);
						}
						refresh = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.keyAt(trackIndex), 0);
						refresh = true;
					} else {
						refresh = false;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							// Deletion goes to the bound cache service, or to an intent when the
							// service is not bound.
							cacheService.deleteItem(audioItem.url);
						} else {
							Intent intent = new Intent("com.mivorio.dev516013.app667950.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev516013.app667950.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;
			default:
				return (super.onContextItemSelected(item));
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return (handled);
	}

	private void playTrack(int trackIndex) {
		// The playlist's current index is set first. Playback starts only if the adapter has an
		// item at that index and the service is connected; the service then gets this playlist and
		// a play intent carrying the index.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter)(recyclerView.getAdapter());
		AudioItem audioItem = ((adapter != null) ? ((AudioItem)(adapter.getItem(trackIndex))): null);
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev516013.app667950.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping trackTitleView makes updateSeekBar write the service's title again.
			trackTitleView = null;
			// When not bound, the same play intent is used to bind, and the seek bar updates when
			// the connection arrives.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	void updateSeekBar() {
		// The seek bar is looked up on each call because onStop drops the reference. Its range is
		// the track duration in milliseconds, and a position or duration of -1 shows 0:00. For a
		// 185000 ms track at 61000 ms, the bar gets max 185000 and progress 61000.
		seekBar = (SeekBar)(findViewById(R.id.seekbar));
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTitle());
					}
					int currentMsecs = audioService.getPosition();
					if (currentMsecs != -1) {
						seekBar.setProgress(currentMsecs);
						setCurrentTime(TimeFormat.format(currentMsecs));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// While the service plays, progressUpdater is queued to refresh the bar one
					// second later.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Programmatic setProgress calls arrive with fromUser false and are
						// ignored. A user drag seeks only when the service holds this playlist,
						// but the time label follows the drag either way.
						if (!fromUser || audioService == null) {
							return;
						}
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormat.format(progress));
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// With no service, or another playlist in the service, the bar is disabled and
				// nothing else is updated.
				seekBar.setEnabled(false);
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)(findViewById(R.id.seekbar));
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void setTrackTitle(String title) {
		// The text is also stored in statusText, so onSaveInstanceState can keep it and the
		// receivers can compare against it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)(findViewById(R.id.track_title));
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)(findViewById(R.id.time_total));
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)(findViewById(R.id.time_current));
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service object is taken from the LocalBinder's serviceRef.
			audioService = (AudioService)(((LocalBinder)(service)).serviceRef.get());
			serviceBound = true;
			updateSeekBar();
			// A paused service stops the blinker.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				updatePausedDisplay();
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist trackPlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist equal to this one, the screen
				// adopts the service's object, so both share its position and order. If the
				// service holds none, or an empty one, it gets this screen's playlist. A different
				// non-empty playlist is left in the service.
				if ((trackPlaylist != null) && (trackPlaylist.size() != 0)) {
					if (playlist.sameAs(trackPlaylist)) {
						playlist = trackPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter)(recyclerView.getAdapter());
						if (adapter != null) {
							adapter.setPlaylist(trackPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// A pending refresh starts the first track now that the service is available.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			updateIndicators();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This screen's cache file is loaded as soon as the service connects.
			cacheService = (AudioCacheService)(((LocalBinder)(service)).serviceRef.get());
			cacheServiceBound = true;
			cacheService.loadCache("Audio194412_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing is true and the service holds this screen's playlist;
		// otherwise play shows. When both buttons exist, exactly one of them is visible.
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)(findViewById(R.id.play));
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)(findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showCurrentTime() {
		// Starts the blinker, whose runnable flips the current-time label's visibility each time
		// it runs, and makes the label visible.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePausedDisplay() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this screen's playlist.
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev516013.app667950.broadcast.STATE_CHANGED".equals(action)) {
					String playerState = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.STATE");
					intent.getIntExtra("com.mivorio.dev516013.app667950.extra.PLAYER_TYPE", 0);
					// The state extra is parsed with valueOf, so it must name a PlaybackState
					// constant. Preparing shows the title and the pause button and zeroes the
					// time. Stopped resets the bar and blanks any title other than no_track.
					// Playing refreshes the bar, and Paused shows play and stops the blinker. The
					// list is redrawn after any state change.
					switch (AudioService.PlaybackState.valueOf(playerState)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						showCurrentTime();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						showCurrentTime();
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						showCurrentTime();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						updatePausedDisplay();
						break;
					default:
						break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev516013.app667950.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev516013.app667950.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
				} else if ("com.mivorio.dev516013.app667950.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. When the service is stopped and the shown title
					// is non-null and differs from no_track, the new text is blanked instead. A
					// stopped service sending a title while an old title shows therefore leaves
					// the title empty.
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									nowPlayingText = "";
								}
							}
						}
					}
					setTrackTitle(nowPlayingText);
				} else if (!"com.mivorio.dev516013.app667950.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev516013.app667950.broadcast.ERROR".equals(action)) {
					// TRACK_CHANGED is ignored. An ERROR broadcast's message replaces the title
					// when one is present.
					String msg = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.ERROR_MESSAGE");
					if (msg != null) {
						setTrackTitle(msg);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev516013.app667950.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev516013.app667950.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isPlaying is compared against the playlist shown before the swap: false with no
			// service or with a different playlist in the service, and true otherwise. The loaded
			// playlist then replaces the local one, takes the stored modes, is synced with the
			// service, shown and saved again.
			if ("com.mivorio.dev516013.app667950.Audio194412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlaying = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().sameAs(playlist))) {
					isPlaying = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist otherPlaylist = Audio194412_PlaylistManager.getLoadedPlaylist();
				if (otherPlaylist != null) {
					playlist = otherPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshAdapter();
					updateIndicators();
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						updatePausedDisplay();
					}
				}
			} else if ("com.mivorio.dev516013.app667950.Audio194412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev516013.app667950.Audio194412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// EXPANDED follows the LOADED path but sends no save, because expandPlaylist asked
				// the manager to save after expanding. It hides the spinner whether or not a
				// playlist arrived.
				boolean isPlaying = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().sameAs(playlist))) {
					isPlaying = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist otherPlaylist = Audio194412_PlaylistManager.getLoadedPlaylist();
				if (otherPlaylist != null) {
					playlist = otherPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshAdapter();
					updateIndicators();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideLoadingIndicator();
			} else if (!"com.mivorio.dev516013.app667950.Audio194412.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev516013.app667950.Audio194412.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status hides the spinner; PLAYLIST_SAVED and other
				// statuses are ignored.
				String statusString = intent.getStringExtra("com.mivorio.dev516013.app667950.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideLoadingIndicator();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	// Carries the service's current track position over to a newly loaded playlist and hands it to the service.
	private void syncWithService(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist trackPlaylist = audioService.getPlaylist();
			if (trackPlaylist != null) {
				Playlist.checkInitialized();
				// The shown callers assign the field first, so playlist and newPlaylist are the
				// same object here. If the service's playlist neither matches nor is the same
				// list, nothing changes, not even the service's playlist.
				if (!trackPlaylist.matches(playlist)) {
					if (!trackPlaylist.sameAs(newPlaylist)) {
						return;
					}
					int trackPlaylistIndex = trackPlaylist.getCurrentIndex();
					// The stored index is kept if it still points at the service's current item.
					// Otherwise the item is looked up in the new playlist with indexOf, then
					// indexOfUrl. An index of -1, or one out of range, leaves the new playlist's
					// index as it was.
					if ((trackPlaylistIndex == -1) || !AudioItem.isSameItem(trackPlaylist.getItem(trackPlaylistIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							trackPlaylistIndex = newPlaylist.indexOf(serviceItem);
							if (trackPlaylistIndex == -1) {
								trackPlaylistIndex = newPlaylist.indexOfUrl(serviceItem.url);
							}
						} else {
							trackPlaylistIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackPlaylistIndex)) {
						newPlaylist.setCurrentIndex(trackPlaylistIndex);
					}
				}
				// The new playlist takes the service's playback state.
				newPlaylist.playerState = audioService.getState();
			}
			// This is also reached when the service had no playlist, so the new one becomes the
			// service's playlist. Throughout this class, startPosition is reset to 0 together with
			// each setPlaylist call.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once, with this screen as click and menu listener; later calls
		// only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio194412));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)(recyclerView.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the row saved by savePlaylistState, or to row 0 when none was saved.
			int firstVisibleItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
		if (refreshPending && (playlist != null) && (audioService != null)) {
			boolean isPlayingCurrentPlaylist = playlist.sameAs(audioService.getPlaylist());
			// A pending refresh plays track 0 only when the service is stopped, or paused on
			// another playlist. The flag is cleared whenever this block runs.
			if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
				playTrack(0);
			}
			refreshPending = false;
		}
	}
	
	void hideLoadingIndicator() {
		// Removes the spinner view from the refresh item and clears any deferred spinner request.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View)(null));
		}
		progressPending = false;
	}
	
	void updateTrackInfoViews() {
		// The info views of a newly loaded track open at the top, as showTrackInfo does.
		trackInfoScrollY = 0;
	}
	
	private void showLoadingIndicator() {
		// When the refresh item does not exist yet, the request is remembered in progressPending
		// for onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	private int lastRotation = -1;
	
	/**
	 * Its runnable alternates the current-time label between visible and invisible.
	 * showCurrentTime starts it and updatePausedDisplay stops it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The loop ends when the service or the seek bar is gone (onStop nulls seekBar), or
			// when the service stops playing. While the service plays, each run schedules the next
			// one a second later.
			if ((audioService == null) || (seekBar == null)) {
				return;
			}
			int currentMsecs = audioService.getPosition();
			if (currentMsecs != -1) {
				seekBar.setProgress(currentMsecs);
				setCurrentTime(TimeFormat.format(currentMsecs));
			} else {
				// A position of -1 is passed to setProgress as is, which the ProgressBar clamps to
				// 0, and the label shows 0:00.
				seekBar.setProgress(currentMsecs);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};
	
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
		case R.id.play:
			// Play hands this playlist to the service and starts its current index, or index 0
			// when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = ((playlist != null) ? playlist.getCurrentIndex(): 0);
				serviceIntent.putExtra("com.mivorio.dev516013.app667950.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.mivorio.dev516013.app667950.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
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
			// Previous and next go to the service when it holds this playlist. Otherwise they only
			// move the local selection and redraw the list.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlayingCurrentPlaylist()) {
				Intent  intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF. Each change is announced in a toast.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		}
	}
	
	private boolean hasTelephony() {
		// Telephony is assumed when no TelephonyManager is returned; otherwise any phone type
		// other than NONE counts.
		boolean result = true;
		TelephonyManager tm = (TelephonyManager)(getSystemService(Context.TELEPHONY_SERVICE));
		if (tm != null) {
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return (result);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the whichButton argument. Back
		// or a touch outside goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}
	
	private boolean canWriteSettings() {
		boolean result = true;
		// Before API 23 there is no runtime WRITE_SETTINGS check, so the result is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return (result);
	}
	
	private boolean isNewUrl(String url) {
		// False for null and for the URL stored in lastBadUrl, so that URL is not queried online
		// again.
		boolean result = (url != null) && !url.equals(lastBadUrl);
		return (result);
	}
	
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		// With stream info, the title gets the song title after a blank line ("Radio", two line
		// breaks, "Song"). The shoutcast section lists online status, current and unique listeners, peak,
		// maximum and bitrate. Artist, album and year are always blanked, so those sections stay
		// hidden.
		if ((info != null) && (info != ShoutcastInfo.empty())) {
			// The lines are joined with the platform line separator.
			String br = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackTitle = item.title
						+ br + br + info.getSongTitle();
			} else {
				trackTitle = item.title;
			}
			// A non-zero streamStatus reads as online.
			trackShoutcast = (info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					+ br + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ br + getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ br + getString(R.string.metadata_max_listeners, info.maxListeners)
					+ br + getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackTitle = item.title;
			trackShoutcast = "";
		}
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}
	
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The fetch state is cleared on the calling thread, and the dialog swap is posted to the
		// handler so it runs on the activity's thread. There the progress dialog is removed, the
		// info filled in, the scroll reset and dialog 2 shown.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.url);
				}
			});
		}
	}
}
