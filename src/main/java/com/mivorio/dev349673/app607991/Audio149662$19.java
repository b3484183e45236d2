/*
 * Runnable that clears dialog 3 on the given Audio149662 and shows a toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev349673.app607991;

import android.widget.Toast;

final class Audio149662$19 implements Runnable
{
	
	final Audio149662 this$0;
	
	Audio149662$19(Audio149662 audio149662)
	{
		this$0 = audio149662;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
