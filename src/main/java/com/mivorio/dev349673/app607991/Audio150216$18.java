/*
 * Shows the track-info dialog for one captured AudioItem with only its title and description,
 * blanking the other fields. Unlike the TrackInfo callback, it prepares the dialog before filling
 * the fields.
 */
package com.mivorio.dev349673.app607991;

final class Audio150216$18 implements Runnable {
	final Audio150216 outer;
	final AudioItem val$item;

	Audio150216$18(Audio150216 audio, AudioItem item) {
		this.outer = audio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.clearTrackInfo();
		this.outer.prepareTrackInfoDialog();
		this.outer.trackInfoTitle = this.val$item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.val$item.description;
		this.outer.refreshTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
