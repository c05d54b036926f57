package com.mivorio.dev516013.app667950;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The cache's items by source URI. It travels as a parcelable extra to AudioCacheSaver and back
 * from AudioCacheLoader; the listener stays behind. Its methods are synchronized because the
 * screens' sync tasks read and set items off the main thread.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private Listener listener;

    /**
     * Returns the item for the key, adding a new one when there is none.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's folder on external storage; CachePolicy.isStorageWritable tells whether it can be
     * written.
     */
    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev516013.app667950/cache").getPath();
    }

    @Override
    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String key, int progress) {
        if (key != null && key.length() > 0)
            item(key).progress = progress;
    }

    @Override
    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        if (key == null || key.length() == 0)
            return;
        // The listener is told of a change only, and called outside the lock.
        Listener changed = null;
        synchronized (this) {
            CacheItem item = item(key);
            if (item.status != status) {
                item.status = status;
                changed = listener;
            }
        }
        if (changed != null)
            changed.onStatusChanged(key, status);
    }

    @Override
    public synchronized void setTargetPath(String key, String path) {
        if (key != null && key.length() > 0)
            item(key).localName = path != null ? path : "";
    }

    @Override
    public synchronized void setDownloaded(String key, boolean downloaded) {
        if (key != null && key.length() > 0)
            item(key).downloaded = downloaded;
    }

    @Override
    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    @Override
    public synchronized String getFilePath(String fromUri) {
        String name = getLocalName(fromUri);
        return name.length() > 0 ? new File(getCachePath(), name).getPath() : "";
    }

    @Override
    public synchronized String getLocalName(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.localName : "";
    }

    /**
     * The URI's hash in hex, then the last segment of its path with only safe characters kept,
     * so the name is the same for the same URI and keeps the file's extension.
     */
    @Override
    public String generateFileName(String fromUri) {
        String path = fromUri.replaceFirst("[?#].*$", "");
        String last = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (last.length() > 64)
            last = last.substring(last.length() - 64);
        return String.format(Locale.US, "%08x", fromUri.hashCode()) + (last.length() > 0 ? "_" + last : "");
    }

    /**
     * The items as JSON for the cache file. A download still running is written as QUEUED: it
     * does not outlive the app, and the screens resume queued items.
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            CacheItem.Status status = item.status == CacheItem.Status.DOWNLOADING ? CacheItem.Status.QUEUED : item.status;
            array.put(new JSONObject().put("uri", entry.getKey()).put("localName", item.localName)
                    .put("status", status.name()).put("downloaded", item.downloaded).put("progress", item.progress));
        }
        return new JSONObject().put("items", array);
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = map.item(o.getString("uri"));
            item.localName = o.optString("localName", "");
            item.status = CacheItem.Status.valueOf(o.getString("status"));
            item.downloaded = o.optBoolean("downloaded");
            item.progress = o.optInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.localName);
            dest.writeString(item.status.name());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = source.readInt(); n > 0; n--) {
                CacheItem item = map.item(source.readString());
                item.localName = source.readString();
                item.status = CacheItem.Status.valueOf(source.readString());
                item.downloaded = source.readInt() != 0;
                item.progress = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
