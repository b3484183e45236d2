package com.mivorio.dev349673.app607991;

import android.content.Context;

/**
 * The app's name, for the share text when nothing is playing ("Listening to <app name>").
 */
public final class AppInfo {

	/**
	 * The string resource of the app name; 0 until first asked.
	 */
	private static int appNameId;

	private AppInfo() {
	}

	/**
	 * The string resource id of the app name, the manifest's application label. (The name is the
	 * screens' own: the value is not a theme.)
	 */
	public static int getThemeId(Context ctx) {
		if (appNameId == 0) {
			appNameId = ctx.getApplicationInfo().labelRes;
		}
		return appNameId;
	}

	/**
	 * The name behind an id from getThemeId.
	 */
	public static String getAppName(Context ctx, int id) {
		return ctx.getString(id);
	}
}
