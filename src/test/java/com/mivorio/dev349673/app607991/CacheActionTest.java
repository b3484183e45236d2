package com.mivorio.dev349673.app607991;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collection;

/**
 * On every screen: the context actions of groups 11-19, called as the menu would call them
 * (group id, row position as item id), through the bound AudioCacheService and AudioService; and
 * the cache sync the screen runs when the cache service connects. Row 0 is made a remote track on
 * a server at 127.0.0.1, rows 1 and 2 stay bundled tones.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheActionTest {

	static final String PREFIX = "com.mivorio.dev349673.app607991.";
	static final byte[] BODY = "a downloaded song".getBytes();

	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Screens.all();
	}

	private final Screens screen;
	private HttpServer server;
	private String url;
	private AudioCacheService cache;

	public CacheActionTest(String name) {
		screen = new Screens(name);
	}

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
			ex.sendResponseHeaders(200, BODY.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(BODY);
			}
		});
		server.start();
		url = remote("/song.mp3");
		// the screens' cache sync and file deletes run at once, their results through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// the index maps are kept by name for the process, which a test run shares
		AudioCacheService.registerCache("audio_cache.dat", null);
		screen.open();
		cache = screen.cacheService;
		makeRemote(0, url);
	}

	@After
	public void tearDown() {
		CacheSettings.cacheEnabled = true;
		server.stop(0);
	}

	String remote(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void makeRemote(int row, String uri) {
		AudioItem item = ((PlaylistAdapter) screen.list().getAdapter()).getItem(row);
		item.uri = uri;
		item.source = AudioItem.TrackType.REMOTE;
	}

	String uri(int row) {
		return ((PlaylistAdapter) screen.list().getAdapter()).getItem(row).uri;
	}

	/** The context item the menu would hand over: the action as group, the row as item id. */
	void select(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		assertTrue(screen.activity.onContextItemSelected(item));
	}

	/** Away and back: onStop unbinds the cache service, onStart binds it again and the sync runs. */
	void restart() {
		screen.controller.pause().stop().restart().resume();
		screen.android.run();
	}

	Intent nextStarted() {
		return shadowOf(screen.android.app()).getNextStartedService();
	}

	void assertDownloaded(String uri) throws Exception {
		assertTrue(cache.isDownloaded(uri));
		assertArrayEquals(BODY, Files.readAllBytes(new File(cache.getItemPath(uri)).toPath()));
	}

	@Test
	public void downloadAndPlayFetchesTheRowThenPlaysIt() throws Exception {
		select(11, 0);
		screen.android.run();
		assertDownloaded(url);
		assertTrue(screen.audioService.isPlaying());
		assertEquals(url, screen.audioService.getCurrentItem().uri);
	}

	@Test
	public void downloadFetchesARemoteRowOnly() throws Exception {
		select(12, 1);
		assertNull(nextStarted());
		select(12, 0);
		assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(url).state);
		screen.android.run();
		assertDownloaded(url);
		assertFalse(cache.hasItem(uri(1)));
	}

	@Test
	public void cancelStopsTheQueuedDownload() throws Exception {
		select(12, 0);
		assertEquals(FileDownloader.class.getName(), nextStarted().getComponent().getClassName());
		select(13, 0);
		Intent cancel = nextStarted();
		assertEquals(PREFIX + "FileDownloader.action.CANCEL", cancel.getAction());
		assertEquals(url, cancel.getStringExtra(PREFIX + "extra.FROM_URI"));
	}

	@Test
	public void playAndPlaylistPlayPlayTheRow() throws Exception {
		select(14, 1);
		screen.android.run();
		assertTrue(screen.audioService.isPlaying());
		assertEquals("Tone B", screen.audioService.getCurrentItem().title);
		select(15, 2);
		screen.android.run();
		assertTrue(screen.audioService.isPlaying());
		assertEquals("Tone C", screen.audioService.getCurrentItem().title);
	}

	@Test
	public void pauseActsOnThePlayingRowOnly() throws Exception {
		screen.tapRow(1);
		select(16, 2);
		screen.android.run();
		assertTrue(screen.audioService.isPlaying());
		select(16, 1);
		screen.android.run();
		assertTrue(screen.audioService.isPaused());
	}

	@Test
	public void stopActsOnThePlayingRowOnly() throws Exception {
		screen.tapRow(1);
		select(17, 2);
		screen.android.run();
		assertTrue(screen.audioService.isPlaying());
		select(17, 1);
		screen.android.run();
		assertTrue(screen.audioService.isStopped());
	}

	@Test
	public void rewindSeeksThePlayingRowAndResetsAnother() throws Exception {
		screen.tapRow(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertTrue(screen.audioService.getPosition() >= 3000);
		select(18, 1);
		screen.android.idle();
		assertTrue(screen.audioService.getPosition() < 1000);
		select(18, 2);
		assertTrue(cache.hasItem(uri(2)));
	}

	@Test
	public void undownloadDeletesTheCopy() throws Exception {
		cache.download(url, false, false, null);
		screen.android.run();
		File file = new File(cache.getItemPath(url));
		assertTrue(file.exists());
		select(19, 0);
		screen.android.run();
		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(url));
	}

	/**
	 * The sync the screen starts when the cache service connects: a downloaded copy that lost its
	 * pin is pinned again, a pin without a file is dropped, the remote row the player plays is
	 * STREAMING and a play state on another row becomes STOPPED, a queued remote row is downloaded;
	 * with caching off pins go.
	 */
	@Test
	public void cacheSyncReconcilesTheRowsWithTheSettings() throws Exception {
		String queued = remote("/queued.mp3");
		makeRemote(2, queued);
		cache.download(url, false, false, null);
		screen.android.run();
		cache.setItemPinned(url, false);
		cache.setItemPinned(uri(1), true);
		cache.setItemState(uri(1), CacheItem.CacheState.PLAYING);
		cache.setItemState(queued, CacheItem.CacheState.QUEUED);
		screen.tapRow(0);

		restart();
		assertTrue(cache.getItem(url).pinned);
		assertEquals(CacheItem.CacheState.STREAMING, cache.getItem(url).state);
		assertFalse(cache.getItem(uri(1)).pinned);
		assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(uri(1)).state);
		assertDownloaded(queued);

		CacheSettings.cacheEnabled = false;
		restart();
		assertFalse(cache.getItem(url).pinned);
	}
}
