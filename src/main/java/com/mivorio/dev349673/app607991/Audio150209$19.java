/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev349673.app607991;

import android.widget.Toast;

final class Audio150209$19 implements Runnable {

    final Audio150209 outer;

    Audio150209$19(Audio150209 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(
                outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
