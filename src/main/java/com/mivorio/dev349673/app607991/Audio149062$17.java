/*
 * Track info callback that removes dialog 3, resets the parent's track info, fills the fields from
 * the bound item and the result, refreshes the views and shows dialog 2. A null result blanks the
 * artist, album and year.
 */
package com.mivorio.dev349673.app607991;

final class Audio149062$17
	implements TrackInfoCallback
{
	final Audio149062 parent;
	private final AudioItem audioItem;
	
	@Override
	public void onTrackInfo(TrackInfo ti)
	{
		parent.removeDialog(3);

		Audio149062.resetTrackInfo(parent);
		Audio149062.clearTrackInfoViews(parent);

		parent.trackInfoTitle = audioItem.title;
		if (null != ti) {
			parent.trackInfoArtist = ti.artist;
			parent.trackInfoAlbum = ti.album;
			parent.trackInfoYear = ti.year;
		}
		else {
			parent.trackInfoArtist = "";
			parent.trackInfoAlbum = "";
			parent.trackInfoYear = "";
		}
		
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = audioItem.description;

		Audio149062.refreshTrackInfoViews(parent);
				
		parent.showingTrackInfo = true;
		parent.showDialog(2);
	}
	
	Audio149062$17(Audio149062 audio149062, AudioItem audioitem)
	{
		parent = audio149062;
		audioItem = audioitem;
	}
};
