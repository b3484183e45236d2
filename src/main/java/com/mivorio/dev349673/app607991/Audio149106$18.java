/*
 * Shows dialog 2 for one AudioItem using only the item's own title and description, without track
 * info: title, artist, album and genre are cleared, and dialog 3 is removed first.
 */
package com.mivorio.dev349673.app607991;

final class Audio149106$18
	implements Runnable
{
	final Audio149106 audio;
	final AudioItem item;
	
	Audio149106$18(Audio149106 audio2, AudioItem audioitem)
	{
		audio = audio2;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio149106.access$5300(audio);
		Audio149106.access$5500(audio);
		audio.infoItemTitle = item.title;
		audio.infoTitle = "";
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoDescription = item.description;
		Audio149106.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
