package com.mivorio.dev516013.app667950;

/**
 * Receives the result of an asset or remote track info lookup on the main thread.
 */
interface TrackInfoListener {

    /**
     * @param info the track's metadata, or null when none could be read.
     */
    void onTrackInfoLoaded(TrackInfo info);
}
