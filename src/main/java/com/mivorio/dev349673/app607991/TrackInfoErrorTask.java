/*
 * A Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev349673.app607991;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	TrackInfoErrorTask(Audio149420 parent) {
		owner = parent;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
	    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio149420 owner;
}
