/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev349673.app607991;

import android.widget.Toast;

final class Audio150216$19 implements Runnable {
	final Audio150216 outer;

	Audio150216$19(Audio150216 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
