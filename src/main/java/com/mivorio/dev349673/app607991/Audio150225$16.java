/*
 * Forwards a stream metadata result for one audio item to its owning Audio150225 for display, and
 * on error codes -3 or -1 keeps the error text in lastBadHtml.
 */
package com.mivorio.dev349673.app607991;

final class Audio150225$16 implements StreamMetadataListener {
	final Audio150225 owner;
	final AudioItem item;
	
	Audio150225$16(Audio150225 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo trknfo2) {
		final Audio150225 audio108 = owner;
		final AudioItem item = this.item;
		audio108.showTrackInfo(item, trknfo2);
	}
	
	public final void onError(String s, int i) {
		//--- save as last bad html---
		if(i == -3 || i == -1){
			final Audio150225 audio108 = owner;
			
			audio108.lastBadHtml = s;
		}
	}
}
