/*
 * Shows track info for one audio item from its title and description only, after closing dialog 3,
 * then marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev349673.app607991;

final class Audio150225$18 implements Runnable {
    final Audio150225 owner;
    final AudioItem item;

    Audio150225$18(Audio150225 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio150225.access$5300(owner);
        Audio150225.access$5500(owner);
        
        owner.trackInfoTitle = item.title;
        // Blanking these fields keeps values left from a previously shown item out of dialog 2.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        Audio150225.access$5100(owner);
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
