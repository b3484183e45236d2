/*
 * Shows the track-info dialog for one AudioItem using only its title and description, with the
 * artist, album, year and shoutcast fields left blank.
 */
package com.mivorio.dev349673.app607991;

final class Audio150215$18 implements Runnable {
    final Audio150215 this$0;
    final AudioItem val$ai;
    
    Audio150215$18(final Audio150215 this$0, final AudioItem val$ai) {
        this.this$0 = this$0;
        this.val$ai = val$ai;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.dismissLoadingState();
        // Here the state is reset before the fields are filled, whereas Audio150215$17 resets it
        // after filling them.
        this.this$0.resetTrackInfoState();
        this.this$0.trackInfoTitle = this.val$ai.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$ai.description;
        this.this$0.updateTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
