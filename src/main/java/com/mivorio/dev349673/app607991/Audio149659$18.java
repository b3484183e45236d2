/*
 * Runnable that shows the track info dialog for one AudioItem with only its title and description,
 * leaving artist, album, year and stream fields empty; the views are refreshed from these fields
 * before dialog 2 opens.
 */
package com.mivorio.dev349673.app607991;

final class Audio149659$18 implements Runnable {
    final Audio149659 audio;
    final AudioItem item;

    Audio149659$18(Audio149659 audio149659, AudioItem audioItem) {
        audio = audio149659;
        item = audioItem;
    }

    @Override
    public final void run () {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.resetDialogState();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
