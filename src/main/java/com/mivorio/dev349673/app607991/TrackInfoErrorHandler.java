/*
 * Runnable that closes dialog 3 on the Audio149660 instance and shows a toast saying track info
 * could not be retrieved.
 */
package com.mivorio.dev349673.app607991;

import android.widget.Toast;

final class TrackInfoErrorHandler implements Runnable
{
	final Audio149660 audio;

	  TrackInfoErrorHandler(Audio149660 audio)
	  {
	this.audio = audio;
	  }

	  @Override
	  public final void run()
	  {
	audio.removeDialog(3);
	Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	  }
}
