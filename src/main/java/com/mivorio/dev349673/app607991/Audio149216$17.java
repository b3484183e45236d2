/*
 * Track info callback for one AudioItem that removes dialog 3, fills the owner's track info fields
 * and then shows dialog 2. Title and description always come from the item and the Shoutcast field
 * is cleared, while a null result leaves artist, album and year empty.
 */
package com.mivorio.dev349673.app607991;

final class Audio149216$17 implements TrackInfoCallback {
final Audio149216 owner;
final AudioItem item;
Audio149216$17(Audio149216 owner, AudioItem item) {
	this.owner = owner;
	this.item = item;
}
	@Override
	public final void onTrackInfo(TrackInfo result) {
        owner.removeDialog(3);
        Audio149216.access$5300(owner);
        owner.trackInfoTitle = item.title;
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio149216.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio149216.access$5500(owner);
	    owner.showDialog(2);
	}
}
