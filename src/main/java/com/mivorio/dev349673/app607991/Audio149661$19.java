/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev349673.app607991;

import android.widget.Toast;

final class Audio149661$19 implements Runnable {
    final Audio149661 outer;

    Audio149661$19(final Audio149661 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
