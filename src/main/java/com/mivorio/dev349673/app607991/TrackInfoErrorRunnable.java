/*
 * Removes dialog id 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev349673.app607991;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio148981 this$0;

    @Override
    public final void run()
    {
	    this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    TrackInfoErrorRunnable(Audio148981 audio)
    {
        this$0 = audio;
    }
}
