/*
 * Fills the owning Audio149657's track-info fields for one item from a lookup result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev349673.app607991;

final class Audio149657$17 implements TrackInfoCallback {
		final Audio149657 outer;
		private final AudioItem item;

		Audio149657$17(Audio149657 audio149657, AudioItem item) {
			outer = audio149657;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo info) {
			outer.removeDialog(3);
			Audio149657.clearTrackInfo(outer);
			outer.trackInfoTitle = item.title;
			// A null result still opens the dialog, with artist, album and year left blank; the
			// title and description always come from the item.
			if (info != null) {
				outer.trackInfoArtist = info.artist;
				outer.trackInfoAlbum = info.album;
				outer.trackInfoYear = info.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			// The Shoutcast field is always cleared, because this path carries no stream metadata.
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			Audio149657.refreshTrackInfoViews(outer);
			outer.showingTrackInfo = true;
			Audio149657.prepareTrackInfoDialog(outer);
			outer.showDialog(2);
		}

	}
