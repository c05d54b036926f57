/*
 * Tests the three track-info tasks against faked sources: an asset whose metadata the shadow
 * retriever supplies, a remote URL whose lookup throws, and a stream status page served by a local
 * HTTP server. The listeners write into shared fields that the assertions then read. Each stream
 * test sets status and page before calling run. run blocks on the background work and then drains
 * the main looper, so the callbacks have landed before any assertion.
 */
package com.mivorio.dev516013.app667950;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private HttpServer server;
    /**
     * Read by the server handler on every request, so each stream test sets status and page before
     * run; page must not be null once a request arrives, since the handler calls getBytes on it.
     */
    private int status;
    private String page;
    private Object result;
    /**
     * Set only by the success callbacks, so run can tell a delivered null result apart from no
     * callback at all.
     */
    private boolean called;
    /**
     * Written only by onExpansionError, so a null here means no error was reported.
     */
    private String errorUrl;
    private int errorCode;

    private final TrackInfoListener trackListener = new TrackInfoListener() {
        @Override
        public void onTrackInfoLoaded(TrackInfo info) {
            called = true;
            result = info;
        }
    };

    private final OnlineTrackInfoTask.ExpansionListener streamListener = new OnlineTrackInfoTask.ExpansionListener() {
        @Override
        public void onExpanded(ShoutcastInfo info) {
            called = true;
            result = info;
        }

        @Override
        public void onExpansionError(String url, int code) {
            errorUrl = url;
            errorCode = code;
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 has the system choose a free port, which streamUrl reads back; backlog 0 leaves
        // the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a handler, so statusPageFillsShoutcastInfo passes only if the task
        // requests /7.html on the stream's host and port.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // Length is the UTF-8 byte count, not the character count, matching the bytes written
            // below.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Delay 0 shuts the server down at once without waiting for open exchanges.
        server.stop(0);
    }

    /** Runs the task's background part, then its result on the main looper. */
    @SafeVarargs
    private final <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        // get waits for the background part and rethrows its failure; the result callback is
        // posted to the main looper, which idle then runs.
        task.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
        // In the error tests called can only become true through onExpanded, so they also require
        // the task to pass null to onExpanded besides reporting the error.
        assertTrue(called);
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @Test
    public void assetMetadataReachesTrackInfo() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio194414/track1.wav");
        // Built from the same descriptor, offset and length as the task receives, so the shadow
        // retriever finds the metadata registered below.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        run(new AssetTrackInfoTask(trackListener), afd);
        TrackInfo info = (TrackInfo) result;
        assertEquals("Morning", info.title);
        assertEquals("The Band", info.artist);
        assertEquals("First", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void unreadableRemoteFileGivesNull() throws Exception {
        String url = "http://127.0.0.1:1/gone.mp3";
        // Keyed by the URL with an empty header map; the task must catch the thrown exception and
        // deliver null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
                new IllegalArgumentException("unreachable"));
        run(new RemoteTrackInfoTask(trackListener), url);
        assertNull(result);
    }

    @Test
    public void statusPageFillsShoutcastInfo() throws Exception {
        status = 200;
        // Six numbers follow the markup, in the order asserted below; the title keeps its own
        // comma, so everything after the sixth comma counts as the song.
        page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Artist - Song, Live</body></html>";
        run(new OnlineTrackInfoTask(streamListener), streamUrl());
        ShoutcastInfo info = (ShoutcastInfo) result;
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live", info.getSongTitle());
        assertNull(errorUrl);
    }

    @Test
    public void tooFewFieldsGiveNoInfo() throws Exception {
        status = 200;
        // Four fields, fewer than the six numbers required, so the task must report error -3
        // instead of filling info.
        page = "12,1,40,100";
        run(new OnlineTrackInfoTask(streamListener), streamUrl());
        assertNull(result);
        // The error reports the stream URL as given, not the status page's address.
        assertEquals(streamUrl(), errorUrl);
        assertEquals(-3, errorCode);
    }

    @Test
    public void httpErrorGivesNoInfo() throws Exception {
        // A non-200 status is expected to give error -1, whatever the body holds.
        status = 404;
        page = "Not found";
        run(new OnlineTrackInfoTask(streamListener), streamUrl());
        assertNull(result);
        assertEquals(streamUrl(), errorUrl);
        assertEquals(-1, errorCode);
    }
}
