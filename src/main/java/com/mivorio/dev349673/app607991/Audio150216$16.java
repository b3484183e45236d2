/*
 * Passes stream metadata for one captured AudioItem to the outer showTrackInfo, and on error codes
 * -3 or -1 only, stores the message in lastBadHtml.
 */
package com.mivorio.dev349673.app607991;

final class Audio150216$16 implements StreamMetadataListener {
	final Audio150216 outer;
	final AudioItem val$item;

	Audio150216$16(Audio150216 audio, AudioItem item) {
		this.outer = audio;
		this.val$item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		this.outer.showTrackInfo(this.val$item, info);
	}

	public final void onError(String message, int code) {
		boolean i = (code == -3);
		boolean j = (code == -1);
		if ((i) || (j))
			this.outer.lastBadHtml = message;
	}
}
