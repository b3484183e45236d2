/*
 * Stream metadata callback tied to one AudioItem. A result goes to the owner's showTrackInfo, and
 * on error code -3 or -1 the returned HTML is kept in lastBadHtml.
 */
package com.mivorio.dev349673.app607991;

final class Audio149216$16 implements StreamMetadataListener {
final Audio149216 owner;
final AudioItem item;
Audio149216$16(Audio149216 owner, AudioItem item) {
	this.owner = owner;
	this.item = item;
}
	@Override
	public final void onResult(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	public final void onError(String html, int error) {
		if (error == -3 || error == -1) {
		    owner.lastBadHtml = html;
		}
	}
}
