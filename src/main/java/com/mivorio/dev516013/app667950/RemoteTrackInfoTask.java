package com.mivorio.dev516013.app667950;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the track info of a remote file. It is executed with the file's URL.
 */
final class RemoteTrackInfoTask extends TrackInfoLoader<String, TrackInfo> {

    private final TrackInfoListener listener;

    RemoteTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that takes a network URL rather than a file path.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // The retriever can't reach or read the file.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
