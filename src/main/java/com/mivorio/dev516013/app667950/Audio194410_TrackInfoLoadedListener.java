package com.mivorio.dev516013.app667950;

/*
 * Manage what happens when the track info has been loaded and is ready to be
 * displayed.
 */
final class Audio194410_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio194410 activity;
    final AudioItem item;

    Audio194410_TrackInfoLoadedListener(Audio194410 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        activity.removeDialog(Audio194410.DIALOG_GETTING_TRACK_INFO);
        activity.hideRefreshProgress();
        activity.trackInfoTitle = item.title;
        // A null info still shows the dialog. Artist, album and year are blanked so values from an
        // earlier track never remain.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        // The flag is set before updateSeekBar runs. The ShowTrackInfoTask updates the seek bar
        // before setting it.
        activity.showingTrackInfo = true;
        activity.updateSeekBar();
        activity.showDialog(Audio194410.DIALOG_TRACK_INFO);
    }
}
