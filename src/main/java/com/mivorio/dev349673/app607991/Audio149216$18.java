/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description.
 * Artist, album, year and Shoutcast are cleared, and showingTrackInfo is set before the dialog
 * appears.
 */
package com.mivorio.dev349673.app607991;

final class Audio149216$18 implements Runnable {
final Audio149216 owner;
final AudioItem item;
Audio149216$18(Audio149216 owner, AudioItem item) {
	this.owner = owner;
	this.item = item;
}
	@Override
	public final void run() {
        owner.removeDialog(3);
        Audio149216.access$5300(owner);
        Audio149216.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio149216.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
