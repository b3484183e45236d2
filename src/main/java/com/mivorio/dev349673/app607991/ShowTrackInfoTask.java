/*
 * Runnable that fills the owner's track info fields from one AudioItem alone, then removes dialog
 * 3 and shows dialog 2.
 */
package com.mivorio.dev349673.app607991;

final class ShowTrackInfoTask implements Runnable {
    
    ShowTrackInfoTask(Audio149424 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.showTrackInfoIntent();
        owner.coverArtFetched();
        
        owner.trackInfoTitle = item.title;
        // No track lookup is made on this path, so artist, album, year and shoutcast are cleared
        // rather than left over from an earlier track.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.showTrackDescription();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio149424 owner;
    final AudioItem   item;
}
