package com.mivorio.dev349673.app607991;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme, for the player bar's tints.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The colour a theme attribute holds, e.g. colorPrimary; 0 if the theme has none.
	 */
	public static int resolveColor(Context ctx, int attr) {
		TypedArray values = ctx.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getColor(0, 0);
		} finally {
			values.recycle();
		}
	}

	/**
	 * The resource a theme attribute points at, e.g. the toolbar_theme style; 0 if there is none.
	 */
	public static int resolveAttr(Context ctx, int attr) {
		TypedArray values = ctx.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getResourceId(0, 0);
		} finally {
			values.recycle();
		}
	}

	public static Context getThemedContext(Context ctx, int themeRes) {
		return new ContextThemeWrapper(ctx, themeRes);
	}

	/**
	 * The theme's primary text colour: on a toolbar theme, the colour of the toolbar's title and
	 * icons.
	 */
	public static int getPrimaryColor(Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary);
	}

	/**
	 * The primary colour as the theme shows something inactive: faded to the theme's
	 * disabledAlpha.
	 */
	public static int getSecondaryColor(Context themed, int primaryColor) {
		TypedArray values = themed.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float disabledAlpha;
		try {
			disabledAlpha = values.getFloat(0, 0.5f);
		} finally {
			values.recycle();
		}
		int alpha = Math.round(Color.alpha(primaryColor) * disabledAlpha);
		return Color.argb(alpha, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));
	}
}
