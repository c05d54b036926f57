package com.mivorio.dev516013.app667950;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. It travels in intents and saved state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named by the words of the track types arrays.
     */
    public enum Source {
        /** A file under the app's assets, relative to the playlist's folder. */
        ASSET("asset"),
        /** An audio file at a URL; it can be downloaded. */
        REMOTE("remote"),
        /** A live stream. */
        LIVE("live"),
        /** A podcast feed URL; expanding the playlist replaces it with its episodes. */
        PODCAST("podcast");

        final String word;

        Source(String word) {
            this.word = word;
        }

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * An unknown or missing word reads as ASSET, the kind of a plain file entry.
         */
        public static Source fromWord(String word) {
            for (Source source : values()) {
                if (source.word.equalsIgnoreCase(word != null ? word.trim() : "")) {
                    return source;
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(Source.ASSET, "", "", "");

    public final Source source;
    public final String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;

    public AudioItem(Source source, String url, String title, String description) {
        this.source = source != null ? source : Source.ASSET;
        this.url = url != null ? url : "";
        this.title = title;
        this.description = description;
    }

    protected AudioItem(Parcel in) {
        source = Source.valueOf(in.readString());
        url = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        genre = in.readString();
    }

    /**
     * The item that stands for no track; it is the same as no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * True for every item played from a URL (remote file, live stream or feed).
     */
    public boolean isRemote() {
        return source != Source.ASSET;
    }

    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    /**
     * The same track: same kind, address and title.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && source == other.source && url.equals(other.url)
                && TextUtils.equals(title, other.title);
    }

    public static boolean isSameItem(AudioItem first, AudioItem second) {
        return first == second || (first != null && first.isSameAs(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(source.name());
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(genre);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
