/*
 * Tests Playlist navigation under each repeat mode and under shuffle, AudioItem parcelling, and
 * the expander, which swaps a feed entry for the feed's episodes. playlist(n) builds n local
 * tracks whose file names also serve as titles and descriptions. feedServer answers on a free
 * local port once its latch opens. cancelOnConnect uses the JDK's default CookieHandler, which
 * HttpURLConnection consults while connecting, to cancel at that exact moment.
 */
package com.mivorio.dev516013.app667950;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.CookieHandler;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Two items, each with an enclosure URL that becomes the item's key. The first description is
     * in CDATA, so its markup is expected to come through unchanged.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
            + "<item><title>Episode 1</title><description><![CDATA[First <b>one</b>]]></description>"
            + "<enclosure url=\"http://example.com/e1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://example.com/e2.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

    static Playlist playlist(int size) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
        }
        // The same array serves as files, titles and descriptions, so item i has key "track" + i +
        // ".wav".
        return new Playlist("Test/list", null, Playlist.entries(files, files, files, new String[] {"asset"}));
    }

    /** Starts a server on 127.0.0.1 that answers /feed.xml with the feed, after the latch opens. */
    static HttpServer feedServer(String feed, CountDownLatch answer) throws Exception {
        // Port 0 has the system pick a free port, which the tests read back through
        // getAddress().getPort(). A backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            try {
                // The timeout stops a latch that never opens from holding the handler for ever;
                // once it ends, the feed is still sent.
                answer.await(10, TimeUnit.SECONDS);
                byte[] body = feed.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception e) {
                // the client went away
            } finally {
                // Closing in finally ends the exchange even when writing fails.
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /**
     * Runs cancel on another thread, and waits for it, when a connection asks for its cookies:
     * once it is connected and before its request goes out.
     */
    static CookieHandler cancelOnConnect(Runnable cancel) {
        return new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                // cancel runs on its own thread, and join waits for it to finish, so the cancel is
                // complete before the request is sent.
                Thread canceller = new Thread(cancel);
                canceller.start();
                try {
                    canceller.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // No cookies are added to the request.
                return Collections.emptyMap();
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) {
            }
        };
    }

    @Test
    public void repeatOffStopsAtTheEnds() {
        Playlist list = playlist(2);
        // A fresh list is before its first track, so the first advance lands on 0.
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        // At the end, with repeat off, advance fails and the index stays at 1; previous also fails
        // at 0.
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());
        assertTrue(list.previous());
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void repeatOneTrackRepeatsUnlessManual() {
        Playlist list = playlist(3);
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        // A completed track repeats (1 stays 1), but a manual advance still moves on (1 to 2).
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void repeatAllTracksWraps() {
        Playlist list = playlist(3);
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // The ends wrap both ways: 2 advances to 0, and 0 goes back to 2.
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheItemsAndPlaysEachOnce() {
        Playlist list = playlist(20);
        Playlist copy = playlist(20);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(5);
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        // Playing on until advance fails must visit all 20 indices.
        while (list.advance(Playlist.AdvanceReason.COMPLETED)) {
            played.add(list.getCurrentIndex());
        }
        assertEquals(20, played.size());
        for (int i = 0; i < 20; i++) {
            // getItem(i) still matches the unshuffled copy, so shuffling changes only the play
            // order, as the isSameOrder check shows.
            assertTrue(list.getItem(i).isSameAs(copy.getItem(i)));
        }
        assertFalse(list.isSameOrder(copy));
        assertTrue(list.sameAs(copy));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem(AudioItem.Source.LIVE, "http://example.com/live", "Live", "A stream");
        item.artist = "Artist";
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        // writeParcelable also writes the class name, which is why reading back needs a class
        // loader.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(copy.isSameAs(item));
        assertTrue(copy.source.isLive());
        assertEquals("A stream", copy.description);
        assertEquals("Artist", copy.artist);
        assertEquals("2001", copy.year);
        assertFalse(AudioItem.isSameItem(copy, AudioItem.empty()));
    }

    @Test
    public void onlyAListWithAFeedIsExpandable() {
        // The list whose arrays hold a feed entry is expandable; the other is not.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio194410_track_types, R.array.Audio194410_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio194414_track_types, R.array.Audio194414_track_files));
    }

    @Test
    public void expanderPutsTheEpisodesInPlaceOfTheFeed() throws Exception {
        HttpServer server = feedServer(FEED, new CountDownLatch(0));
        try {
            String feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/list", "Test");
            expander.author = "Author";
            // Asset, feed and live entries: the feed's two episodes take its place, giving 1 + 2 +
            // 1 = 4 items. The live entry moves to index 3.
            Playlist list = expander.expand(new String[] {"a.wav", feedUrl, "http://example.com/live"},
                    new String[] {"A", "Feed", "Live"}, new String[] {"", "", ""},
                    new String[] {"asset", "podcast", "live"}).build();
            assertEquals(4, list.size());
            assertEquals("a.wav", list.keyAt(0));
            assertEquals("http://example.com/e1.mp3", list.keyAt(1));
            assertEquals("Episode 1", list.getItem(1).title);
            assertEquals("First <b>one</b>", list.getItem(1).description);
            assertTrue(list.getItem(2).isDownloadable());
            assertTrue(list.getItem(3).source.isLive());
            assertEquals("Author", list.author);
            assertEquals("Test", list.folder);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancelBreaksOffAFetch() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer server = feedServer(FEED, answer);
        try {
            String feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
            // Cancelled as the request is about to go out, the connection throws unchecked.
            Playlist.PlaylistExpander connecting = new Playlist.PlaylistExpander("Test/list", "Test");
            // Set as the JVM-wide default, so it is reset in finally so that later connections are
            // not affected.
            CookieHandler.setDefault(cancelOnConnect(connecting::cancel));
            try {
                // A cancelled expansion builds null.
                assertNull(connecting.expand(new String[] {feedUrl}, new String[] {"Feed"}, new String[] {""}, new String[] {"podcast"}).build());
            } finally {
                CookieHandler.setDefault(null);
            }
            assertTrue(connecting.isCancelled());

            // Cancelled while the answer is awaited.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/list", "Test");
            // The latch holds the server's answer back, so this cancel, 300 ms in, lands while the
            // fetch is waiting for the answer.
            Thread canceller = new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                expander.cancel();
            });
            canceller.start();
            long start = System.currentTimeMillis();
            assertNull(expander.expand(new String[] {feedUrl}, new String[] {"Feed"}, new String[] {""}, new String[] {"podcast"}).build());
            assertTrue(expander.isCancelled());
            // Under 5 s shows that the fetch was broken off, and did not wait out the server's 10
            // s timeout.
            assertTrue(System.currentTimeMillis() - start < 5000);
        } finally {
            // Opens the latch, so the waiting handler finishes before the server is stopped.
            answer.countDown();
            server.stop(0);
        }
    }
}
