/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast with duration 1, which
 * is Toast.LENGTH_LONG.
 */
package com.mivorio.dev349673.app607991;

import android.widget.Toast;

final class Audio150215$19 implements Runnable {
    final Audio150215 this$0;
    
    Audio150215$19(final Audio150215 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
