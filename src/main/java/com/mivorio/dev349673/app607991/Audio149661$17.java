/*
 * Turns a track-info lookup for one AudioItem into the track-info dialog: dialog 3 is removed, the
 * outer fields are filled from the result, and dialog 2 is shown.
 */
package com.mivorio.dev349673.app607991;

final class Audio149661$17 implements TrackInfoCallback {
    final Audio149661 outer;
    final AudioItem item;

    Audio149661$17(final Audio149661 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio149661.clearTrackInfoFields(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blank and only the
        // item's title and description filled.
        if ((trackInfo != null)) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio149661.updateTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        Audio149661.resetTrackInfoState(this.outer);
        // Views are updated before this call, so the dialog opens with the new values.
        this.outer.showDialog(2);
    }
}
