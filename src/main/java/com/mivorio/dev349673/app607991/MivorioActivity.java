package com.mivorio.dev349673.app607991;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the layout through the setContentView() hook, titles the
 * toolbar (the theme's action bar), hands the toolbar colours to onToolbarSwatchReady, offers up
 * navigation to the parent screen named in getParentClassNamesArray(), and calls
 * onDelayedAdLoad a while after the screen is created.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * How long after onCreate the screen is asked to load its ads again, so the first load does
	 * not compete with building the screen.
	 */
	private static final long DELAYED_AD_LOAD_MS = 3000;

	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Sets the screen's layout. It runs inside onCreate, because the screens look up their views
	 * right after super.onCreate.
	 */
	protected abstract void setContentView();

	/**
	 * Called once the toolbar colours are known: the background and the colour of the title on
	 * it. -1 means "keep the default" to the screens, and white is -1 as an int.
	 */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

	/**
	 * False hides the toolbar.
	 */
	protected abstract boolean isToolbarEnabled();

	/**
	 * Whether the screen paints its own window colour. The screens answer it; no screen does.
	 */
	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Whether the screen is the detail page of a list. The screens answer it; no screen is.
	 */
	protected abstract boolean isDetailActivity();

	/**
	 * True when the up button should lead to a parent screen; the screens ask a ParentChecker.
	 */
	protected abstract boolean isParentReachable();

	/**
	 * Class names of the screens this one may go up to, in order of preference. A name that starts
	 * with a dot or has no dot is relative to the app package, as in the manifest.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
		handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MS);
	}

	/**
	 * The swatch goes out here rather than in onCreate: the screens tint views (the player bar)
	 * that exist only once their own onCreate has inflated them.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int backgroundColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
		// The action bar's themed context carries the action bar theme, whose primary text colour
		// is the title's.
		ActionBar actionBar = getSupportActionBar();
		Context toolbarContext = actionBar != null ? actionBar.getThemedContext() : this;
		onToolbarSwatchReady(backgroundColor, ThemeUtils.getPrimaryColor(toolbarContext));
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/**
	 * Called a while after creation; the screens call super, then load their ads. A direct call
	 * stands in for the timed one, so the timer is dropped.
	 */
	public void onDelayedAdLoad() {
		handler.removeCallbacks(delayedAdLoad);
	}

	public void setToolbarTitle(int titleRes) {
		// The activity title is what AppCompat shows in the action bar.
		setTitle(titleRes);
	}

	/**
	 * The screens inflate their options menu with the inflater and then call this. The flag is
	 * always false and has no use here. True lets the menu show.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			ComponentName parent = findParent(this);
			if (parent != null) {
				// CLEAR_TOP returns to the parent's instance when it is on the back stack.
				startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first class in the activity's parent list that is another activity of this app, or null.
	 */
	static ComponentName findParent(MivorioActivity activity) {
		String packageName = activity.getPackageName();
		PackageManager packageManager = activity.getPackageManager();
		for (String name : activity.getParentClassNamesArray()) {
			String className = name.startsWith(".") ? packageName + name
					: name.indexOf('.') < 0 ? packageName + "." + name : name;
			if (className.equals(activity.getClass().getName())) {
				continue;
			}
			ComponentName component = new ComponentName(packageName, className);
			try {
				// Only an activity the manifest declares can be started.
				packageManager.getActivityInfo(component, 0);
				return component;
			} catch (PackageManager.NameNotFoundException e) {
				// Not a screen of this app; try the next name.
			}
		}
		return null;
	}

	/**
	 * Tells a screen whether it has a parent screen to go up to.
	 */
	public static class ParentChecker {

		/**
		 * True when ctx is a screen whose parent list names another activity of this app. The
		 * style names the app's navigation style; the screens all pass "material", the only one,
		 * where up leads to the parent screen.
		 */
		public boolean isReachable(Context ctx, String style) {
			return ctx instanceof MivorioActivity && findParent((MivorioActivity) ctx) != null;
		}
	}
}
