/*
 * Runnable that shows the dialog 2 track info for one AudioItem using only its title and
 * description, with the other fields cleared to empty strings.
 */
package com.mivorio.dev349673.app607991;

final class Audio149662$18 implements Runnable
{
	
	final Audio149662 this$0;
	final AudioItem val$item;
	
	Audio149662$18(Audio149662 audio149662, AudioItem audioitem)
	{
		this$0 = audio149662;
		val$item = audioitem;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio149662.access$5300(this$0);
		// Unlike the callback in Audio149662$17, this calls access$5500 before filling the fields
		// and setting showingTrackInfo.
		Audio149662.access$5500(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio149662.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
