package com.mivorio.dev516013.app667950;

/*
 * Manage what happens when the track info has been expanded and is ready to be
 * displayed.
 */
final class Audio194412_TrackInfoExpansionListener implements OnlineTrackInfoTask.ExpansionListener {
    final Audio194412 activity;
    final AudioItem item;

    Audio194412_TrackInfoExpansionListener(Audio194412 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onExpanded(ShoutcastInfo entry) {
        activity.showTrackInfo(item, entry);
    }

    /**
     * No other code changes anything, and no dialog is dismissed for any code.
     */
    @Override
    public final void onExpansionError(String url, int errorCode) {
        // Keep the HTML that could not be expanded for these error codes.
        switch (errorCode) {
            case -3:
            case -1:
                activity.lastBadUrl = url;
                break;

            default:
        }
    }
}
