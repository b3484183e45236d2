/*
 * Replaces dialog 3 with track-info dialog 2 for one item. Title and description come from the
 * item. Artist, album and year come from the result, and are set to empty strings when the result
 * is null. The Shoutcast field is always blanked before the dialog is prepared, refreshed and
 * shown.
 */
package com.mivorio.dev349673.app607991;

final class Audio150211$17 implements TrackInfoCallback {
	
	  Audio150211$17(Audio150211 audio, AudioItem item) {
	      this.audio = audio;
	      this.item = item;
	   }

	   @Override
	   public final void onTrackInfo(TrackInfo tinfo) {
	      this.audio.removeDialog(3);
	      this.audio.clearTrackInfo();
	      this.audio.trackInfoTitle = this.item.title;
	      if(tinfo != null) {
	         this.audio.trackInfoArtist = tinfo.artist;
	         this.audio.trackInfoAlbum = tinfo.album;
	         this.audio.trackInfoYear = tinfo.year;
	      } else {
	         this.audio.trackInfoArtist = "";
	         this.audio.trackInfoAlbum = "";
	         this.audio.trackInfoYear = "";
	      }

	      this.audio.trackInfoShoutcast = "";
	      this.audio.trackInfoDescription = this.item.description;
	      this.audio.prepareTrackInfoDialog();
	      this.audio.showingTrackInfo = true;
	      this.audio.refreshTrackInfoView();
	      this.audio.showDialog(2);
	   }
	
	final Audio150211 audio;
	final AudioItem item;
}
