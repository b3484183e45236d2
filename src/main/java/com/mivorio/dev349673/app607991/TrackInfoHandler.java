/*
 * Callback that copies loaded track metadata and the item's title and description into the
 * Audio149660 fields, then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev349673.app607991;

final class TrackInfoHandler implements TrackInfoCallback
{
	final Audio149660 audio;
	  private final AudioItem item;

	  TrackInfoHandler(Audio149660 audio, AudioItem item)
	  {
	this.audio = audio;
	this.item = item;
	  }

	  @Override
	  public final void onTrackInfoLoaded(TrackInfo trackInfo)
	  {
	audio.removeDialog(3);
	audio.clearTrackInfo();
	audio.trackInfoTitle = this.item.title;
	// A null result still opens the dialog, with the artist, album and year fields blank, so the
	// user sees the item's own title and description.
	if (trackInfo != null)
	{
		audio.trackInfoArtist = trackInfo.artist;
		audio.trackInfoAlbum = trackInfo.album;
		audio.trackInfoYear = trackInfo.year;
	}
	else
	{
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
	}
	// The shoutcast field is always cleared here, whichever branch ran above.
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = this.item.description;
	audio.truncateTrackInfo();
	audio.showingTrackInfo = true;
	audio.setTrackInfoBackground();
	audio.showDialog(2);
	  }
}
