/*
 * Fallback for one AudioItem when no track details are used. It dismisses dialog 3 and shows
 * dialog 2 with only the item's title and description.
 */
package com.mivorio.dev349673.app607991;

final class Audio150214$18 implements Runnable
{
	/**
	 * This is the outer-class this class is created inside
	 */
	final Audio150214			owner;
	
	final AudioItem			item;
		
	Audio150214$18(Audio150214 p, AudioItem n)
	{
		this.owner		=	p;
		
		item	=	n;
	} /* End of Audio150214$18() */

	
	@Override public final void run()
	{
		owner.removeDialog(3);
		owner.synchronizeButtons();
		
		// Unlike Audio150214$17, this calls updatePlayerCachedInfo before the track-info fields
		// are set.
		owner.updatePlayerCachedInfo();
			
		owner.trackInfoTitle			=	item.title;
		owner.trackInfoArtist			=	"";
		owner.trackInfoAlbum			=	"";
		owner.trackInfoYear				=	"";
		owner.trackInfoShoutcast		=	"";
		owner.trackInfoDescription		=	item.description;

		owner.prepareTrackInfo();
		owner.showingTrackInfo			=	true;
		owner.showDialog(2);
	}
		
}
