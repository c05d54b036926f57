package com.mivorio.dev516013.app667950;

/**
 * Forwards online track info expansion results to the Audio194414 screen for one item.
 */
final class TrackInfoExpansionListener implements OnlineTrackInfoTask.ExpansionListener
{
	final Audio194414 audio;
	final AudioItem item;
	
	TrackInfoExpansionListener(Audio194414 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onExpanded(ShoutcastInfo info)
	{
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onExpansionError(String url, int errorCode)
	{
		// Only error codes -3 and -1 keep the error text; all other codes are ignored.
		switch (errorCode)
		{
	    	case -3:
	      	case -1:
	            audio.lastBadUrl = url;
	        break;
		}
	}
}
