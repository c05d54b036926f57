package com.mivorio.dev516013.app667950;

/**
 * A stream server's status as its status page 7.html gives it. empty() is the one shared instance
 * the screens compare against to show a stream without status.
 */
final class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /**
     * Non-zero while the source is connected, so the stream is online.
     */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /**
     * In kbps.
     */
    final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song now playing; empty when the server gives none.
     */
    String getSongTitle() {
        return songTitle;
    }
}
