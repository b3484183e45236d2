/*
 * Fills the owner's track info fields when the lookup for one item finishes, then removes dialog
 * 3, marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev349673.app607991;

final class TrackInfoReceiver implements TrackInfoListener {
	TrackInfoReceiver(Audio149420 parent, AudioItem item) {
		owner = parent;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.dismissTrackInfoProgress();
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, so the dialog still opens with the
		// item's title and description.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.notifyTrackInfoChanged();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
	
	private final Audio149420 owner;
	private final AudioItem item;
}
