/*
 * Fills the activity's track-info fields from a lookup result, then removes dialog id 3 and the
 * progress dialog and shows dialog id 2. Title and description always come from the AudioItem. A
 * null result leaves artist, album and year as empty strings rather than null.
 */
package com.mivorio.dev349673.app607991;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio148981 this$0;

    TrackInfoLoadedCallback(Audio148981 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
	    this$0.removeDialog(3);
	    this$0.hideProgressDialog();
	    this$0.trackInfoTitle = item.title;
	    if (trackinfo != null) {
		    this$0.trackInfoArtist = trackinfo.artist;
		    this$0.trackInfoAlbum = trackinfo.album;
		    this$0.trackInfoYear = trackinfo.year;
	    } else {
		    this$0.trackInfoArtist = "";
		    this$0.trackInfoAlbum = "";
		    this$0.trackInfoYear = "";
	    }
	    this$0.trackInfoShoutcast = "";
	    this$0.trackInfoDescription = item.description;
	    this$0.resetTrackInfoDialog();
	    this$0.showingTrackInfo = true;
	    this$0.updateScreenName();
	    this$0.showDialog(2);
    }
}
