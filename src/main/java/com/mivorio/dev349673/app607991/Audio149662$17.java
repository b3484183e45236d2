/*
 * Callback for a track info lookup on one AudioItem: it clears dialog 3, fills the trackInfo
 * fields on Audio149662 from the result and the item, and then shows dialog 2.
 */
package com.mivorio.dev349673.app607991;

final class Audio149662$17 implements TrackInfoCallback
{
	
	final Audio149662 this$0;
	final AudioItem val$item;
	
	Audio149662$17(Audio149662 audio149662, AudioItem audioitem)
	{
		this$0 = audio149662;
		val$item = audioitem;
	}
	
	@Override
	public final void onInfoLoaded(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audio149662.access$5300(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null result still shows the dialog, with empty strings in place of the artist, album
		// and year.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio149662.access$5100(this$0);
		// The flag is set before access$5500 and showDialog(2) run, so both see it as true.
		this$0.showingTrackInfo = true;
		Audio149662.access$5500(this$0);
		this$0.showDialog(2);
	}
}
