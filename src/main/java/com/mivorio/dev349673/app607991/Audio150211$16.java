/*
 * Stream-metadata callback tied to one activity and item: a result is shown as track info for that
 * item, and error codes -1 and -3 store their message in lastBadHtml.
 */
package com.mivorio.dev349673.app607991;

final class Audio150211$16 implements StreamMetadataListener {

	 Audio150211$16(Audio150211 audio, AudioItem item) {
	      this.audio = audio;
	      this.item = item;
	 }

	@Override
	public final void onResult(ShoutcastInfo siInfo) {
		this.audio.showTrackInfo(this.item, siInfo);
	}

	public final void onError(String errorMsg, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			this.audio.lastBadHtml = errorMsg;
			break;
		}

	}
	
	final Audio150211 audio;
	final AudioItem item;
}
