/*
 * A Runnable that closes the track-info loading dialog and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev516013.app667950;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable 
{
	final Audio194414 audio;
	
	TrackInfoErrorRunnable(Audio194414 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio194414.DIALOG_GET_TRACK_INFO);
		Toast.makeText(audio,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
