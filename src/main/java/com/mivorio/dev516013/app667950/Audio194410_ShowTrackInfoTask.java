package com.mivorio.dev516013.app667950;

/*
 * Shows the track info from the playlist item alone, without loaded details.
 */
final class Audio194410_ShowTrackInfoTask implements Runnable {
    final Audio194410 activity;
    final AudioItem item;

    Audio194410_ShowTrackInfoTask(Audio194410 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
// Dismiss the loading dialog.
        activity.removeDialog(Audio194410.DIALOG_GETTING_TRACK_INFO);
        // Unlike the TrackInfoLoadedListener, this updates the seek bar while showingTrackInfo
        // still holds its old value.
        activity.hideRefreshProgress();
        activity.updateSeekBar();

// Use the track info from the playlist item.
        activity.trackInfoTitle = item.title;
        // Fields the playlist item lacks are blanked so that values from an earlier track do not
        // show.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

// Post the result.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio194410.DIALOG_TRACK_INFO);
    }
}
