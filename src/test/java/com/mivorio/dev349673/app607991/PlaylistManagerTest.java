package com.mivorio.dev349673.app607991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each of the 24 playlist managers, started by intent as Android starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	static final String P = "com.mivorio.dev349673.app607991.";
	static final String X = P + "PlaylistManager.extra.";
	/** Expansion reads the M3U list of this folder's resource arrays, so every manager gets its id. */
	static final String ID = "Audio149062/playlist_0";

	@Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		Collection<Object[]> managers = Screens.all();
		for (String n : new String[] {"149106", "149662", "150209"}) {
			managers.add(new Object[] {"Audio" + n});
		}
		return managers;
	}

	final String prefix;
	final Class<? extends Service> cls;
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> got = new ArrayList<>();
	Android android;

	public PlaylistManagerTest(String name) throws ClassNotFoundException {
		prefix = P + name + ".PlaylistManager.";
		cls = Class.forName(P + name + "_PlaylistManager").asSubclass(Service.class);
		start();
	}

	/** A fresh process: services, broadcasts; the manager's broadcasts are recorded. */
	void start() {
		android = new Android();
		got.clear();
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, filter);
	}

	@After
	public void assetsFromTheApp() {
		Playlist.PlaylistExpander.remember(app);
	}

	Intent intent(String action, Object... extras) {
		Intent intent = new Intent(prefix + "action." + action).setClassName(app, cls.getName());
		for (int i = 0; i < extras.length; i += 2) {
			String key = X + extras[i];
			Object v = extras[i + 1];
			if (v instanceof Long) intent.putExtra(key, (Long) v);
			else if (v instanceof Integer) intent.putExtra(key, (Integer) v);
			else if (v instanceof Boolean) intent.putExtra(key, (Boolean) v);
			else intent.putExtra(key, (String) v);
		}
		return intent;
	}

	void send(String action, Object... extras) {
		send(intent(action, extras));
	}

	void send(Intent intent) {
		got.clear();
		app.startService(intent);
		android.run();
	}

	Intent expandIntent(String file, boolean save) {
		return intent("EXPAND", "FILES_RES_ID", R.array.Audio149062_track_files, "TITLES_RES_ID", R.array.Audio149062_track_titles,
				"DESCRIPTIONS_RES_ID", R.array.Audio149062_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio149062_track_types,
				"FILENAME", file, "SAVE_AFTER_EXPANDING", save);
	}

	/** The stored status, which the screens read through the manager's own static reader. */
	String status() {
		String stored = app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
		for (java.lang.reflect.Method m : cls.getDeclaredMethods()) {
			if (m.getReturnType() == PlaylistStatus.class && Modifier.isStatic(m.getModifiers())) {
				try {
					m.setAccessible(true);
					assertEquals(stored, ((PlaylistStatus) m.invoke(null, app)).name());
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		return stored;
	}

	List<String> broadcasts() {
		List<String> names = new ArrayList<>();
		for (Intent i : got) {
			names.add(i.getAction().substring(prefix.length() + "broadcast.".length()));
		}
		return names;
	}

	/** The manager's static playlist (its name differs from manager to manager). */
	Field playlistField() {
		for (Field f : cls.getDeclaredFields()) {
			if (f.getType() == Playlist.class && Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				return f;
			}
		}
		throw new AssertionError("no static playlist in " + cls);
	}

	Playlist playlist() throws IllegalAccessException {
		return (Playlist) playlistField().get(null);
	}

	void setPlaylist(Playlist p) throws IllegalAccessException {
		playlistField().set(null, p);
	}

	static List<String> titles(Playlist p) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < p.size(); i++) {
			titles.add(p.getItem(i).title);
		}
		return titles;
	}

	/** The empty list a screen hands its manager before an EXPAND. */
	Playlist template(String id) {
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
		e.key = id;
		return e.build();
	}

	static Playlist tones() {
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(ID, "Tones");
		return e.expand(new String[] {"tone_a.wav", "tone_b.wav", "tone_c.wav"}, new String[] {"Tone A", "Tone B", "Tone C"}, null,
				new String[] {"asset", "asset", "asset"}).build();
	}

	void write(String file, String text) throws Exception {
		try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Only an ERROR, with the status that the manager also stored, and the file or list. */
	void assertError(String status, String extra, String value) {
		assertEquals(Arrays.asList("ERROR"), broadcasts());
		assertEquals(status, got.get(0).getStringExtra(X + "STATUS"));
		assertEquals(value, got.get(0).getStringExtra(X + extra));
		assertEquals(status, status());
	}

	/** The worker's part of an intent, on the calling thread. */
	void handle(Service service, Intent intent) {
		try {
			java.lang.reflect.Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(service, intent);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A LOAD that is not used: PLAYLIST_NOT_LOADED says why, and the status says the same. */
	void assertNotLoaded(String why, Object... extras) {
		send("LOAD", extras);
		assertEquals(why, Arrays.asList("PLAYLIST_NOT_LOADED"), broadcasts());
		assertEquals(why, got.get(0).getStringExtra(X + "STATUS"));
		assertEquals(why, status());
	}

	@Test
	public void loadsFreshFilesForTheServiceAndReportsStaleMissingAndBrokenOnes() throws Exception {
		new Playlist.PlaylistLoader(tones()).save(app, "saved.json");
		setPlaylist(null);
		// AudioService plays a track of a list it does not hold: it asks this manager to load it.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(Screens.DURATION, 0));
		AudioService service = android.audioService();
		Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, AudioService.class.getName());
		play.putExtra(P + "extra.TRACK_INDEX", 2);
		play.putExtra(P + "extra.PLAYLIST_ID", ID);
		play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", prefix);
		play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, intent("LOAD", "FILENAME", "saved.json"), 0));
		app.startService(play);
		android.run();
		assertEquals("FRESH", status());
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts());
		assertEquals(ID, got.get(0).getStringExtra(X + "PLAYLIST_ID"));
		assertEquals("saved.json", got.get(0).getStringExtra(X + "FILENAME"));
		assertEquals(Screens.tones(), titles(playlist()));
		assertEquals("Tone C", service.getCurrentItem().title);
		assertTrue(service.isPlaying());

		// A day and a bit old: stale by the default limit, fresh with no limit (max age 0).
		File file = app.getFileStreamPath("saved.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		json.put("timestamp", System.currentTimeMillis() - 90000000L);
		write("saved.json", json.toString());
		setPlaylist(null);
		assertNotLoaded("STALE", "FILENAME", "saved.json");
		assertNull(playlist());
		send("LOAD", "FILENAME", "saved.json", "MAX_AGE_MILLISECS", 0L);
		assertEquals("FRESH", status());
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts());

		assertNotLoaded("NOT_FOUND", "FILENAME", "missing.json");
		write("broken.json", "{\"timestamp\": 1, \"items\": [");
		assertNotLoaded("ERROR_LOADING", "FILENAME", "broken.json");
	}

	@Test
	public void expandsFromTheResourceArraysWithAndWithoutSavingAndSaves() throws Exception {
		setPlaylist(template(ID));
		send(expandIntent("expanded.json", true));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		assertEquals(ID, got.get(0).getStringExtra(X + "PLAYLIST_ID"));
		assertEquals("expanded.json", got.get(1).getStringExtra(X + "FILENAME"));
		assertEquals("SAVED", status());
		assertEquals(Screens.tones(), titles(playlist()));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "expanded.json");
		assertEquals(Screens.tones(), titles(loader.getPlaylist(app)));

		setPlaylist(template(ID));
		send(expandIntent("unsaved.json", false));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), broadcasts());
		assertEquals("EXPANDED", status());
		assertEquals(Screens.tones(), titles(playlist()));
		assertFalse(app.getFileStreamPath("unsaved.json").exists());

		send("SAVE", "FILENAME", "unsaved.json");
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts());
		assertEquals("SAVED", status());
		loader.load(app, "unsaved.json");
		assertEquals(Screens.tones(), titles(loader.getPlaylist(app)));

		// A list that cannot be read (no tracks.m3u in that folder) ends in ERROR_EXPANDING.
		setPlaylist(template("Audio145355/playlist_0"));
		send(expandIntent("none.json", true));
		assertError("ERROR_EXPANDING", "PLAYLIST_ID", "Audio145355/playlist_0");
	}

	@Test
	public void cancelsALoadAndAnExpansion() throws Exception {
		// The load reads a pipe, so it waits until the test writes; the CANCEL comes in between.
		new Playlist.PlaylistLoader(tones()).save(app, "saved.json");
		String json = new String(Files.readAllBytes(app.getFileStreamPath("saved.json").toPath()), StandardCharsets.UTF_8);
		File pipe = app.getFileStreamPath("pipe.json");
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		setPlaylist(null);
		final Service manager = android.service(cls);
		final Intent cancel = intent("CANCEL");
		Thread worker = new Thread(() -> {
			try {
				handle(manager, intent("LOAD", "FILENAME", "pipe.json"));
			} finally {
				// A manager that never opened the pipe fails the writer below instead of hanging it.
				try {
					new java.io.RandomAccessFile(pipe, "rw").close();
				} catch (java.io.IOException e) {
					throw new AssertionError(e);
				}
			}
		});
		worker.start();
		try (FileOutputStream out = new FileOutputStream(pipe)) {
			// Open: the manager is inside its load. Android hands the CANCEL to onStartCommand on
			// the main thread at once, and to the worker after the LOAD.
			manager.onStartCommand(cancel, 0, 2);
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		worker.join(10000);
		handle(manager, cancel);
		android.idle();
		assertError("CANCELLED_LOADING", "FILENAME", "pipe.json");
		assertNull(playlist());

		// A new process, as after stopSelf. The CANCEL arrives while the list is read from the assets.
		start();
		final Service expanding = android.service(cls);
		setPlaylist(template(ID));
		Playlist.PlaylistExpander.remember(new ContextWrapper(app) {
			@Override
			public Context getApplicationContext() {
				return this;
			}

			@Override
			public AssetManager getAssets() {
				expanding.onStartCommand(intent("CANCEL"), 0, 99);
				return super.getAssets();
			}
		});
		send(expandIntent("cancelled.json", true));
		assertError("CANCELLED_EXPANDING", "PLAYLIST_ID", ID);
		assertFalse(app.getFileStreamPath("cancelled.json").exists());

		// The CANCEL reaches onStartCommand before the worker takes up the EXPAND: one cancel error.
		start();
		Service late = android.service(cls);
		setPlaylist(template(ID));
		late.onStartCommand(intent("CANCEL"), 0, 3);
		handle(late, expandIntent("late.json", true));
		android.idle();
		assertError("CANCELLED_EXPANDING", "PLAYLIST_ID", ID);
	}
}
