/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev349673.app607991;

import android.widget.Toast;

final class Audio149658$19 implements Runnable {
	final /* synthetic */ Audio149658 owner;

	Audio149658$19(final Audio149658 p1) {
		super();
		this.owner = p1;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
