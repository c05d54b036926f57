package com.mivorio.dev516013.app667950;

/**
 * The download cache as its users see it: one CacheItem per source URI, the folder the files go
 * to, and a listener told of every status change.
 */
public interface CacheLoader {

    /**
     * Told each time an item's status changes.
     */
    interface Listener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /**
     * Returns the item for the URI, or CacheItem.empty() when there is none.
     */
    CacheItem getItem(String fromUri);

    String getCachePath();

    void setListener(Listener listener);

    void setProgress(String key, int progress);

    void setProgressStatus(String key, int progress, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    /**
     * Stores the local file name (see generateFileName) under which the item is kept.
     */
    void setTargetPath(String key, String path);

    void setDownloaded(String key, boolean downloaded);

    boolean hasItem(String fromUri);

    /**
     * True when the item exists and is marked downloaded.
     */
    boolean isCached(String fromUri);

    /**
     * Returns the item's status, NONE when there is no item.
     */
    CacheItem.Status getStatus(String key);

    /**
     * Returns the full path of the item's local file, or "" when it has none.
     */
    String getFilePath(String fromUri);

    String getLocalName(String fromUri);

    /**
     * Makes a local file name from the URI, the same one each time for the same URI.
     */
    String generateFileName(String fromUri);
}
