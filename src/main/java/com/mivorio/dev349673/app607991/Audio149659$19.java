/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev349673.app607991;

import android.widget.Toast;

final class Audio149659$19 implements Runnable {
    final Audio149659 audio;

    Audio149659$19(Audio149659 audio149659) {
        audio = audio149659;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
