package com.mivorio.dev349673.app607991;

final class Audio149683AudioSourceListener implements StreamMetadataListener {

	final Audio149683 audio;
	final AudioItem item;
	
    Audio149683AudioSourceListener(Audio149683 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo audioSource) {
		audio.showTrackInfo(item, audioSource);
	}

	public final void onError(String message, int source) {
        // Only source codes -3 and -1 store the message; any other code leaves lastBad7Html
        // unchanged.
        if ((source == -3) || (source == -1)) {
        	audio.lastBad7Html = message;
        }
	}

}
