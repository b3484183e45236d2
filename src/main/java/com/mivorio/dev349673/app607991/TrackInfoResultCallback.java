/*
 * Fills the activity's info fields from a TrackInfo result, taking title and description from the
 * AudioItem and artist, album and year from the result, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev349673.app607991;

final class TrackInfoResultCallback implements TrackInfoCallback {
	final Audio145356 activity;
	final AudioItem item;

	TrackInfoResultCallback(Audio145356 audio, AudioItem audioItem) {
		super();
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		Audio145356.access$5300(activity);
		activity.infoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left empty.
		if (trackinfo != null) {
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoYear = trackinfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoNotes = "";
		activity.infoDescription = item.description;
		Audio145356.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio145356.access$5500(activity);
		activity.showDialog(2);
	}
}
