/*
 * Clears any pending track-info state and shows dialog 2 filled only with the item's title and
 * description, leaving the other fields blank.
 */
package com.mivorio.dev349673.app607991;

final class ShowEmptyTrackInfoRunnable implements Runnable
{
	final Audio149664 audio;
	final AudioItem item;
	
	ShowEmptyTrackInfoRunnable(Audio149664 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run () 
	{
		audio.removeDialog(3);
		audio.clearPendingTrackInfo();
        audio.resetTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoDialog();
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	}
}
