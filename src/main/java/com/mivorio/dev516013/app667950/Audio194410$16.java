package com.mivorio.dev516013.app667950;

/*
 * Manage what happens when the track info has been expanded and is ready to be
 * displayed.
 */
final class Audio194410$16 implements OnlineTrackInfoTask.ExpansionListener {
    final Audio194410 activity;
    final AudioItem item;

    Audio194410$16(Audio194410 audio, AudioItem item) {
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
    public final void onExpansionError(String bad_html, int error_code) {
        // Keep the HTML that could not be expanded for these error codes.
        switch (error_code) {
            case -3:
            case -1:
                activity.lastBadHtml = bad_html;
                break;

            default:
        }
    }
}
