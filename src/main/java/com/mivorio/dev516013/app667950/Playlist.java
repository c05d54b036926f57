package com.mivorio.dev516013.app667950;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its current track, play order (sequential or shuffled) and repeat mode.
 * The id is like "Audio194414/playlist_667950_516013_194414"; its part before the last '/' is the
 * folder that asset tracks are read from.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * How a playlist built from the resource arrays is kept up to date.
     */
    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL is a skip the user asked for; COMPLETED is the end of the current track, which
     * repeats the track under RepeatMode.ONE_TRACK.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static Random random;

    public final String id;
    public final String folder;
    public String title;
    public String type;
    public String author;
    public String description;
    public String artwork;
    public String link;
    public long lastModified;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * The class name of the screen that shows this playlist.
     */
    public String ownerName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * The shuffled play order: indexes into items. Used while shuffleMode is SHUFFLE.
     */
    private int[] order;
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id != null ? id : "";
        this.folder = this.id.lastIndexOf('/') > 0 ? this.id.substring(0, this.id.lastIndexOf('/')) : "";
        this.title = title;
        this.items = new ArrayList<AudioItem>(items);
    }

    /**
     * Makes sure the shared state of all playlists (the shuffle's random source) is set up.
     */
    public static synchronized void checkInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * A list is expandable when one of its entries is a podcast feed.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromWord(types[i]) == AudioItem.Source.PODCAST && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The address of the item at index, which is also its key in the download cache.
     */
    public String keyAt(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * -1 clears the current track; any other index outside the list is ignored.
     */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The index of the first item that is the same track, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of the first item at this address, or -1.
     */
    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist: the same id, though perhaps another copy or another version of it.
     */
    public boolean sameAs(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /**
     * The very same object.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * The same tracks in the same places and the same play order.
     */
    public boolean isSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return Arrays.equals(playOrder(), other.playOrder());
    }

    /**
     * Puts the tracks in a new random play order that starts with the current track. The items
     * keep their places in the list.
     */
    public void shuffle() {
        checkInitialized();
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes, random);
        if (isValidIndex(currentIndex)) {
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        int[] newOrder = new int[indexes.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = indexes.get(i);
        }
        order = newOrder;
    }

    /**
     * Moves to the next track in play order and says whether there is one. With no current track
     * it moves to the first. Under ONE_TRACK only a MANUAL advance moves on; under ALL_TRACKS the
     * end wraps round to the start, and under the others there is no next track past the end.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        int[] playOrder = playOrder();
        if (!isValidIndex(currentIndex)) {
            currentIndex = playOrder[0];
            return true;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL) {
            return true;
        }
        int position = positionOf(playOrder, currentIndex) + 1;
        if (position >= playOrder.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /**
     * Moves to the previous track in play order and says whether there is one; under ALL_TRACKS
     * the start wraps round to the end.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] playOrder = playOrder();
        if (!isValidIndex(currentIndex)) {
            currentIndex = playOrder[0];
            return true;
        }
        int position = positionOf(playOrder, currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = playOrder.length - 1;
        }
        currentIndex = playOrder[position];
        return true;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size()) {
            return order;
        }
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One item per array entry; missing titles or descriptions read as empty.
     */
    static List<AudioItem> entries(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> entries = new ArrayList<AudioItem>();
        for (int i = 0; i < files.length; i++) {
            entries.add(new AudioItem(AudioItem.Source.fromWord(i < types.length ? types[i] : null), files[i],
                    i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : ""));
        }
        return entries;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.putOpt("title", title);
        json.putOpt("type", type);
        json.putOpt("author", author);
        json.putOpt("description", description);
        json.putOpt("artwork", artwork);
        json.putOpt("link", link);
        json.put("lastModified", lastModified);
        json.put("expandMode", expandMode.name());
        json.putOpt("ownerName", ownerName);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject entry = new JSONObject();
            entry.put("source", item.source.word);
            entry.put("url", item.url);
            entry.putOpt("title", item.title);
            entry.putOpt("description", item.description);
            entry.putOpt("artist", item.artist);
            entry.putOpt("album", item.album);
            entry.putOpt("year", item.year);
            entry.putOpt("genre", item.genre);
            array.put(entry);
        }
        json.put("items", array);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        List<AudioItem> items = new ArrayList<AudioItem>();
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            AudioItem item = new AudioItem(AudioItem.Source.fromWord(entry.getString("source")), entry.getString("url"),
                    entry.optString("title", null), entry.optString("description", null));
            item.artist = entry.optString("artist", null);
            item.album = entry.optString("album", null);
            item.year = entry.optString("year", null);
            item.genre = entry.optString("genre", null);
            items.add(item);
        }
        Playlist playlist = new Playlist(json.getString("id"), json.optString("title", null), items);
        playlist.type = json.optString("type", null);
        playlist.author = json.optString("author", null);
        playlist.description = json.optString("description", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.link = json.optString("link", null);
        playlist.lastModified = json.optLong("lastModified");
        playlist.expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.AUTOMATIC.name()));
        playlist.ownerName = json.optString("ownerName", null);
        playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
            playlist.shuffle();
        }
        return playlist;
    }

    /**
     * Builds a playlist from a screen's resource arrays (files, titles, descriptions, types).
     */
    public static class Builder {
        public String id;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * The context is the screen that builds the list; withResources reads through its own.
         */
        public Builder(Context context) {
        }

        public Builder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            items.addAll(entries(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId)));
            return this;
        }

        /**
         * A builder given no resources builds an empty list with its id.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, null, items);
            playlist.expandMode = expandMode;
            playlist.ownerName = ownerName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder, with the time it was saved, and
     * loads it back. The manager that runs it may set state to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * A missing file throws FileNotFoundException and an unreadable one IOException; a file
         * that is not a saved playlist leaves the loader FAILED. Does nothing once cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.RUNNING)) {
                return;
            }
            try {
                JSONObject json = new JSONObject(readText(new File(context.getFilesDir(), filename)));
                Playlist loaded = fromJson(json.getJSONObject("playlist"));
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                moveTo(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(LoaderState.FAILED);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * The playlist loaded, or the one given to save; null before a load.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the whole file or, on failure, leaves the old one. A cancelled save throws
         * InterruptedIOException without writing.
         */
        public void save(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.RUNNING)) {
                throw new InterruptedIOException("Saving " + filename + " was cancelled");
            }
            File file = new File(context.getFilesDir(), filename);
            File temp = new File(file.getPath() + ".tmp");
            try {
                JSONObject json = new JSONObject();
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("playlist", playlist.toJson());
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Could not replace " + file);
                }
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                temp.delete();
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * A cancelled loader stays cancelled.
         */
        private synchronized boolean moveTo(LoaderState next) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        private static String readText(File file) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }

    /**
     * Expands the resource arrays of a playlist: each podcast feed is fetched over HTTP and
     * replaced by one remote track per episode; the other entries stay as they are, in order.
     * cancel() may be called from another thread; it also breaks off a fetch under way.
     */
    public static class PlaylistExpander {
        private static final int CONNECT_TIMEOUT_MILLIS = 15000;
        private static final int READ_TIMEOUT_MILLIS = 30000;

        public final String id;
        public String title;
        public String type;
        public String author;
        public String description;
        public String artwork;
        public String link;
        public long lastModified;

        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile HttpURLConnection connection;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        /**
         * A feed that can't be fetched or read fails the whole expansion, so build() then
         * returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!moveTo(PlaylistLoader.LoaderState.RUNNING)) {
                return this;
            }
            try {
                for (AudioItem entry : entries(files, titles, descriptions, types)) {
                    if (isCancelled()) {
                        return this;
                    }
                    if (entry.source == AudioItem.Source.PODCAST) {
                        items.addAll(fetchEpisodes(entry.url));
                    } else {
                        items.add(entry);
                    }
                }
                moveTo(PlaylistLoader.LoaderState.DONE);
            } catch (IOException | XmlPullParserException e) {
                if (!isCancelled()) {
                    e.printStackTrace();
                }
                moveTo(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /**
         * The expanded playlist, or null unless expanding finished.
         */
        public Playlist build() {
            if (state != PlaylistLoader.LoaderState.DONE) {
                return null;
            }
            Playlist playlist = new Playlist(id, title, items);
            playlist.type = type;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.link = link;
            playlist.lastModified = lastModified;
            return playlist;
        }

        private synchronized boolean moveTo(PlaylistLoader.LoaderState next) {
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        private List<AudioItem> fetchEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection current = (HttpURLConnection) new URL(feedUrl).openConnection();
            synchronized (this) {
                if (isCancelled()) {
                    throw new InterruptedIOException("Expanding was cancelled");
                }
                connection = current;
            }
            try {
                current.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                current.setReadTimeout(READ_TIMEOUT_MILLIS);
                if (current.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Feed " + feedUrl + " answered " + current.getResponseCode());
                }
                InputStream in = current.getInputStream();
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } catch (RuntimeException e) {
                // A cancel() that lands while the connection is set up can leave it throwing
                // unchecked exceptions; those mean the cancel, like an IOException would.
                if (isCancelled()) {
                    throw new InterruptedIOException("Expanding was cancelled");
                }
                throw e;
            } finally {
                connection = null;
                current.disconnect();
            }
        }

        /**
         * One remote track per RSS item with an enclosure: its URL, the item's title and
         * description.
         */
        private List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            String episodeUrl = null;
            String episodeTitle = null;
            String episodeDescription = null;
            boolean inItem = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (isCancelled()) {
                    throw new InterruptedIOException("Expanding was cancelled");
                }
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        inItem = true;
                        episodeUrl = null;
                        episodeTitle = null;
                        episodeDescription = null;
                    } else if (inItem && "enclosure".equals(name)) {
                        episodeUrl = parser.getAttributeValue(null, "url");
                    } else if (inItem && "title".equals(name)) {
                        episodeTitle = parser.nextText().trim();
                    } else if (inItem && "description".equals(name)) {
                        episodeDescription = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    inItem = false;
                    if (!TextUtils.isEmpty(episodeUrl)) {
                        episodes.add(new AudioItem(AudioItem.Source.REMOTE, episodeUrl, episodeTitle, episodeDescription));
                    }
                }
            }
            return episodes;
        }
    }
}
