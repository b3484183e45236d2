/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev349673.app607991;

import android.widget.Toast;

final class UnableToGetTrackInfoToast implements Runnable {
    
    UnableToGetTrackInfoToast(Audio149424 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        // The owner serves as the Context, and duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio149424 owner;
}
