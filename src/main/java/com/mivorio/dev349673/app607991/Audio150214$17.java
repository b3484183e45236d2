/*
 * Track-detail callback for one AudioItem. It dismisses dialog 3, fills the owner's track-info
 * fields from the item and the returned details, and then shows dialog 2.
 */
package com.mivorio.dev349673.app607991;

final class Audio150214$17 implements TrackInfoCallback
{
	/**
	 * This is the outer-class this class is created inside
	 */
	final Audio150214			owner;
	
	final AudioItem			item;
	
	Audio150214$17(Audio150214 p, AudioItem n)
	{
		this.owner		=	p;
		
		item	=	n;
	} /* End of Audio150214$17() */

	
	@Override public final void onTrackDetails(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.synchronizeButtons();
		
		owner.trackInfoTitle	=	item.title;
		// A null result still opens the dialog, with the item's title and description and a blank
		// artist, album and year.
		if (info != null)
		{
			owner.trackInfoArtist		=	info.artist;
			owner.trackInfoAlbum		=	info.album;
			owner.trackInfoYear			=	info.year;
		} else
		{
			owner.trackInfoArtist		=	"";
			owner.trackInfoAlbum		=	"";
			owner.trackInfoYear			=	"";
		}
		owner.trackInfoShoutcast		=	"";
		owner.trackInfoDescription		=	item.description;
			
		owner.prepareTrackInfo();
		
		owner.showingTrackInfo			=	true;

		owner.updatePlayerCachedInfo();
			
		owner.showDialog(2);
	}
		
}
