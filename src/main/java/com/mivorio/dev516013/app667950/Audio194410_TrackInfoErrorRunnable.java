/*
 * Closes the getting-track-info dialog on the given Audio194410 activity, then shows a long toast
 * saying the track info could not be retrieved.
 */
package com.mivorio.dev516013.app667950;

import android.widget.Toast;

/*
 * Reports that the track info could not be retrieved.
 */
final class Audio194410_TrackInfoErrorRunnable implements Runnable {
    final Audio194410 activity;

    Audio194410_TrackInfoErrorRunnable(Audio194410 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio194410.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
