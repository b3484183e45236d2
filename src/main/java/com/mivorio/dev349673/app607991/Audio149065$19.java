/*
 * Removes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev349673.app607991;

import android.widget.Toast;

final class Audio149065$19
  implements Runnable
{
  final Audio149065 outer;

  Audio149065$19(Audio149065 activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
