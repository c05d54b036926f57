package com.mivorio.dev516013.app667950;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the track info lookups. A screen keeps the running lookup in trackInfoTask and stops
 * it with cancel(true); a cancelled lookup does not call its listener.
 */
abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads title, artist, album and year from the source set on the retriever. Null when the
     * source has none of them.
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(title, artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to read from it.
        }
    }
}
