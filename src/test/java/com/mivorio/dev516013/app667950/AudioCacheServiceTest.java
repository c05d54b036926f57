/*
 * Robolectric tests for AudioCacheService and the services it hands work to: FileDownloader for
 * fetching, and AudioCacheSaver and AudioCacheLoader for writing and reading the item list. A
 * local HTTP server on a free port serves a known 3000-byte audio body, an HTML page under an .mp3
 * name, and a slow stream that a download can be cancelled against. Commands are intents whose
 * actions and extras begin with P. The cache service answers either by starting a helper service,
 * which the test builds from the started intent and runs itself, or by sending broadcasts, the
 * last of which the tests check.
 */
package com.mivorio.dev516013.app667950;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * AudioCacheService with the services it starts, driven by the test; the files come from a local
 * HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Common prefix of every action, extra and broadcast name used here.
     */
    private static final String P = "com.mivorio.dev516013.app667950.";
    /**
     * Filled in setUp; because it is static, every test sees the same contents.
     */
    private static final byte[] AUDIO = new byte[3000];

    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Each byte is its index mod 256, so byte 300 is 44; a copy that is shifted or cut short
        // fails assertArrayEquals.
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, which base reads back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The length is declared as 3000, so the client gets a complete, fixed-size body.
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            byte[] page = "<html><body>Not here</body></html>".getBytes();
            // The HTML content type is what the error test expects the refusal to name.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        // Sends 1 KB every 50 ms for up to 20 s, until the client goes away.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes HttpServer use chunked encoding with no declared size, so the
            // client cannot know where the stream ends.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // 400 chunks of 1024 bytes at 50 ms each is about 20 s, far longer than the cancel
                // test waits.
                for (int i = 0; i < 400; i++) {
                    out.write(AUDIO, 0, 1024);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // the client cancelled
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        // One cache service per test; saveThenLoadBringsItemsBack builds a second one to check a
        // load into an empty service.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Sends with startId 1 every time; the extra's key is P plus "extra." plus the given name.
     */
    private void command(AudioCacheService target, String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        intent.putExtra(P + "extra." + extra, value);
        target.onStartCommand(intent, 0, 1);
    }

    /** The service the cache service started last, checked to be of the given class. */
    private Intent started(Class<?> type) {
        // getNextStartedService removes the intent it returns, so each helper run consumes exactly
        // one start.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private ServiceController<FileDownloader> runDownloader() {
        // The controller is returned so that a later cancel intent can be delivered to this same
        // downloader instance.
        return Robolectric.buildService(FileDownloader.class, started(FileDownloader.class)).create().startCommand(0, 1);
    }

    private void runSaver() {
        Intent intent = started(AudioCacheSaver.class);
        // onHandleIntent runs on the test thread; the idle afterwards delivers what the saver
        // posted back to the cache service.
        Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runLoader() {
        Intent intent = started(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the downloads and deletes run on their own threads. */
    private void await(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms for up to 10 s, idling the looper before each check, and fails the
        // test if the condition never holds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
        }
        fail("timed out");
    }

    private String download(String path, CacheItem.Status expected) throws Exception {
        String uri = base + path;
        command(service, "DOWNLOAD", "FROM_URI", uri);
        // The status is QUEUED as soon as the command is handled, before any downloader runs.
        assertEquals(CacheItem.Status.QUEUED, service.getStatus(uri));
        runDownloader();
        await(() -> service.getStatus(uri) == expected);
        return uri;
    }

    private Intent lastBroadcast() {
        // Throws if nothing has been broadcast yet, so callers use it only after an action that
        // broadcasts.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void downloadFetchesFileIntoCache() throws Exception {
        String uri = download("/track.mp3", CacheItem.Status.DOWNLOADED);
        File file = new File(service.getFilePath(uri));
        // The file is stored directly in the service's cache directory.
        assertEquals(new File(service.getCachePath()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(P + "AudioCache.broadcast.DOWNLOADED", lastBroadcast().getAction());
    }

    @Test
    public void secondDownloadAnswersAlreadyInCache() throws Exception {
        String uri = download("/track.mp3", CacheItem.Status.DOWNLOADED);
        // A second request for a cached URI starts no downloader and answers at once with the
        // cached path.
        command(service, "DOWNLOAD", "FROM_URI", uri);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", lastBroadcast().getAction());
        assertEquals(service.getFilePath(uri), lastBroadcast().getStringExtra(P + "extra.TO_PATH"));

        // With overwrite, the cached file is fetched again.
        File file = new File(service.getFilePath(uri));
        // The file is overwritten with 3 bytes, so a fresh fetch can be told apart from a kept
        // file.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // OVERWRITE forces a new download even though the URI is cached; startId 2 follows the
        // first command.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.OVERWRITE", true), 0, 2);
        runDownloader();
        await(() -> service.getStatus(uri) == CacheItem.Status.DOWNLOADED);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void htmlAnswerIsRefusedWithError() throws Exception {
        String uri = download("/page.mp3", CacheItem.Status.ERROR);
        Intent error = lastBroadcast();
        assertEquals(P + "AudioCache.broadcast.ERROR", error.getAction());
        // The error names the content type that was refused, and neither a file nor a cache entry
        // is left behind.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void cancelStopsDownload() throws Exception {
        String uri = base + "/slow.mp3";
        command(service, "DOWNLOAD", "FROM_URI", uri);
        ServiceController<FileDownloader> downloader = runDownloader();
        // Waiting for DOWNLOADING makes sure the cancel arrives while bytes are still flowing.
        await(() -> service.getStatus(uri) == CacheItem.Status.DOWNLOADING);
        // Cancelling goes through a new start of FileDownloader with a CANCEL action, not a direct
        // call to it.
        service.cancelDownload(uri);
        Intent cancel = started(FileDownloader.class);
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        // The cancel intent is delivered to the running downloader instance, which has the
        // transfer to stop.
        downloader.withIntent(cancel).startCommand(0, 2);
        await(() -> service.getStatus(uri) == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getFilePath(uri)).exists());
        // Neither the final file nor the partial .part file is left on disk.
        assertFalse(new File(service.getFilePath(uri) + ".part").exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void deleteRemovesFileAndMarksItemReady() throws Exception {
        String uri = download("/track.mp3", CacheItem.Status.DOWNLOADED);
        File file = new File(service.getFilePath(uri));
        command(service, "DELETE", "FROM_URI", uri);
        // After a delete, the item stays in the service with status READY, but without its file.
        await(() -> service.getStatus(uri) == CacheItem.Status.READY);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(P + "AudioCache.broadcast.DELETED", lastBroadcast().getAction());
    }

    @Test
    public void saveThenLoadBringsItemsBack() throws Exception {
        String uri = download("/track.mp3", CacheItem.Status.DOWNLOADED);
        command(service, "SAVE_CACHE", "FILENAME", "test_cache.dat");
        runSaver();
        assertEquals(P + "AudioCache.broadcast.SAVED", lastBroadcast().getAction());
        // The save file is written to the app's files directory under the given name.
        assertTrue(new File(app.getFilesDir(), "test_cache.dat").exists());

        // A fresh service starts with no items, so anything it knows after loading came from the
        // file.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(other.hasItem(uri));
        command(other, "LOAD_CACHE", "FILENAME", "test_cache.dat");
        runLoader();
        assertEquals(P + "AudioCache.broadcast.LOADED", lastBroadcast().getAction());
        assertTrue(other.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(uri));
        // The loaded item points to the same cache file the first service wrote.
        assertEquals(service.getFilePath(uri), other.getFilePath(uri));
    }

    /**
     * The order queueFile's comment gives: with a.dat loaded, queueFile("b.dat") saves a.dat, and
     * the save's result then loads b.dat.
     */
    @Test
    public void queueFileSavesCurrentFileThenLoadsNext() {
        // With no file loaded yet, the first queueFile goes straight to a loader; peek leaves the
        // intent for runLoader to consume.
        service.queueFile("a.dat");
        assertEquals("a.dat", shadowOf(app).peekNextStartedService().getStringExtra(P + "extra.FILENAME"));
        runLoader();
        // This item exists only in memory, so it belongs to whatever a.dat holds when it is saved.
        service.setStatus("http://example.com/x.mp3", CacheItem.Status.QUEUED);

        service.queueFile("b.dat");
        Intent save = shadowOf(app).peekNextStartedService();
        assertEquals("a.dat", save.getStringExtra(P + "extra.FILENAME"));
        runSaver();
        assertTrue(new File(app.getFilesDir(), "a.dat").exists());
        assertEquals("b.dat", shadowOf(app).peekNextStartedService().getStringExtra(P + "extra.FILENAME"));
        runLoader();
        // Loading b.dat ends the chain, and nothing further is started.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(P + "AudioCache.broadcast.LOADED", lastBroadcast().getAction());
        // After b.dat loads, the item added while a.dat was current is gone from the service.
        assertFalse(service.hasItem("http://example.com/x.mp3"));
    }
}
