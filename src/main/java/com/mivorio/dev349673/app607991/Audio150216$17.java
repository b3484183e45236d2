/*
 * Fills the outer activity's track-info fields for one captured AudioItem and shows dialog 2 after
 * removing dialog 3. Title and description come from the item; artist, album and year come from
 * trackInfo, or are blank when it is null.
 */
package com.mivorio.dev349673.app607991;

final class Audio150216$17 implements TrackInfoCallback {
	final Audio150216 outer;
	final AudioItem val$item;

	Audio150216$17(Audio150216 audio, AudioItem item) {
		this.outer = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.clearTrackInfo();
		this.outer.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.val$item.description;
		// Views are refreshed once every field is set, then the dialog is prepared and shown.
		this.outer.refreshTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
	}
}
