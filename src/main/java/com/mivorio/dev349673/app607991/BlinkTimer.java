package com.mivorio.dev349673.app607991;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a steady pace between start() and stop(). The screens use it
 * to blink the current-time label while playback is paused.
 */
public class BlinkTimer {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		// The screens call start from several places; dropping a pending tick first keeps a
		// second start from doubling the pace.
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL_MS);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}
