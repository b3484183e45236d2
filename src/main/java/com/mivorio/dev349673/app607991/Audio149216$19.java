/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev349673.app607991;

import android.widget.Toast;

final class Audio149216$19 implements Runnable {
final Audio149216 owner;
Audio149216$19(Audio149216 owner){
	this.owner = owner;
}
	@Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
