/*
 * Callback run once track info loads: it removes dialog 3, copies artist, album and year from the
 * result, takes title and description from the AudioItem, and shows dialog 2.
 */
package com.mivorio.dev349673.app607991;

final class TrackInfoDialogCallback implements TrackInfoListener {
    
    TrackInfoDialogCallback(Audio149424 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.showTrackInfoIntent();
        
        owner.trackInfoTitle = item.title;
        
        // A null result still shows the dialog, with these three fields set to empty strings so no
        // values from a previous track remain.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.showTrackDescription();
        owner.showingTrackInfo = true;
        owner.coverArtFetched();
        owner.showDialog(2);
    }

    final Audio149424 owner;
    final AudioItem   item;
}
