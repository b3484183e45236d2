/*
 * Handles a track-info result for one item. It clears dialog 3 and the pending request, and fills
 * the info fields from the result, or blanks them when the result is null. The title and URL
 * always come from the item. It then refreshes the controls and opens dialog 2.
 */
package com.mivorio.dev349673.app607991;

final class Audio149683TrackInfoListener implements TrackInfoListener {

	final Audio149683 audio;
	final AudioItem item;
	
    Audio149683TrackInfoListener(Audio149683 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.cancelTrackInfoRequest();
        audio.infoTitle = this.item.title;
        if (trackInfo != null) {
        	audio.infoArtist = trackInfo.artist;
        	audio.infoAlbum = trackInfo.album;
        	audio.infoGenre = trackInfo.genre;
        }
        else {
        	audio.infoArtist = "";
        	audio.infoAlbum = "";
        	audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoUrl = this.item.url;
        audio.updateTrackInfo();
    	audio.infoDialogPending = true;
    	audio.refreshControls();
        audio.showDialog(2);
	}

}
