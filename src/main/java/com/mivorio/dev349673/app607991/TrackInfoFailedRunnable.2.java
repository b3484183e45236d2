/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev349673.app607991;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio146017 activity;

    TrackInfoFailedRunnable(final Audio146017 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
