package com.mivorio.dev349673.app607991;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network the app builder links in, which cannot be had. It shows no ads:
 * the screens' ad container stays empty.
 */
public final class AdManager {

	private AdManager() {
	}

	/**
	 * Where the ad network would put a content ad into the screen's ad container; the stand-in
	 * leaves the container empty.
	 */
	public static void loadContentAd(Activity activity, LinearLayout adContainer) {
		adContainer.removeAllViews();
	}

	/**
	 * Where the ad network would fetch fresh ads when a screen comes back; the stand-in has none.
	 */
	public static void refresh() {
	}
}
