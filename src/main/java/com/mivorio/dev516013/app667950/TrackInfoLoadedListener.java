package com.mivorio.dev516013.app667950;

/**
 * Fills the track info fields from a loaded TrackInfo and shows dialog 2 in place of dialog 3.
 */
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
		audio.removeDialog(3);
		
		Audio194414.resetTrackInfoState(audio);
		
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = (trackInfo).artist;
			audio.trackInfoAlbum = (trackInfo).album;
			audio.trackInfoYear = (trackInfo).year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio194414.updateTrackInfoDisplay(audio);
		// This is set before the menu refresh so the menu reflects that track info is showing.
		audio.showingTrackInfo = true;
		Audio194414.refreshTrackInfoMenu(audio);
		audio.showDialog(2);
	}
}
