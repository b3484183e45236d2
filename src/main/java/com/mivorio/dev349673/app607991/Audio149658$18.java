/*
 * Runnable that shows dialog 2 for one AudioItem without any looked-up data: it sets only the
 * item's title and description, and blanks artist, album, year and Shoutcast. Unlike the TrackInfo
 * callback, it calls access$5500 before assigning the fields.
 */
package com.mivorio.dev349673.app607991;

final class Audio149658$18 implements Runnable {
	final /* synthetic */ Audio149658 owner;
	final /* synthetic */ AudioItem item;

	Audio149658$18(final Audio149658 p1, final AudioItem p2) {
		super();
		this.owner = p1;
		this.item = p2;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio149658.access$5300(this.owner);
		Audio149658.access$5500(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio149658.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
