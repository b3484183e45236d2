/*
 * Shows dialog 2 for one item with only its title and description, leaving every looked-up field
 * blank.
 */
package com.mivorio.dev349673.app607991;

final class Audio149657$18 implements Runnable {
	final Audio149657 outer;
	private final AudioItem item;

	Audio149657$18(Audio149657 audio149657, AudioItem item) {
		outer = audio149657;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio149657.clearTrackInfo(outer);
		// Unlike Audio149657$17, this prepares the dialog before the fields are filled and
		// refreshes the views afterwards.
		Audio149657.prepareTrackInfoDialog(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio149657.refreshTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
}
