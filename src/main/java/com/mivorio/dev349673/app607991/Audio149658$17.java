/*
 * Callback for a track-info lookup on one AudioItem: it removes dialog 3, fills the owner's
 * trackInfo fields from the item and the returned TrackInfo, sets showingTrackInfo, then calls
 * showDialog(2) last, after every field has been assigned.
 */
package com.mivorio.dev349673.app607991;

final class Audio149658$17 implements TrackInfoCallback {
	final /* synthetic */ Audio149658 owner;
	final /* synthetic */ AudioItem item;

	Audio149658$17(final Audio149658 p1, final AudioItem p2) {
		super();
		this.owner = p1;
		this.item = p2;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.owner.removeDialog(3);
		Audio149658.access$5300(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year rather than keeping values from an earlier
		// track; the Shoutcast field is cleared either way.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio149658.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		Audio149658.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
