/*
 * A Runnable that swaps dialog 3 for dialog 2 and fills the owner's track info with just the
 * item's title and description, setting artist, album, year and shoutcast to empty strings.
 */
package com.mivorio.dev349673.app607991;

final class TrackInfoDialogTask implements Runnable {
	TrackInfoDialogTask(Audio149420 parent, AudioItem item) {
		owner = parent;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.dismissTrackInfoProgress();
		// Unlike TrackInfoReceiver, this prepares the dialog before the fields are filled.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.notifyTrackInfoChanged();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	private final Audio149420 owner;
	private final AudioItem item;
}
