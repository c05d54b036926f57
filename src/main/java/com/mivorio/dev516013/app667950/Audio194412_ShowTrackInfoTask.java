package com.mivorio.dev516013.app667950;

/*
 * Shows the track info from the playlist item alone, without loaded details.
 */
final class Audio194412_ShowTrackInfoTask implements Runnable {
    final Audio194412 activity;
    final AudioItem item;

    Audio194412_ShowTrackInfoTask(Audio194412 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
// Dismiss the loading dialog.
        activity.removeDialog(3);
        // Unlike the TrackInfoLoadedListener, this updates the seek bar while showingTrackInfo
        // still holds its old value.
        activity.hideLoadingIndicator();
        activity.updateSeekBar();

// Use the track info from the playlist item.
        activity.trackTitle = item.title;
        // Fields the playlist item lacks are blanked so earlier track values do not show.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;

// Post the result.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
