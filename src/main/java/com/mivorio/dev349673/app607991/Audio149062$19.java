/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev349673.app607991;

import android.widget.Toast;

final class Audio149062$19
	implements Runnable
{
	final Audio149062 parent;
	
	@Override
	public void run()
	{
		parent.removeDialog(3);
		Toast.makeText(parent, R.string.unable_to_get_track_info, 1).show();
	}
	
	Audio149062$19(Audio149062 audio149062)
	{
		parent = audio149062;
	}
};
