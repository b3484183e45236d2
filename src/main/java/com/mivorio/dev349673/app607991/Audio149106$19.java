/*
 * Removes dialog 3 and shows a long toast saying that the track info could not be retrieved.
 */
package com.mivorio.dev349673.app607991;

import android.widget.Toast;

final class Audio149106$19 implements Runnable
{
	final Audio149106 audio;
	
	Audio149106$19(Audio149106 audio2)
	{
		audio = audio2;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
