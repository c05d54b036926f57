/*
 * Each start command either sets the cancel flag of a pending download or queues a new one on a
 * single worker thread, so downloads run one after another in arrival order. The pending map is
 * shared by the start handler and the worker: it drops duplicate URIs and carries each download's
 * cancel flag. The worker removes its entry when done, and the service stops itself once the map
 * is empty.
 */
package com.mivorio.dev516013.app667950;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time on a worker thread, and broadcasts
 * DOWNLOADING, then DOWNLOADED (with AUTOPLAY), CANCELLED or ERROR (with ERROR_MESSAGE). The CANCEL
 * action stops the download of its FROM_URI.
 */
public class FileDownloader extends Service {

    /**
     * The cancel flag of each download accepted and not yet finished, by its FROM_URI. A second
     * request for a URI already here is dropped.
     */
    private final Map<String, AtomicBoolean> pending = new ConcurrentHashMap<String, AtomicBoolean>();
    /**
     * A single thread, so a second URI waits until the first download ends.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written on the main thread and read by the worker in stopIfIdle, hence volatile.
     */
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String fromUri = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.FROM_URI");
        // A fresh flag per call; it is used only if this call wins the putIfAbsent below.
        final AtomicBoolean cancelled = new AtomicBoolean();
        if ("com.mivorio.dev516013.app667950.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel for a URI that is not pending, or has already finished, does nothing.
            AtomicBoolean flag = fromUri != null ? pending.get(fromUri) : null;
            if (flag != null)
                flag.set(true);
        } else if (fromUri != null && fromUri.length() > 0 && pending.putIfAbsent(fromUri, cancelled) == null) {
            // A download cancelled while still queued still runs: it broadcasts DOWNLOADING and
            // connects, then the read loop exits at once and CANCELLED follows.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        download(intent, fromUri, cancelled);
                    } finally {
                        // Done in finally so that even a runtime exception frees the URI for a
                        // later request and lets the service stop.
                        pending.remove(fromUri);
                        stopIfIdle();
                    }
                }
            });
        }
        // stopSelf(startId) only stops when the id is the latest one, so it is checked after every
        // command; a cancel or a dropped duplicate with nothing pending ends the service here.
        lastStartId = startId;
        stopIfIdle();
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A download already handed to the executor still runs to its end.
        executor.shutdown();
    }

    private void stopIfIdle() {
        if (pending.isEmpty())
            stopSelf(lastStartId);
    }

    /**
     * An existing TO_PATH is kept unless OVERWRITE is set. The data goes to TO_PATH.part first and
     * is renamed when complete, so TO_PATH is never a partial file.
     */
    private void download(Intent intent, String fromUri, AtomicBoolean cancelled) {
        String toPath = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.TO_PATH");
        String accept = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.ACCEPT_HEADER");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev516013.app667950.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.dev516013.app667950.extra.UNACCEPTABLE_MIME_TYPES");
        if (toPath == null || toPath.length() == 0) {
            broadcastError(fromUri, "No destination for " + fromUri);
            return;
        }
        File target = new File(toPath);
        // An existing target without OVERWRITE skips the transfer and goes straight to DOWNLOADED.
        if (overwrite || !target.exists()) {
            Intent downloadingIntent = result("com.mivorio.dev516013.app667950.FileDownloader.broadcast.DOWNLOADING", fromUri);
            downloadingIntent.putExtra("com.mivorio.dev516013.app667950.extra.TO_PATH", toPath);
            sendBroadcast(downloadingIntent);

            File part = new File(toPath + ".part");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                // A timeout surfaces as an IOException and is reported through the catch below.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (accept != null && accept.length() > 0)
                    connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                // Any 2xx passes: 200 or 206 gives 2, while 304 gives 3 and 404 gives 4.
                if (code / 100 != 2) {
                    broadcastError(fromUri, "HTTP " + code + " for " + fromUri);
                    return;
                }
                String type = connection.getContentType();
                // "Audio/MPEG; charset=x" becomes "audio/mpeg"; with no Content-Type the value is
                // "", which is refused only if the list holds "".
                String mime = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
                if (unacceptable != null && unacceptable.contains(mime)) {
                    broadcastError(fromUri, "Refused content type " + mime + " for " + fromUri);
                    return;
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    // The flag is checked before each read of up to 8192 bytes, so a cancel takes
                    // effect within one chunk.
                    for (int n; !cancelled.get() && (n = in.read(buffer)) != -1; )
                        out.write(buffer, 0, n);
                } finally {
                    out.close();
                    in.close();
                }
                if (cancelled.get()) {
                    part.delete();
                    sendBroadcast(result("com.mivorio.dev516013.app667950.FileDownloader.broadcast.CANCELLED", fromUri));
                    return;
                }
                // The old file is removed first, because how File.renameTo behaves when the
                // destination exists depends on the platform.
                if (overwrite)
                    target.delete();
                if (!part.renameTo(target)) {
                    part.delete();
                    broadcastError(fromUri, "Unable to write " + toPath);
                    return;
                }
            } catch (IOException e) {
                // Covers failures of connecting, reading, writing and closing; the partial file is
                // always removed.
                part.delete();
                broadcastError(fromUri, e.getMessage() != null ? e.getMessage() : e.toString());
                return;
            } finally {
                // Runs on every path, including the early returns above.
                if (connection != null)
                    connection.disconnect();
            }
        }
        // Reached both after a fresh download and when an existing target was kept.
        Intent downloadedIntent = result("com.mivorio.dev516013.app667950.FileDownloader.broadcast.DOWNLOADED", fromUri);
        downloadedIntent.putExtra("com.mivorio.dev516013.app667950.extra.TO_PATH", toPath);
        downloadedIntent.putExtra("com.mivorio.dev516013.app667950.extra.AUTOPLAY",
                intent.getBooleanExtra("com.mivorio.dev516013.app667950.extra.AUTOPLAY", false));
        sendBroadcast(downloadedIntent);
    }

    private void broadcastError(String fromUri, String message) {
        Intent errorIntent = result("com.mivorio.dev516013.app667950.FileDownloader.broadcast.ERROR", fromUri);
        errorIntent.putExtra("com.mivorio.dev516013.app667950.extra.ERROR_MESSAGE", message);
        sendBroadcast(errorIntent);
    }

    private Intent result(String action, String fromUri) {
        Intent intent = new Intent(action);
        intent.addCategory("android.intent.category.DEFAULT");
        // Limits delivery to receivers in this app; the DEFAULT category lets filters that declare
        // it match.
        intent.setPackage(getPackageName());
        intent.putExtra("com.mivorio.dev516013.app667950.extra.FROM_URI", fromUri);
        return intent;
    }
}
