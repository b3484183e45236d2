/*
 * Receives stream metadata results for one AudioItem, passing loaded metadata on to Audio149106
 * and keeping the error message only for codes -3 and -1.
 */
package com.mivorio.dev349673.app607991;

final class Audio149106$16 implements StreamMetadataTask.TrackLoadListener
{
	final Audio149106 audio;
	final AudioItem item;
	
	Audio149106$16(Audio149106 audio2, AudioItem audioitem)
	{
		audio = audio2;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastInfo shoutcastinfo)
	{
		Audio149106.access$3300(audio, item, shoutcastinfo);
	}

	@Override
	public final void onMetadataError(String s, int i)
	{
		if(i == -3 || i == -1)
			audio.metadataErrorMessage = s;
	}
}
