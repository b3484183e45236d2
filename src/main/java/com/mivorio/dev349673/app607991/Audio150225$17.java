/*
 * Handles a track info result for one audio item: it closes dialog 3, fills the owner's track info
 * fields from the item and the result, marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev349673.app607991;

final class Audio150225$17 implements TrackInfoListener {
    final Audio150225 owner;
    final AudioItem item;

    Audio150225$17(Audio150225 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trknfo) {
        owner.removeDialog(3);
        Audio150225.access$5300(owner);

        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier item are not
        // shown.
        if (null != trknfo) {
        	owner.trackInfoArtist = trknfo.artist;
        	owner.trackInfoAlbum = trknfo.album;
        	owner.trackInfoYear = trknfo.year;
        } else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio150225.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio150225.access$5500(owner);

        owner.showDialog(2);
    }
}
