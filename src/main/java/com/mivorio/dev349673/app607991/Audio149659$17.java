/*
 * Receives track details for one AudioItem and shows them: it removes dialog 3, clears old info,
 * takes title and description from the item and artist, album and year from trackInfo, then
 * refreshes the views and opens dialog 2. A null trackInfo leaves those three fields as empty
 * strings rather than null.
 */
package com.mivorio.dev349673.app607991;

final class Audio149659$17 implements TrackInfoCallback {
    final Audio149659 audio;
    final AudioItem item;

    Audio149659$17(Audio149659 audio149659, AudioItem audioItem) {
        audio = audio149659;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;


        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.resetDialogState();
        audio.showDialog(2);
    }
}
