package com.mivorio.dev349673.app607991;

import android.content.Context;

/**
 * The screens' player settings.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * The player type the screens hand to AudioService. Streaming is the only one there is.
	 */
	public static PlayerType getPlayerType(Context ctx) {
		return PlayerType.STREAM;
	}
}
