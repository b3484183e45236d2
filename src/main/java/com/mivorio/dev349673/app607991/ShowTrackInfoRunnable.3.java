/*
 * Shows the track-info dialog (id 2) for an item without stream metadata. It first removes dialog
 * id 3 and the progress dialog, then sets only the title and description and blanks the artist,
 * album, year and shoutcast fields.
 */
package com.mivorio.dev349673.app607991;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio148981 this$0;

    ShowTrackInfoRunnable(Audio148981 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
	    this$0.removeDialog(3);
	    this$0.hideProgressDialog();
	    this$0.updateScreenName();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.resetTrackInfoDialog();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
