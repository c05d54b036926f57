package com.mivorio.dev516013.app667950;

/**
 * One entry of the download cache, kept by its source URI.
 */
public class CacheItem {

    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public boolean downloaded;
    public Status status = Status.NONE;
    public int progress;
    /**
     * The file name inside the cache folder; empty until a download is started.
     */
    public String localName = "";

    /**
     * A new item with nothing downloaded and status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
