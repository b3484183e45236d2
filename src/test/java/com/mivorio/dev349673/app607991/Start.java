/*
 * Opens one launcher screen under Robolectric and prints its title, list rows and player bar. main
 * puts the chosen screen name in the "screen" system property, because JUnitCore builds Host
 * itself and takes no arguments. Host.start reads that property back and finds the manifest's
 * MAIN/LAUNCHER activity whose class name ends with it. It starts that activity with the launcher
 * intent and passes it to print, which flattens views through texts. The exit status is 1 when the
 * run failed, for example when no entry matched.
 */
package com.mivorio.dev349673.app607991;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start: opens a screen as the launcher does, through the MAIN/LAUNCHER entry of the manifest,
 * and prints what it shows. Robolectric has no entry point but JUnit, so main runs the Host below
 * through JUnitCore. Run: mvn -B test-compile exec:exec [-Dscreen=AudioNNNNNN]
 */
public final class Start {

	public static void main(String[] args) {
		// With no argument the screen is Audio145355.
		System.setProperty("screen", args.length > 0 ? args[0] : "Audio145355");
		Result result = new JUnitCore().run(Host.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Host {

		@Test
		public void start() throws Exception {
			Android android = new Android();
			android.audioService();
			android.cacheService();
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(android.app().getPackageName());
			List<ResolveInfo> entries = android.app().getPackageManager().queryIntentActivities(launcher, 0);
			String screen = System.getProperty("screen");
			for (ResolveInfo entry : entries) {
				// The leading dot makes the whole simple class name match, so "45355" alone does
				// not select Audio145355.
				if (entry.activityInfo.name.endsWith("." + screen)) {
					launcher.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
					@SuppressWarnings("unchecked")
					Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(entry.activityInfo.name);
					Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
					android.run();
					print((AppCompatActivity) activity);
					return;
				}
			}
			// Reached only when no entry matched; the message gives how many launcher entries were
			// found.
			throw new AssertionError("No launcher entry for " + screen + " among " + entries.size());
		}

		private static void print(AppCompatActivity activity) {
			System.out.println("Title: " + activity.getSupportActionBar().getTitle());
			RecyclerView list = activity.findViewById(R.id.recycler);
			for (int i = 0; i < list.getChildCount(); i++) {
				System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
			}
			View bar = activity.findViewById(R.id.music_controls);
			// bar is null when the screen's layout has no music_controls view.
			System.out.println("Player bar: " + (bar != null && bar.isShown() ? texts(bar) : "not shown"));
		}

		private static String texts(View view) {
			if (view instanceof TextView) {
				CharSequence text = ((TextView) view).getText();
				// Only a TextView's own visibility is checked, so text under a hidden parent still
				// prints; a row with two filled labels reads "[A][B]".
				return text.length() > 0 && view.getVisibility() == View.VISIBLE ? "[" + text + "]" : "";
			}
			StringBuilder all = new StringBuilder();
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					all.append(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
			return all.toString();
		}
	}
}
