/*
 * Handles a track-info reply for one AudioItem: it removes dialog 3, clears the loading state,
 * fills in Audio150215's track-info fields and shows dialog 2.
 */
package com.mivorio.dev349673.app607991;

final class Audio150215$17 implements TrackInfoCallback {
    final Audio150215 this$0;
    final AudioItem val$ai;
    
    Audio150215$17(final Audio150215 this$0, final AudioItem val$ai) {
        this.this$0 = this$0;
        this.val$ai = val$ai;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.dismissLoadingState();
        this.this$0.trackInfoTitle = this.val$ai.title;
        // A null TrackInfo still shows the dialog, with artist, album and year left blank. The
        // title and description always come from the AudioItem.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$ai.description;
        this.this$0.updateTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.resetTrackInfoState();
        this.this$0.showDialog(2);
    }
}
