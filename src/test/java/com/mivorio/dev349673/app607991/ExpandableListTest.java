/*
 * Tests the two screens whose playlist managers build their list by expansion, once per screen
 * name. Each test opens a Screens and watches two things: the saved JSON list in the app's files,
 * and the manager's shared preferences, where STATUS shows its progress (LOADING, EXPANDING,
 * SAVED). during() hooks a step to a STATUS value so a test can act while the manager is still
 * working, and quiet() removes the hook after each test. rewrite() edits the saved file's age and
 * first title, so the rows show whether the list was loaded from the file or expanded again.
 */
package com.mivorio.dev349673.app607991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MenuItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/** The screens that ship an expandable list: load, expand when stale or missing, refresh, recreate. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ExpandableListTest {

	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// One run per screen name.
		return Arrays.asList(new Object[] {"Audio145356"}, new Object[] {"Audio149062"});
	}

	final String name;
	final Context app = RuntimeEnvironment.getApplication();
	Screens screen;

	public ExpandableListTest(String name) {
		this.name = name;
		// A fresh Screens per test; tests make a new one to open the screen again.
		screen = new Screens(name);
	}

	File saved() {
		return app.getFileStreamPath(name + "_playlist.json");
	}

	SharedPreferences prefs() {
		return app.getSharedPreferences("com.mivorio.dev349673.app607991." + name + ".PlaylistManager", Context.MODE_PRIVATE);
	}

	String status() {
		return prefs().getString("STATUS", null);
	}

	/** The refresh item of the menu in the action bar, as the screen keeps it. */
	MenuItem refresh() throws IllegalAccessException {
		// The activity keeps its refresh item in a private field, so the declared fields are
		// searched for a MenuItem whose id is the refresh id.
		for (Field f : screen.activity.getClass().getDeclaredFields()) {
			f.setAccessible(true);
			if (f.getType() == MenuItem.class && f.get(screen.activity) != null
					&& ((MenuItem) f.get(screen.activity)).getItemId() == R.id.refresh) {
				return (MenuItem) f.get(screen.activity);
			}
		}
		throw new AssertionError("no refresh item");
	}

	/** The saved list with its first title changed, saved ageMillis ago. */
	void rewrite(String firstTitle, long ageMillis) throws Exception {
		// Setting the timestamp to now minus ageMillis makes the file look that old to the
		// manager.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8));
		json.put("timestamp", System.currentTimeMillis() - ageMillis);
		JSONArray items = json.getJSONArray("items");
		items.getJSONObject(0).put("title", firstTitle);
		try (FileOutputStream out = new FileOutputStream(saved())) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	interface Step {
		void run() throws Exception;
	}

	/** Kept here: preferences hold their listeners weakly. */
	SharedPreferences.OnSharedPreferenceChangeListener whileBusy;

	/** Runs the step when the manager stores this status, that is, while it works. */
	void during(final String status, final Step step) {
		// Only one step is hooked at a time; the old listener goes before the new one is stored.
		prefs().unregisterOnSharedPreferenceChangeListener(whileBusy);
		whileBusy = (prefs, key) -> {
			// Fires for any key whose new value equals the status.
			if (status.equals(prefs.getString(key, null))) {
				try {
					step.run();
				} catch (Exception e) {
					// Step failures are rethrown unchecked so that the listener can raise them.
					throw new AssertionError(e);
				}
			}
		};
		prefs().registerOnSharedPreferenceChangeListener(whileBusy);
	}

	@After
	public void quiet() {
		prefs().unregisterOnSharedPreferenceChangeListener(whileBusy);
	}

	/** Opens the screen and recreates it (a rotation) once the manager stores this status. */
	void openAndRecreateWhile(String status, final boolean[] refreshShown) throws Exception {
		final Activity[] first = new Activity[1];
		during(status, () -> {
			// first[0] is set on the first call, so the screen is recreated only once even if the
			// status is stored again.
			if (first[0] == null) {
				first[0] = screen.activity;
				screen.activity = screen.controller.recreate().get();
				refreshShown[0] = refresh().isActionViewExpanded();
			}
		});
		screen.open();
		assertTrue("recreated while " + status, first[0] != null && first[0] != screen.activity);
	}

	@Test
	public void loadsTheSavedListAndExpandsWhenItIsMissingOrStale() throws Exception {
		// With no saved file the manager expands, shows the tones, saves and stores SAVED.
		saved().delete();
		screen.open();
		assertEquals(Screens.tones(), screen.rowTitles());
		assertEquals("SAVED", status());
		assertTrue(saved().exists());

		// A file saved 60000 ms ago is loaded as it is, so its changed title shows.
		rewrite("Saved A", 60000);
		screen = new Screens(name);
		screen.open();
		assertEquals(Arrays.asList("Saved A", "Tone B", "Tone C"), screen.rowTitles());

		// 90000000 ms (25 hours) counts as stale, so the list is expanded again and the change is
		// gone.
		rewrite("Saved A", 90000000L);
		screen = new Screens(name);
		screen.open();
		assertEquals(Screens.tones(), screen.rowTitles());
	}

	@Test
	public void refreshExpandsAgainWithTheAnimationWhileItRuns() throws Exception {
		screen.open();
		// The same title would not prove a refresh, so object identity is compared.
		Object before = ((PlaylistAdapter) screen.list().getAdapter()).getItem(0);
		final boolean[] shown = new boolean[1];
		during("EXPANDING", () -> shown[0] = refresh().isActionViewExpanded());
		screen.menu(R.id.refresh);
		assertTrue("the refresh animation runs while the list expands", shown[0]);
		assertFalse(refresh().isActionViewExpanded());
		assertEquals(Screens.tones(), screen.rowTitles());
		assertNotSame(before, ((PlaylistAdapter) screen.list().getAdapter()).getItem(0));
		assertEquals("SAVED", status());
	}

	@Test
	public void aScreenRecreatedWhileItsManagerLoadsOrExpandsPicksTheResultUp() throws Exception {
		saved().delete();
		screen.open();
		// A recent saved file makes the next open take the LOADING path.
		rewrite("Saved A", 60000);
		screen = new Screens(name);
		final boolean[] shown = new boolean[1];
		openAndRecreateWhile("LOADING", shown);
		assertEquals(Arrays.asList("Saved A", "Tone B", "Tone C"), screen.rowTitles());

		// With no file the next open must expand, so the recreation happens while EXPANDING.
		saved().delete();
		screen = new Screens(name);
		openAndRecreateWhile("EXPANDING", shown);
		assertTrue("the recreated screen shows the refresh animation", shown[0]);
		assertEquals(Screens.tones(), screen.rowTitles());
		assertFalse(refresh().isActionViewExpanded());
		assertEquals("SAVED", status());
	}
}
