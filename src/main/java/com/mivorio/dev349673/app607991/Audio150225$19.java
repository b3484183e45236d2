/*
 * Closes dialog 3 on its owner and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev349673.app607991;

import android.widget.Toast;

final class Audio150225$19 implements Runnable {
    final Audio150225 owner;

    Audio150225$19(Audio150225 audio) {
    	owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
