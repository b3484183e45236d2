/*
 * Forwards audio source events for one AudioItem to its owner: track info goes to gotTrackInfo
 * with the item attached, and error text is kept only for some codes.
 */
package com.mivorio.dev349673.app607991;

final class AudioSourceCallback implements AudioSource.AudioSourceListener {
    
    AudioSourceCallback(Audio149424 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        owner.gotTrackInfo(item, trackInfo);
    }
    
    @Override
    public final void onError(String bad_html_from_server, int i) {
    	// Only codes -3 and -1 store the server text in lastBadHtml; any other code leaves its
    	// earlier value in place.
    	if (i == -3 || i == -1) {
    		owner.lastBadHtml = bad_html_from_server;
    	}
    }

    final Audio149424 owner;
    final AudioItem   item;
}
