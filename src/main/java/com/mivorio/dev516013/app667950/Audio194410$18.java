package com.mivorio.dev516013.app667950;

/*
 * Shows the track info from the playlist item alone, without loaded details.
 */
final class Audio194410$18 implements Runnable {
    final Audio194410 activity;
    final AudioItem item;

    Audio194410$18(Audio194410 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
// Dismiss the loading dialog.
        activity.removeDialog(3);
        // Unlike $17, the seek bar is updated while showingTrackInfo still holds its old value.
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
        activity.showDialog(2);
    }
}
