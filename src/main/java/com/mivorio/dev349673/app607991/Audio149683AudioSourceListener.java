package com.mivorio.dev349673.app607991;

final class Audio149683AudioSourceListener implements AudioSourceResolver.AudioSourceListener {

	final Audio149683 audio;
	final AudioItem item;
	
    Audio149683AudioSourceListener(Audio149683 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
	}

	@Override
	public final void onAudioSource(AudioSource audioSource) {
		audio.onAudioSourceResolved(item, audioSource);
	}

	@Override
	public final void onError(String message, int source) {
        // Only source codes -3 and -1 store the message; any other code leaves trackErrorMessage
        // unchanged.
        if ((source == -3) || (source == -1)) {
        	audio.trackErrorMessage = message;
        }
	}

}
