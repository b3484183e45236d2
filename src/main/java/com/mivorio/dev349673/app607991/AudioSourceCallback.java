/*
 * Passes a stream metadata result for one AudioItem to its Audio149420 owner, and keeps the HTML
 * in owner.lastBadHtml only for error codes -3 and -1.
 */
package com.mivorio.dev349673.app607991;

final class AudioSourceCallback implements StreamMetadataListener {
	AudioSourceCallback(Audio149420 parent, AudioItem item) {
		owner = parent;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	/**
	 * Any other error code is ignored.
	 */
	public final void onError(String html, int code) {
		// Keep the text that came with these two error codes.
		if (code == -3 || code == -1) {
			owner.lastBadHtml = html;
		}
	}
	
	private final Audio149420 owner;
	private final AudioItem item;
}
