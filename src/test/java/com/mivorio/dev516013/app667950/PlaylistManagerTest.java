/*
 * Tests the playlist service by building it with Robolectric and calling onHandleIntent on the
 * test thread, so each action has finished before its results are checked. Three results are read
 * back: the status through readStatus, the suffix of the last broadcast action, and the static
 * current playlist. The current playlist is static, so it is cleared after each test. FeedManager
 * changes one entry of the app's track arrays into a podcast feed served from a local HTTP server.
 */
package com.mivorio.dev516013.app667950;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Drives Audio194414_PlaylistManager's worker step (onHandleIntent) directly.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * PREFIX starts both the action names and the broadcast names; EXTRA starts every extra key.
     */
    static final String PREFIX = "com.mivorio.dev516013.app667950.Audio194414.PlaylistManager.";
    static final String EXTRA = "com.mivorio.dev516013.app667950.PlaylistManager.extra.";
    /**
     * The file lives in the app's private files directory, as getFileStreamPath in the expand test
     * shows.
     */
    static final String FILE = "Audio194414_playlist.json";

    /** Reads the feed entry's URL from feedUrl, as a screen's arrays would name it. */
    public static class FeedManager extends Audio194414_PlaylistManager {
        /**
         * Static, because Robolectric creates the service itself, so there is no other way to give
         * it the URL.
         */
        static String feedUrl;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // A Resources object over the same assets and configuration; only getStringArray is
            // overridden, and only for the two arrays the expand test names.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] array = base.getStringArray(id);
                    if (id == R.array.Audio194414_track_types) {
                        // Entry 2 becomes a feed. The test later expects 4 items with "Episode 2"
                        // at index 3, so the two feed episodes take indices 2 and 3 in place of
                        // that entry.
                        array[2] = "podcast";
                    } else if (id == R.array.Audio194414_track_files) {
                        array[2] = feedUrl;
                    }
                    return array;
                }
            };
        }
    }

    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetPlaylist() {
        // The current playlist is static, so without this step it would carry over into the next
        // test.
        Audio194414_PlaylistManager.setCurrentPlaylist(null);
    }

    static Intent intent(String action) {
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    Audio194414_PlaylistManager manager(Class<? extends Audio194414_PlaylistManager> type, Intent intent) {
        // create() runs onCreate only; onStartCommand is not called, and the tests call
        // onHandleIntent themselves.
        return Robolectric.buildService(type, intent).create().get();
    }

    void run(Intent intent) {
        manager(Audio194414_PlaylistManager.class, intent).onHandleIntent(intent);
    }

    String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Cuts off PREFIX and "broadcast.", leaving just the name, for example "PLAYLIST_LOADED".
        return sent.get(sent.size() - 1).getAction().substring(PREFIX.length() + "broadcast.".length());
    }

    void save(Playlist playlist) throws Exception {
        // Writes the file directly, without the service, so that LOAD finds it.
        new Playlist.PlaylistLoader(playlist).save(app, FILE);
    }

    @Test
    public void loadWithinItsAgeIsFresh() throws Exception {
        save(PlaylistTest.playlist(3));
        // The file was only just written, so it is far younger than the 60000 ms limit.
        run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals(PlaylistManagerStatus.FRESH, Audio194414_PlaylistManager.readStatus(app));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertEquals(3, Audio194414_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void loadPastItsAgeIsStale() throws Exception {
        save(PlaylistTest.playlist(3));
        // The sleep makes the file older than the 1 ms limit used below, so the load is stale and
        // no playlist is set.
        Thread.sleep(5);
        run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(PlaylistManagerStatus.STALE, Audio194414_PlaylistManager.readStatus(app));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertNull(Audio194414_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        // No file was saved, so the load finds nothing.
        run(intent("LOAD"));
        assertEquals(PlaylistManagerStatus.NOT_FOUND, Audio194414_PlaylistManager.readStatus(app));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() {
        Playlist playlist = PlaylistTest.playlist(4);
        playlist.author = "Author";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio194414_PlaylistManager.setCurrentPlaylist(playlist);
        run(intent("SAVE"));
        assertEquals(PlaylistManagerStatus.SAVED, Audio194414_PlaylistManager.readStatus(app));
        // Clears the playlist in memory, so the one checked after LOAD can only have come from the
        // file.
        Audio194414_PlaylistManager.setCurrentPlaylist(null);
        run(intent("LOAD"));
        Playlist loaded = Audio194414_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameOrder(playlist));
        assertTrue(loaded.sameAs(playlist));
        assertEquals("Author", loaded.author);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void expandReplacesTheFeedAndSaves() throws Exception {
        // The latch already stands at zero, so the server answers at once.
        HttpServer server = PlaylistTest.feedServer(PlaylistTest.FEED, new CountDownLatch(0));
        try {
            FeedManager.feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
            Playlist.Builder builder = new Playlist.Builder(app);
            builder.id = "Audio194414/playlist_667950_516013_194414";
            Audio194414_PlaylistManager.setCurrentPlaylist(builder.build());
            Intent intent = intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio194414_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio194414_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio194414_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio194414_track_types);
            manager(FeedManager.class, intent).onHandleIntent(intent);
        } finally {
            server.stop(0);
        }
        assertEquals(PlaylistManagerStatus.SAVED, Audio194414_PlaylistManager.readStatus(app));
        Playlist expanded = Audio194414_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("Episode 2", expanded.getItem(3).title);
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsTheNextLoad() throws Exception {
        save(PlaylistTest.playlist(3));
        Audio194414_PlaylistManager manager = manager(Audio194414_PlaylistManager.class, intent("LOAD"));
        // CANCEL arrives through onStartCommand. The LOAD that follows is expected to stop with
        // CANCELLED_LOADING, broadcast ERROR, and leave no playlist.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onHandleIntent(intent("LOAD"));
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, Audio194414_PlaylistManager.readStatus(app));
        assertEquals("ERROR", lastBroadcast());
        assertNull(Audio194414_PlaylistManager.getCurrentPlaylist());
    }
}
