package com.mivorio.dev516013.app667950;

/*
 * Manage what happens when the track info has been loaded and is ready to be
 * displayed.
 */
final class Audio194412_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio194412 activity;
    final AudioItem item;

    Audio194412_TrackInfoLoadedListener(Audio194412 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        activity.removeDialog(3);
        activity.hideLoadingIndicator();
        activity.trackTitle = item.title;
        // A null info still shows the dialog. Artist, album and year are blanked so values from an
        // earlier track never remain.
        if (info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackYear = info.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.updateTrackInfoViews();
        // The flag is set before updateSeekBar runs. The ShowTrackInfoTask updates the seek bar
        // before setting it.
        activity.showingTrackInfo = true;
        activity.updateSeekBar();
        activity.showDialog(2);
    }
}
