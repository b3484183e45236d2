/*
 * Replaces dialog 3 with dialog 2 after filling the activity's info fields from the AudioItem
 * alone, leaving artist, album, year and notes empty.
 */
package com.mivorio.dev349673.app607991;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio145356 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio145356 audio, AudioItem audioItem) {
		super();
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio145356.access$5300(activity);
		Audio145356.access$5500(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoNotes = "";
		activity.infoDescription = item.description;
		Audio145356.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
