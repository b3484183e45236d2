/*
 * When track info for an item arrives, closes dialog 3, fills outer's track fields from the item
 * and the loaded info, marks the info as loaded and opens dialog 2.
 */
package com.mivorio.dev349673.app607991;

final class Audio150209$17 implements TrackInfoCallback {

    final Audio150209 outer;

    final AudioItem item;

    Audio150209$17(Audio150209 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio150209.access$5300(outer);
        outer.trackTitle = item.title;
        // A null trackinfo blanks the artist, album and genre, while the title and URL still come
        // from the item; the comment is blank in both cases.
        if (trackinfo != null) {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackGenre = trackinfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackUrl = item.url;
        Audio150209.access$5100(outer);
        outer.trackInfoLoaded = true;
        Audio150209.access$5500(outer);
        outer.showDialog(2);
    }
}
