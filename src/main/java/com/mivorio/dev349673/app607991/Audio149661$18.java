/*
 * Fallback that opens the track-info dialog for one AudioItem with only its title and description,
 * leaving artist, album, year and stream fields blank.
 */
package com.mivorio.dev349673.app607991;

final class Audio149661$18 implements Runnable {
    final Audio149661 outer;
    final AudioItem item;

    Audio149661$18(final Audio149661 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio149661.clearTrackInfoFields(this.outer);
        Audio149661.resetTrackInfoState(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The views must be refreshed before showDialog(2) so the dialog shows these values.
        Audio149661.updateTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
