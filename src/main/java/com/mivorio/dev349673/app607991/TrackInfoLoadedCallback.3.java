/*
 * Fills the Audio149664 track-info fields from the loaded TrackInfo and the item, then shows
 * dialog 2 after removing dialog 3.
 */
package com.mivorio.dev349673.app607991;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio149664 audio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio149664 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo track_info)
	{
		audio.removeDialog(3);
		
		audio.clearPendingTrackInfo();

		audio.trackInfoTitle = item.title;
		
		// A null result still shows the dialog, with artist, album and year left blank.
		if (track_info != null)
		{
			audio.trackInfoArtist = track_info.artist;
			audio.trackInfoAlbum = track_info.album;
			audio.trackInfoYear = track_info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.resetTrackInfoDialog();
		
		audio.showDialog(2);
	}
}
