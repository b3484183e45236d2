/*
 * Passes loaded Shoutcast info to audio along with the item, and keeps the received HTML in
 * lastBadHtml when the bitrate is -3 or -1.
 */
package com.mivorio.dev349673.app607991;

final class TrackLoadCallback implements TrackLoadListener
{
	final Audio149664 audio;
	final AudioItem item;
	
	TrackLoadCallback(Audio149664 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(ShoutcastInfo track)
	{
		audio.onShoutcastInfoLoaded(item, track);
	}

	@Override
	public final void onHtmlReceived(String html, int bitrate)
	{
		if (bitrate == -3 || bitrate == -1)
		{
			audio.lastBadHtml = html;
		}
	}
}
