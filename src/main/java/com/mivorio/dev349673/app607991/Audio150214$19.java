package com.mivorio.dev349673.app607991;

import android.widget.Toast;

final class Audio150214$19 implements Runnable
{
	/**
	 * This is the outer-class this class is created inside
	 */
	final Audio150214			owner;
	
		
	Audio150214$19(Audio150214 p)
	{
		this.owner		=	p;
		
	} /* End of Audio150214$19() */

	
	/**
	 * Dismisses dialog 3 and shows a long toast instead of opening dialog 2.
	 */
	@Override public final void run()
	{
		owner.removeDialog(3);
			
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
		
}
