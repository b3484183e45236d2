/*
 * Fills outer's track fields with only the item's title and URL, blanks the rest, marks the track
 * info as loaded, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev349673.app607991;

final class Audio150209$18 implements Runnable {

    final Audio150209 outer;

    final AudioItem item;

    Audio150209$18(Audio150209 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio150209.access$5300(outer);
        // Unlike Audio150209$17, this calls access$5500 before the track fields are set rather
        // than after.
        Audio150209.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackUrl = item.url;
        Audio150209.access$5100(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
