/*
 * Closes the managed dialog with id 3 on the given Audio194412 activity, then shows a long toast
 * about the missing track info.
 */
package com.mivorio.dev516013.app667950;

import android.widget.Toast;

/*
 * Reports that the track info could not be retrieved.
 */
final class Audio194412_TrackInfoErrorRunnable implements Runnable {
    final Audio194412 activity;

    Audio194412_TrackInfoErrorRunnable(Audio194412 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
