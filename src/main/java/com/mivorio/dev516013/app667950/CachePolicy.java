package com.mivorio.dev516013.app667950;

import android.os.Environment;

/**
 * What the download cache may do. The screens read the download policy from their background
 * sync tasks; the app offers no setting for it, so it is fixed here.
 */
public final class CachePolicy {

    /**
     * Downloaded files are kept: an item stays marked downloaded while its file exists.
     */
    private static final boolean KEEP_DOWNLOADS = true;
    /**
     * Downloads left queued (for example when the app was closed) are started again.
     */
    private static final boolean AUTO_DOWNLOAD = true;

    private CachePolicy() {
    }

    /**
     * True when external storage, which holds the cache folder, is mounted for writing.
     */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean keepsDownloads() {
        return KEEP_DOWNLOADS;
    }

    public static boolean autoDownloadEnabled() {
        return AUTO_DOWNLOAD;
    }
}
