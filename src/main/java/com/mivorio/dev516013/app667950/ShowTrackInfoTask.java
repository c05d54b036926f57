/*
 * A Runnable that closes the track-info loading dialog and opens the track-info dialog for an item
 * with no fetched details, filling in only the title and description and blanking the artist,
 * album, year and shoutcast text.
 */
package com.mivorio.dev516013.app667950;

final class ShowTrackInfoTask implements Runnable 
{
	final Audio194414 audio;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio194414 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio194414.DIALOG_GET_TRACK_INFO);
		
		audio.hideRefreshProgress();
		// The seek bar is updated here, before showingTrackInfo is set to true.
		audio.updateSeekBar();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio194414.DIALOG_TRACK_INFO);
	}
}
