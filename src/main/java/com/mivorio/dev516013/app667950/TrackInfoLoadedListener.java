/*
 * Receives loaded track details and shows them in the track-info dialog, after closing the loading
 * dialog and hiding the refresh progress.
 */
package com.mivorio.dev516013.app667950;

final class TrackInfoLoadedListener implements TrackInfoListener 
{
	final Audio194414 audio;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio194414 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		audio.removeDialog(Audio194414.DIALOG_GET_TRACK_INFO);
		
		audio.hideRefreshProgress();
		
		audio.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year set to empty
		// strings rather than keeping earlier values.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll position is reset so the dialog opens at the top.
		audio.trackInfoScrollY = 0;
		// This is set before the seek bar is updated.
		audio.showingTrackInfo = true;
		audio.updateSeekBar();
		audio.showDialog(Audio194414.DIALOG_TRACK_INFO);
	}
}
