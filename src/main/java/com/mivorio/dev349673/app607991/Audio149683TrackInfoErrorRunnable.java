/*
 * Closes dialog 3 on audio and shows a long Toast (duration 1) with the unable_to_get_track_info
 * message.
 */
package com.mivorio.dev349673.app607991;

import android.widget.Toast;

final class Audio149683TrackInfoErrorRunnable implements Runnable {

	final Audio149683 audio;
	
	Audio149683TrackInfoErrorRunnable(Audio149683 audio) {
    	this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

}
