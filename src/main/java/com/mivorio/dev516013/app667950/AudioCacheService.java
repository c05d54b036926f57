/*
 * Keeps an in-memory audio cache map and answers the CacheLoader calls by passing them to it, with
 * neutral defaults once the service has been destroyed. The real work runs in other services
 * started by intent: FileDownloader fetches files, while AudioCacheSaver and AudioCacheLoader
 * write and read the map. Their results come back as broadcasts to three inner receivers
 * registered in onCreate, which update item state and send AudioCache broadcasts in turn. The
 * map's status listener turns each status change into a STATUS_CHANGE broadcast and also passes it
 * to the client listener. Switching cache files through queueFile saves the current file first and
 * loads the new one after the save ends; onDestroy unregisters the receivers, saves the loaded
 * file and drops the map.
 */
package com.mivorio.dev516013.app667950;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * A service that downloads audio files.
 */
public class AudioCacheService extends Service implements CacheLoader {

    /**
     * Every CacheLoader call is passed to this map. It is null after onDestroy, which is why each
     * delegating method checks it. It is replaced by the map that arrives with a LOADED broadcast.
     */
    private CacheLoader cache = new AudioCacheMap();
    /**
     * Client listener stored by setListener. It is told of each status change after the
     * STATUS_CHANGE broadcast for that change has been sent.
     */
    private Listener listener;

    /**
     * Each receiver is non-null only between its registration in onCreate and its unregistration
     * in onDestroy; the null checks in onCreate keep it from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose contents are held in cache. It is set only when a LOADED broadcast
     * matches, and an empty value makes queueFile load directly instead of saving first.
     */
    private String loadedFile = "";
    /**
     * File to load once the running save finishes, whether that save succeeds, is cancelled or
     * fails. It is cleared when loadCache starts that file.
     */
    private String pendingFile = "";
    /**
     * Files that a running loader and saver were started for. They suppress duplicate requests for
     * the same name, and result broadcasts naming any other file are ignored.
     */
    private String loadingFile;
    private String savingFile;
    private boolean loading;
    private boolean saving;
    private final Handler handler = new Handler();

    /**
     * On Android 13 (TIRAMISU) and later the receivers are registered with RECEIVER_NOT_EXPORTED,
     * so only broadcasts from this app reach them; earlier versions use the overload without
     * flags.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }


    /**
     * Hands the whole map, as a parcelable extra, plus the target name to AudioCacheSaver. It does
     * nothing for a null or empty name, a null cache, or a name equal to savingFile, so a second
     * save of the same file is not started while one runs. The cast requires cache to be an
     * AudioCacheMap. The result comes back to AudioCacheSaverReceiver.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() != 0 && cache != null && !filename.equals(savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            saverIntent.putExtra("com.mivorio.dev516013.app667950.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            saverIntent.putExtra("com.mivorio.dev516013.app667950.extra.FILENAME", filename);
            // savingFile is recorded before the service starts, so the receiver can match the
            // SAVED, CANCELLED or ERROR broadcast by its filename.
            saving = true;
            savingFile = filename;
            startService(saverIntent);
        }
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // Like the other delegating methods, this returns a neutral value (empty item, "", NONE or
        // false) when cache is null, which is the state after onDestroy.
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public final void setListener(Listener listener) {
        // The client listener is kept on the service rather than on the map, because the map's own
        // listener slot holds the forwarder set in onCreate and on LOADED.
        this.listener = listener;
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public final void setProgressStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressStatus(key, progress, status);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setTargetPath(String key, String path) {
        if (cache != null) {
            cache.setTargetPath(key, path);
        }
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Downloads media content from a url and saves it to the path specified.
     *
     * @param fromUri     The source URL.
     * @param overwrite   Indicates whether to overwrite the destination file if it exists.
     * @param autoplay    Auto-starts the downloaded enclosure in players when download is complete.
     * @return true if the download was able to start or already complete; otherwise false.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        // Returns false for an empty or null URI, or once the service has been destroyed.
        if (cache == null || fromUri == null || fromUri.length() == 0)
            return false;

        // see if file already in cache
        if (!overwrite && cache.isCached(fromUri)) {
            // see if the file exists
            String toFile = cache.getFilePath(fromUri);
            // Reached only when overwrite is false and the item is cached. A cached entry whose
            // file has vanished from disk falls through and is downloaded again.
            File f = new File(toFile);
            if (f.exists()) {
                // An existing file is marked READY and announced with ALREADY_IN_CACHE, including
                // its path and the autoplay flag, instead of being fetched again. The return value
                // of true counts this as success.
                cache.setStatus(fromUri, CacheItem.Status.READY);
                Intent inCacheIntent = new Intent();
                inCacheIntent.setAction("com.mivorio.dev516013.app667950.AudioCache.broadcast.ALREADY_IN_CACHE");
                inCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                inCacheIntent.putExtra("com.mivorio.dev516013.app667950.extra.FROM_URI", fromUri);
                inCacheIntent.putExtra("com.mivorio.dev516013.app667950.extra.TO_PATH", toFile);
                inCacheIntent.putExtra("com.mivorio.dev516013.app667950.extra.AUTOPLAY", autoplay);
                sendBroadcast(inCacheIntent);
                return true;
            }
        }

        // If storage is not writable, nothing is queued and the method returns false.
        if (CachePolicy.isStorageWritable()) {
            // set status - queued
            cache.setStatus(fromUri, CacheItem.Status.QUEUED);

            // ensure cache directory exists
            String cacheDir = cache.getCachePath();
            File d = new File(cacheDir);
            // Creates the cache directory and any missing parents. mkdirs also returns false when
            // the directory already exists, so its result is not checked.
            d.mkdirs();

            // download the file
            String filename = cache.generateFileName(fromUri);
            // The generated name is stored on the item first, and then TO_PATH is read back
            // through getFilePath.
            cache.setTargetPath(fromUri, filename);
            Intent downloaderIntent = new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra("com.mivorio.dev516013.app667950.extra.FROM_URI", fromUri);
            downloaderIntent.putExtra("com.mivorio.dev516013.app667950.extra.TO_PATH", cache.getFilePath(fromUri));
            downloaderIntent.putExtra("com.mivorio.dev516013.app667950.extra.ACCEPT_HEADER", "audio/*");
            downloaderIntent.putExtra("com.mivorio.dev516013.app667950.extra.AUTOPLAY", autoplay);
            downloaderIntent.putExtra("com.mivorio.dev516013.app667950.extra.OVERWRITE", overwrite);
            ArrayList<String> unacceptableMimes = new ArrayList<String>();
            unacceptableMimes.add("text/html");
            downloaderIntent.putStringArrayListExtra("com.mivorio.dev516013.app667950.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimes);

            // Returns true as soon as the downloader has been started. Progress arrives later at
            // FileDownloaderReceiver as DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
            startService(downloaderIntent);
            return true;
        }
        return false;
    }

    /**
     * Generic ERROR broadcast with an empty FILE extra and no message. It is used for saver and
     * loader errors, and for downloader errors that carry no text.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev516013.app667950.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev516013.app667950.extra.FILE", "");
        sendBroadcast(errorIntent);
    }

    /**
     * Sends the status as its enum name, so for example Status.DOWNLOADING travels as the string
     * "DOWNLOADING", together with the item key.
     */
    final void broadcastStatus(String key, CacheItem.Status status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev516013.app667950.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.mivorio.dev516013.app667950.extra.STATUS", status.name());
        statusIntent.putExtra("com.mivorio.dev516013.app667950.extra.FILE", key);
        sendBroadcast(statusIntent);
    }

    @Override
    public final boolean hasItem(String fromUri) {
        return cache != null && cache.hasItem(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }

    @Override
    public final CacheItem.Status getStatus(String key) {
        return cache != null ? cache.getStatus(key) : CacheItem.Status.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getLocalName(String fromUri) {
        return cache != null ? cache.getLocalName(fromUri) : "";
    }

    @Override
    public final String generateFileName(String fromUri) {
        return cache != null ? cache.generateFileName(fromUri) : "";
    }

    /**
     * Starts AudioCacheLoader for the file unless the name is empty, the cache is null, or the
     * same file is already loading. Clearing pendingFile when it names this file keeps a later
     * save result from starting the same load again. The loaded map arrives in
     * AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() != 0 &&
                cache != null && !filename.equals(loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev516013.app667950.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            startService(loaderIntent);
            if (filename.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * filename must be non-null. Example: with loadedFile "a.dat", queueFile("b.dat") sets
     * pendingFile to "b.dat" and saves "a.dat". When the save outcome for "a.dat" arrives, the
     * saver receiver calls loadCache("b.dat"). Calling queueFile("a.dat") instead only clears
     * pendingFile.
     */
    public final void queueFile(String filename) {
        // see if file saved
        if (filename.length() > 0) {
            // cache is empty?
            if (loadedFile == null || loadedFile.length() == 0) {
                // load cache
                loadCache(filename);
            } else if (!filename.equals(loadedFile)) {
                // save cache and load this file when finished
                pendingFile = filename;
                saveCache(loadedFile);
            } else {
                // same file, no need to load or save
                pendingFile = "";
            }
        }
    }

    /**
     * Only an item in DOWNLOADING status gets a CANCEL action sent to FileDownloader; items in any
     * other status, QUEUED included, are left as they are.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cache.getStatus(fromUri);

            if (status != CacheItem.Status.QUEUED) {
                if (status == CacheItem.Status.DOWNLOADING) {
                    // stop download immediately
                    Intent intent = new Intent("com.mivorio.dev516013.app667950.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    // The cancel intent names FileDownloader explicitly and identifies the
                    // download by its source URI. The downloader's CANCELLED broadcast then sets
                    // the item's status.
                    intent.putExtra("com.mivorio.dev516013.app667950.extra.FROM_URI", fromUri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true once the delete is accepted, before the file is actually removed. The outcome
     * arrives later as a DELETED or ERROR broadcast, unless the service is destroyed first. The
     * item stays in the cache, marked not downloaded with status READY.
     */
    public final boolean deleteItem(final String fromUri) {
        // Returns false without doing anything when the service has been destroyed, the URI is
        // empty, storage is not writable, or the item is not cached.
        if (cache == null || fromUri == null || fromUri.length() == 0
                || !CachePolicy.isStorageWritable() || !cache.isCached(fromUri))
            return false;

        final String filePath = cache.getFilePath(fromUri);
        // If the file path is empty, nothing is deleted and nothing is changed, yet true is still
        // returned at the end.
        if (filePath != null && filePath.length() > 0) {
            // if the file exists, delete it
            File f = new File(filePath);
            // An existing file is removed by DeleteTask, and its result arrives later through
            // onResult.
            if (f.exists()) {
                // delete the file
                new DeleteTask(new DeleteTask.DeleteCallback() {
                    @Override
                    public final void onResult(boolean success) {
                        // The service was destroyed while deleting: its cache is gone.
                        if (cache == null)
                            return;
                        // On success the item is unmarked and a DELETED broadcast carries both the
                        // URI and the removed path.
                        if (success) {
                            // Unmark
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.Status.READY);
                            Intent deletedIntent = new Intent();
                            deletedIntent.setAction("com.mivorio.dev516013.app667950.AudioCache.broadcast.DELETED");
                            deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            deletedIntent.putExtra("com.mivorio.dev516013.app667950.extra.FROM_URI", fromUri);
                            deletedIntent.putExtra("com.mivorio.dev516013.app667950.extra.TO_PATH", filePath);
                            AudioCacheService.this.sendBroadcast(deletedIntent);
                        } else {
                            // The failure message is built from a string resource with the file
                            // path filled in, and is sent as an ERROR broadcast for this URI.
                            String message = getString(R.string.unable_to_delete_file, filePath);
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev516013.app667950.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev516013.app667950.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.mivorio.dev516013.app667950.extra.FILE", fromUri);
                            AudioCacheService.this.sendBroadcast(errorIntent);
                        }
                    }
                }).execute(filePath);

            } else {
                // unmark it
                cache.setDownloaded(fromUri, false);
                // The file is already gone, so the item is unmarked at once and no DELETED
                // broadcast is sent from here.
                cache.setStatus(fromUri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * Shared by the saver and loader receivers when an operation is cancelled; the broadcast names
     * the cache file, not an item URI.
     */
    final void broadcastCancelled(String filename) {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.mivorio.dev516013.app667950.AudioCache.broadcast.CANCELLED");
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelIntent.putExtra("com.mivorio.dev516013.app667950.extra.FILENAME", filename);
        sendBroadcast(cancelIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Wraps this service in a LocalBinder, so bound clients in the same process reach it
        // directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        // Installs a fresh map when the field is null or holds the EMPTY map, so the delegating
        // methods have a real cache to work with.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Forwarder for status changes: it broadcasts STATUS_CHANGE first, then calls the client
        // listener if one is set.
        cache.setListener(new Listener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.Status status) {
                broadcastStatus(key, status);
                if (listener != null)
                    listener.onStatusChanged(key, status);
            }
        });

        //region FileDownloaderReceiver

        if (downloaderReceiver == null) {
            // receiver for file downloader
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516013.app667950.FileDownloader.broadcast.DOWNLOADED");
            // One receiver handles all four downloader outcomes; the shared CATEGORY_DEFAULT
            // matches the category those broadcasts are expected to carry.
            intentFilter.addAction("com.mivorio.dev516013.app667950.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev516013.app667950.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev516013.app667950.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerLocalReceiver(downloaderReceiver, intentFilter);
        }
        // endregion

        //region AudioCacheSaverReceiver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516013.app667950.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev516013.app667950.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev516013.app667950.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, intentFilter);
                // The save state starts clear when the receiver is registered, so no earlier
                // savingFile blocks the first save.
                saving = false;
                savingFile = "";
            }
        }
        //endregion

        //region AudioCacheLoaderReceiver
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516013.app667950.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev516013.app667950.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev516013.app667950.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, intentFilter);
                // The load state starts clear in the same way, so the first loadCache call is not
                // taken for a duplicate.
                loading = false;
                loadingFile = "";
            }
        }
        //endregion

    }

    /**
     * Called when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so the outcome of the final save below is not handled
        // by this service.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // savingFile is cleared before the final saveCache, so a save already running for the
            // same file does not cause this one to be skipped.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // The save must run before cache is set to null, because saveCache does nothing without a
        // cache.
        saveCache(loadedFile);

        if (cache != null)
            cache.setListener(null);

        // From here on, the delegating methods return defaults and a pending DeleteTask callback
        // returns early.
        cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Called when the service is started. Handles the cache action carried by the intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action must be non-null. With START_NOT_STICKY, the system does not
        // restart the service with a null intent after killing it.
        final String action = intent.getAction();
        String filename;
        if (action.equals("com.mivorio.dev516013.app667950.AudioCache.action.START")) {
            // nothing to do, the service is just started
        } else if (action.equals("com.mivorio.dev516013.app667950.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // A save or load with no file name falls back to one fixed default file, so both
                // actions use the same file.
                filename = "com.mivorio.dev516013.app667950_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.mivorio.dev516013.app667950.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev516013.app667950_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev516013.app667950.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.mivorio.dev516013.app667950.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev516013.app667950.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev516013.app667950.extra.AUTOPLAY", false);
            // The boolean result is not used here; callers learn the outcome from the broadcasts.
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.mivorio.dev516013.app667950.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // This branch is a separate if, while the others form an else-if chain. The actions
            // are distinct strings, so at most one branch runs for any broadcast.
            if ("com.mivorio.dev516013.app667950.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // URIs missing from the current map are ignored, for example after a different
                    // cache file has been loaded.
                    if (cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev516013.app667950.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev516013.app667950.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.mivorio.dev516013.app667950.extra.TO_PATH", toPath);
                        AudioCacheService.this.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.mivorio.dev516013.app667950.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.TO_PATH");
                        // The downloaded flag is set before the status changes to DOWNLOADED, and
                        // autoplay is passed on from the downloader's broadcast.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev516013.app667950.extra.AUTOPLAY", false);
                        Intent downloadedIntent = new Intent();
                        downloadedIntent.setAction("com.mivorio.dev516013.app667950.AudioCache.broadcast.DOWNLOADED");
                        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadedIntent.putExtra("com.mivorio.dev516013.app667950.extra.FROM_URI", fromUri);
                        downloadedIntent.putExtra("com.mivorio.dev516013.app667950.extra.TO_PATH", toPath);
                        downloadedIntent.putExtra("com.mivorio.dev516013.app667950.extra.AUTOPLAY", autoplay);
                        AudioCacheService.this.sendBroadcast(downloadedIntent);
                    }
                }
            } else if ("com.mivorio.dev516013.app667950.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        // A cancel only changes the status; no AudioCache broadcast other than the
                        // status change is sent.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                }
            } else if ("com.mivorio.dev516013.app667950.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        // When the downloader supplied a message, an ERROR broadcast carries it
                        // along with the URI; otherwise the generic error is sent.
                        String message = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev516013.app667950.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev516013.app667950.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.mivorio.dev516013.app667950.extra.FILE", fromUri);
                            AudioCacheService.this.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each outcome counts only if its filename matches savingFile. All three outcomes clear the
     * save state and start any pending load, so even a failed save still moves on to the requested
     * file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516013.app667950.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev516013.app667950.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev516013.app667950.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(savedIntent);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev516013.app667950.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev516013.app667950.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    AudioCacheService.this.broadcastError();
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Each outcome counts only if its filename matches loadingFile. Only LOADED changes the cache;
     * CANCELLED and ERROR leave cache and loadedFile unchanged and just clear the load state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516013.app667950.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    loadedFile = filename;
                    // The map from the broadcast replaces the current one, and any unsaved changes
                    // in the old map are dropped here. queueFile saves before it loads, but a
                    // LOAD_CACHE action does not.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev516013.app667950.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFile))
                        pendingFile = "";
                    // The forwarding listener set in onCreate belonged to the replaced map, so it
                    // is attached again to the new one.
                    cache.setListener(new Listener() {
                        @Override
                        public final void onStatusChanged(String key, CacheItem.Status status) {
                            broadcastStatus(key, status);
                            if (listener != null)
                                listener.onStatusChanged(key, status);
                        }
                    });
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev516013.app667950.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.mivorio.dev516013.app667950.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(loadedIntent);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev516013.app667950.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // A cancelled load leaves the current map and loadedFile untouched.
                    AudioCacheService.this.broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev516013.app667950.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // A failed load is reported with the generic error, which has no file name or
                    // message.
                    AudioCacheService.this.broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }
}
