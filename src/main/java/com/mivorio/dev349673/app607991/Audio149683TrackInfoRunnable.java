/*
 * Opens dialog 2 for one item with no looked-up details. It clears dialog 3 and the pending
 * request, refreshes the controls, keeps the item's title and URL, and blanks every other info
 * field.
 */
package com.mivorio.dev349673.app607991;

final class Audio149683TrackInfoRunnable implements Runnable {

	final Audio149683 audio;
	final AudioItem item;
	
    Audio149683TrackInfoRunnable(Audio149683 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
	}

	@Override
	public final void run() {
        audio.removeDialog(3);
        audio.cancelTrackInfoRequest();
        audio.refreshControls();
        audio.infoTitle = this.item.title;
    	audio.infoArtist = "";
    	audio.infoAlbum = "";
    	audio.infoGenre = "";
    	audio.infoComment = "";
        audio.infoUrl = this.item.url;
        audio.updateTrackInfo();
    	audio.infoDialogPending = true;
        audio.showDialog(2);
	}

}
