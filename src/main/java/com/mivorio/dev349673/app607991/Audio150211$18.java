/*
 * Shows track-info dialog 2 for one item with only its title and description, blanking the other
 * fields. Unlike the callback for a null result, it refreshes the view before filling the fields.
 */
package com.mivorio.dev349673.app607991;

final class Audio150211$18 implements Runnable {
	
	 Audio150211$18(Audio150211 audio, AudioItem item) {
	      this.audio = audio;
	      this.item = item;
	   }

	   @Override
	   public final void run() {
		  this.audio.removeDialog(3);
		  this.audio.clearTrackInfo();
		  this.audio.refreshTrackInfoView();
		  this.audio.trackInfoTitle = this.item.title;
		  this.audio.trackInfoArtist = "";
		  this.audio.trackInfoAlbum = "";
		  this.audio.trackInfoYear = "";
		  this.audio.trackInfoShoutcast = "";
		  this.audio.trackInfoDescription = this.item.description;
		  this.audio.prepareTrackInfoDialog();
		  this.audio.showingTrackInfo = true;
		  this.audio.showDialog(2);
	   }
	   
	final Audio150211 audio;
	final AudioItem item;
}
