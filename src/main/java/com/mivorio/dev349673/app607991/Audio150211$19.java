/*
 * Dismisses dialog 3 and shows a long toast (duration 1) saying the track info could not be
 * fetched.
 */
package com.mivorio.dev349673.app607991;

import android.widget.Toast;

final class Audio150211$19 implements Runnable {
	
	 Audio150211$19(Audio150211 audio) {
	      this.audio = audio;
	   }
	 
	   @Override
	   public final void run() {
		  this.audio.removeDialog(3);
		  Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	   }
	   
	final Audio150211 audio;
}
