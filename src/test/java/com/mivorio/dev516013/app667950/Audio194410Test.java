/*
 * Drives the Audio194410 screen with Robolectric, with the test itself standing in for the
 * background services. setUp creates the playlist manager and AudioService directly and routes
 * binds to AudioService to that instance. Requests the screen sends as started services are taken
 * from the queue with next and handed by hand to the manager's onHandleIntent or the service's
 * onStartCommand. The main looper is idled after each step so that posted work and broadcasts
 * reach the screen. Most tests call save first so that the LOAD answered in open finds a stored
 * playlist.
 */
package com.mivorio.dev516013.app667950;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Audio194410 screen: its playlist is expandable (two bundled tones and a podcast feed), so it
 * comes from Audio194410_PlaylistManager, which the tests drive with the requests the screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio194410Test {
    private static final String PREFIX = "com.mivorio.dev516013.app667950.";
    /**
     * Action names are built as MANAGER + "action.LOAD" and extra names as EXTRA + "FILENAME";
     * they must match the strings the screen and manager send and read.
     */
    private static final String MANAGER = PREFIX + "Audio194410.PlaylistManager.";
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new instance per test; the playlist it saves and expands is set and read through static
     * methods, so save and the tests reach the same current playlist.
     */
    private Audio194410_PlaylistManager manager;
    private AudioService service;
    private ActivityController<Audio194410> controller;

    @Before
    public void setUp() {
        manager = Robolectric.buildService(Audio194410_PlaylistManager.class).create().get();
        service = Robolectric.buildService(AudioService.class).create().get();
        // Every bindService for AudioService returns this instance's binder, so the screen
        // controls the player the tests start and inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // The bundled tracks share the package's file, so they are told apart by their offset in it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        // Undoes the descriptor transform and the media registered in a test, so they don't reach
        // the next test.
        DataSource.reset();
    }

    private static AudioItem item(AudioItem.Source source, String url, String title) {
        return new AudioItem(source, url, title, "");
    }

    /** The screen's two bundled tones, followed by the given items. */
    private static Playlist playlist(AudioItem... more) {
        List<AudioItem> items = new ArrayList<>(Arrays.asList(item(AudioItem.Source.ASSET, "track1.wav", "Low Tone"),
                item(AudioItem.Source.ASSET, "track2.wav", "High Tone")));
        items.addAll(Arrays.asList(more));
        return new Playlist("Audio194410/playlist_667950_516013_194410", null, items);
    }

    private void save(Playlist playlist) {
        Audio194410_PlaylistManager.setCurrentPlaylist(playlist);
        // Runs SAVE on the test thread with the playlist just made current, so the LOAD answered
        // in open finds this list.
        manager.onHandleIntent(new Intent(MANAGER + "action.SAVE").putExtra(EXTRA + "FILENAME", "Audio194410_playlist.json"));
    }

    private static void idle() {
        // Runs everything queued on the main looper, such as broadcast deliveries and posted task
        // results, until the queue is empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service request with this action, skipping the others. */
    private Intent next(String action) {
        // Started services form a queue; requests with other actions are taken and dropped, so a
        // later call can't find them.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        // Reached when the queue runs out without that action.
        throw new AssertionError("No request " + action);
    }

    /** Opens the screen from the home screen; the manager then answers the screen's LOAD. */
    private Audio194410 open() {
        DashboardActivity home = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ((ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        controller = Robolectric.buildActivity(Audio194410.class, shadowOf(home).getNextStartedActivity()).setup();
        idle();
        // The screen's start queued a LOAD; answering it here and idling delivers the manager's
        // result to the screen.
        manager.onHandleIntent(next(MANAGER + "action.LOAD"));
        idle();
        return controller.get();
    }

    private static AssetFileDescriptor asset(String name) throws Exception {
        // An asset's descriptor is the package file's; its start offset is what the transform
        // turns into the "asset@offset" key the shadows match.
        return RuntimeEnvironment.getApplication().getAssets().openFd("Audio194410/" + name);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The refresh item's spinner, or null while it shows no spinner. */
    private static View spinner(Audio194410 screen) {
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView();
    }

    @Test
    public void opensWithItsSavedPlaylistAndPlaysATappedTrack() throws Exception {
        // Two bundled tones plus one podcast entry make the three rows checked below.
        save(playlist(item(AudioItem.Source.PODCAST, "http://localhost:8000/podcast.xml", "Sample Podcast")));
        Audio194410 screen = open();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());

        AssetFileDescriptor afd = asset("track1.wav");
        // Registers a 60000 ms track under the key the player computes for track1's descriptor, so
        // the total time reads "1:00".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The tap only queues a play request; the test runs it on the service itself.
        service.onStartCommand(next(service.getPlayAction()), 0, 1);
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Low Tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // This screen blinks the current time while playing (and stops blinking when paused).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void withoutASavedPlaylistTheFeedIsExpandedAndTheExpandedListShows() {
        // Nothing was saved, so the LOAD finds no playlist and the screen asks for an expand.
        Audio194410 screen = open();
        // PLAYLIST_NOT_LOADED: the screen hands the manager an empty list to expand from its arrays.
        Intent expand = next(MANAGER + "action.EXPAND");
        // FILES_RES_ID names the array the tracks come from, and SAVE_AFTER_EXPANDING asks the
        // manager to store the result.
        assertEquals(R.array.Audio194410_track_files, expand.getIntExtra(EXTRA + "FILES_RES_ID", 0));
        assertTrue(expand.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false));
        assertEquals(0, Audio194410_PlaylistManager.getCurrentPlaylist().size());
        // The spinner shows while the expand is running.
        assertTrue(spinner(screen) != null);

        // The feed's two episodes take its place.
        Audio194410_PlaylistManager.setCurrentPlaylist(playlist(item(AudioItem.Source.REMOTE, "http://127.0.0.1/1.mp3", "Episode 1"),
                item(AudioItem.Source.REMOTE, "http://127.0.0.1/2.mp3", "Episode 2")));
        // The broadcast that ends an expand; the screen then rereads the current playlist and
        // drops its spinner.
        app.sendBroadcast(new Intent(MANAGER + "broadcast.PLAYLIST_EXPANDED").addCategory(Intent.CATEGORY_DEFAULT));
        idle();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(null, spinner(screen));
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsArtistAlbumAndYear() throws Exception {
        save(playlist());
        Audio194410 screen = open();
        AssetFileDescriptor afd = asset("track2.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The metadata is keyed on track2's source only, and no title is given, so the dialog
        // keeps the row's title "High Tone".
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The item id is the row (1 is "High Tone") and group 6 selects track info.
        RoboMenuItem trackInfo = new RoboMenuItem(1);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        // Waits for the background lookup; the idle then runs its result on the main thread, which
        // shows the dialog.
        screen.trackInfoTask.get();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("High Tone", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("First", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));

        // Turned while a lookup is pending, the screen starts it again before its playlist loads.
        dialog.dismiss();
        screen.onContextItemSelected(trackInfo);
        // The screen is rebuilt while the lookup is pending, and the new instance must start the
        // lookup itself.
        controller.recreate();
        // Android shows the saved "getting info" dialog (3) again; Robolectric leaves that to the test.
        controller.get().showDialog(3);
        controller.get().trackInfoTask.get();
        idle();
        assertEquals("The Band", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    @Test
    public void trackInfoOfAMissingBundledTrackShowsItsPlaylistEntry() {
        // "missing.wav" is not among the assets, so no metadata is read and the dialog shows the
        // playlist entry with the artist row hidden.
        save(playlist(item(AudioItem.Source.ASSET, "missing.wav", "Missing Tone")));
        Audio194410 screen = open();
        RoboMenuItem trackInfo = new RoboMenuItem(2);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Missing Tone", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void stoppingSavesTheListAndRestartingReloadsItByAge() {
        save(playlist());
        open();
        // Drops the requests made while opening, so next finds the SAVE sent on stop.
        shadowOf(app).clearStartedServices();
        controller.pause().stop();
        manager.onHandleIntent(next(MANAGER + "action.SAVE"));
        // The status the manager stored once the save succeeded.
        assertEquals(PlaylistManagerStatus.SAVED, Audio194410_PlaylistManager.readStatus(app));
        controller.restart();
        // On restart the screen asks to load again and accepts a stored playlist up to 86400000 ms
        // (24 hours) old.
        assertEquals(86400000L, next(MANAGER + "action.LOAD").getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
    }

    @Test
    public void sharingATrackNamesItsArtistAlbumAndYear() {
        Playlist playlist = playlist();
        // The share text lists these in parentheses after the title, comma-separated: "Low Tone
        // (Ann, Live, 2001)".
        playlist.getItem(0).artist = "Ann";
        playlist.getItem(0).album = "Live";
        playlist.getItem(0).year = "2001";
        save(playlist);
        Audio194410 screen = open();
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        // The started intent is ACTION_SEND itself, not wrapped in a chooser.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Low Tone (Ann, Live, 2001)"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
