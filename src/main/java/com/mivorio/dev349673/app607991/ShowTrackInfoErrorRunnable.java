/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev349673.app607991;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable
{
	final Audio149664 audio;
	
	ShowTrackInfoErrorRunnable(Audio149664 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run () 
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
