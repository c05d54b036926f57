package com.mivorio.dev516013.app667950;

/**
 * The metadata read from a track's file. A field the file does not carry is null.
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String year;
    /**
     * MediaMetadataRetriever has no key for a description or comment, so no file read by the
     * lookups gives one and this stays null.
     */
    String description;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
