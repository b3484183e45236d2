/*
 * Fills Audio149106's info fields for one AudioItem when track info arrives, removing dialog 3
 * before showing dialog 2. A null TrackInfo leaves title, artist and album empty; genre is always
 * cleared, and the description comes from the item.
 */
package com.mivorio.dev349673.app607991;

final class Audio149106$17 implements TrackInfoCallback
{
	final Audio149106 audio;
	final AudioItem item;
	
	Audio149106$17(Audio149106 audio2, AudioItem audioitem)
	{
		audio = audio2;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		Audio149106.access$5300(audio);
		audio.infoItemTitle = item.title;
		if(trackinfo != null)
		{
			audio.infoTitle = trackinfo.title;
			audio.infoArtist = trackinfo.artist;
			audio.infoAlbum = trackinfo.album;
		} else
		{
			audio.infoTitle = "";
			audio.infoArtist = "";
			audio.infoAlbum = "";
		}
		audio.infoGenre = "";
		audio.infoDescription = item.description;
		Audio149106.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio149106.access$5500(audio);
		audio.showDialog(2);
	}
}
