/*
 * Runnable that fills the Audio149660 track-info fields from the AudioItem alone, blanking the
 * metadata fields, then truncates them and shows dialog 2 after closing dialog 3.
 */
package com.mivorio.dev349673.app607991;

final class TrackInfoFallback implements Runnable
{
	final Audio149660 audio;
	  private final AudioItem item;

	  TrackInfoFallback(Audio149660 audio, AudioItem item)
	  {
	this.audio = audio;
	this.item = item;
	  }

	  @Override
	  public final void run()
	  {
	audio.removeDialog(3);
	audio.clearTrackInfo();
	audio.setTrackInfoBackground();
	audio.trackInfoTitle = this.item.title;
	// Only the item's own title and description are available here, so the other fields are set to
	// empty strings.
	audio.trackInfoArtist = "";
	audio.trackInfoAlbum = "";
	audio.trackInfoYear = "";
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = this.item.description;
	audio.truncateTrackInfo();
	audio.showingTrackInfo = true;
	audio.showDialog(2);
	  }
}
