package com.mivorio.dev349673.app607991;

final class Audio150225$16 implements AudioSourceResolver.AudioSourceListener {
	final Audio150225 owner;
	final AudioItem item;
	
	Audio150225$16(Audio150225 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trknfo2) {
		final Audio150225 audio108 = owner;
		final AudioItem item = this.item;
		Audio150225.access$3300(audio108, item, trknfo2);
	}
	
	@Override
	public final void onError(String s, int i) {
		//--- save as last bad html---
		if(i == -3 || i == -1){
			final Audio150225 audio108 = owner;
			
			audio108.lastBadHtml = s;
		}
	}
}
