/*
 * Runnable that shows track info for the bound item using only its title and description, with the
 * other fields blanked. It follows the same reset, clear, fill and refresh order as the track info
 * callback before showing dialog 2.
 */
package com.mivorio.dev349673.app607991;

final class Audio149062$18
	implements Runnable
{
	final Audio149062 parent;
	private final AudioItem audioItem;
	
	@Override
	public void run()
	{
		parent.removeDialog(3);
		
		Audio149062.resetTrackInfo(parent);
		Audio149062.clearTrackInfoViews(parent);

		parent.trackInfoTitle = audioItem.title;
		parent.trackInfoArtist = "";
		parent.trackInfoAlbum = "";
		parent.trackInfoYear = "";
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = audioItem.description;

		Audio149062.refreshTrackInfoViews(parent);
				
		parent.showingTrackInfo = true;
		parent.showDialog(2);
	}
	
	Audio149062$18(Audio149062 audio149062, AudioItem audioitem)
	{
		parent = audio149062;
		audioItem = audioitem;
	}
};
