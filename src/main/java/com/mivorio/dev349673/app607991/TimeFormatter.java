package com.mivorio.dev349673.app607991;

import java.util.Locale;

/**
 * Formats a play time for the player bar.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * "m:ss"; minutes go past 59 rather than adding an hour field.
	 */
	public static String format(int ms) {
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
