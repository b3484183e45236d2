/*
 * Listener tied to one Audio149658 and one AudioItem: stream metadata that arrives is passed to
 * owner.showTrackInfo for that item, a failure of type -3 or -1 keeps the returned html in
 * owner.lastBadHtml, and other failure types are ignored.
 */
package com.mivorio.dev349673.app607991;

final class Audio149658$16 implements StreamMetadataListener {
	final /* synthetic */ Audio149658 owner;
	final /* synthetic */ AudioItem item;

	Audio149658$16(final Audio149658 p1, final AudioItem p2) {
		super();
		this.owner = p1;
		this.item = p2;
	}

	@Override
	public final void onResult(final ShoutcastInfo info) {
		this.owner.showTrackInfo(this.item, info);
	}

	public final void onFailure(final String html, final int type) {
		if (type == -3 || type == -1) {
			this.owner.lastBadHtml = html;
		}
	}
}
