/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev349673.app607991;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio145356 activity;

	TrackInfoFailedRunnable(Audio145356 audio) {
		super();
		this.activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
