package com.mivorio.dev349673.app607991;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio149657$19 implements Runnable {
	final Audio149657 outer;

	Audio149657$19(Audio149657 audio149657) {
		outer = audio149657;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
