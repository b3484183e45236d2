/*
 * The tests drive a real AudioCacheService against a local HttpServer that serves a fixed body,
 * and check its broadcasts, item states, files and saved index files. setUp builds the server, the
 * receiver and the service; tearDown undoes them. runNext checks the class of the next recorded
 * start and hands the intent to run, which builds that service and calls its onHandleIntent on the
 * test's thread, then drains the main looper. broadcasts turns the received intents into short
 * names and clears them, so each assertion sees only what happened since the previous call. Each
 * test must run the services the service under test started, in the order it started them, before
 * asserting on their results.
 */
package com.mivorio.dev349673.app607991;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService with its back end: downloads through FileDownloader from an HTTP server on
 * 127.0.0.1, deletes, cache files saved, loaded and merged, and a download recorded by
 * AudioCacheUpdater in a file that is no longer selected. Started services are only recorded by
 * Robolectric, so each is taken from the record and run here.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of every action and extra name the service uses; broadcasts strips PREFIX +
	 * "AudioCache.broadcast." to get the short name.
	 */
	static final String PREFIX = "com.mivorio.dev349673.app607991.";
	/**
	 * The body the server sends, filled with 3s in setUp, so a downloaded file equal to it shows
	 * the whole response was written.
	 */
	static final byte[] BODY = new byte[20000];

	Application app;
	HttpServer server;
	String url;
	ServiceController<AudioCacheService> controller;
	AudioCacheService service;
	/**
	 * Filled on the main looper as LocalBroadcastManager delivers, and read and cleared by
	 * broadcasts.
	 */
	final List<Intent> received = new ArrayList<>();
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		// Resets the shared LocalBroadcastManager before the receiver is registered, so it is
		// bound to this test's looper.
		Android.freshBroadcasts();
		Arrays.fill(BODY, (byte) 3);
		// Port 0 lets the system pick a free port, which is read back for url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", ex -> {
			ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// The content length is announced, so the downloader gets a fixed-length response.
			ex.sendResponseHeaders(200, BODY.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(BODY);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";

		// file deletes run at once; their results still come through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// Only these six broadcasts of the service are received; any other action it sends is not.
		for (String b : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED"}) {
			filter.addAction(PREFIX + "AudioCache.broadcast." + b);
		}
		// The service's broadcasts carry CATEGORY_DEFAULT, and the filter must list it for them to
		// match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The service is created but neither started nor bound; the tests call its methods
		// directly.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager is a static singleton that outlives the test's application
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// stop(0) closes the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	/** Runs the next service the code under test started, which must be of this class. */
	void runNext(Class<?> expected) {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		run(intent);
	}

	void run(Intent intent) {
		String name = intent.getComponent().getClassName();
		// A fresh service is built for each intent and its onHandleIntent called directly, so the
		// work is done when run returns; any class other than the first three is taken to be
		// AudioCacheUpdater.
		if (name.equals(FileDownloader.class.getName())) {
			Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
		} else if (name.equals(AudioCacheLoader.class.getName())) {
			Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
		} else if (name.equals(AudioCacheSaver.class.getName())) {
			Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
		} else {
			Robolectric.buildIntentService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
		}
		// Drains the main looper so that what the service posts back, state changes and
		// broadcasts, has arrived.
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The service's broadcasts so far, as "ACTION" or "STATUS_CHANGE:STATE", then forgotten. */
	List<String> broadcasts() {
		// Idling first lets LocalBroadcastManager deliver what is queued before the list is read.
		idle();
		List<String> names = new ArrayList<>();
		for (Intent intent : received) {
			String name = intent.getAction().substring((PREFIX + "AudioCache.broadcast.").length());
			// An intent with a STATUS extra, e.g. a change to QUEUED, becomes
			// "STATUS_CHANGE:QUEUED".
			String state = intent.getStringExtra(PREFIX + "extra.STATUS");
			names.add(state != null ? name + ":" + state : name);
		}
		received.clear();
		return names;
	}

	AudioCacheMap readIndex(String fileName) throws IOException {
		try (InputStream in = new FileInputStream(app.getFileStreamPath(fileName))) {
			return AudioCacheMap.readFrom(in, 10);
		}
	}

	@Test
	public void downloadsThroughFileDownloaderThenDeletes() throws Exception {
		// Choosing an index file starts a load, which is run before anything is downloaded.
		service.setCurrentFile("t1_cache.dat");
		runNext(AudioCacheLoader.class); // no file yet: the cache starts empty
		// The request queues the item at once; the download itself only happens when the started
		// FileDownloader is run.
		assertTrue(service.download(url, false, false, null));
		assertEquals(CacheItem.CacheState.QUEUED, service.getItem(url).state);
		runNext(FileDownloader.class);

		assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), broadcasts());
		CacheItem item = service.getItem(url);
		assertTrue(item.pinned);
		assertTrue(service.isDownloaded(url));
		File file = new File(service.getItemPath(item.fileName));
		// getItemPath accepts the URL as well as the file name, and both give the same path.
		assertEquals(service.getItemPath(url), file.getAbsolutePath());
		assertTrue(file.getName().endsWith(".mp3"));
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));

		// the finished download saves the index
		runNext(AudioCacheSaver.class);
		assertEquals(Arrays.asList("SAVED"), broadcasts());
		// The index on disk maps the URL to the downloaded file.
		assertEquals(file.getAbsolutePath(), readIndex("t1_cache.dat").getPath(url));

		// a second request finds the copy
		assertTrue(service.downloadIfAbsent(url));
		// Nothing is started: the service answers from its cache with READY and ALREADY_IN_CACHE.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(Arrays.asList("STATUS_CHANGE:READY", "ALREADY_IN_CACHE"), broadcasts());

		assertTrue(service.deleteItem(url));
		// The delete runs on the immediate executor set in setUp; idling delivers its result.
		idle();
		assertFalse(file.exists());
		assertFalse(service.isDownloaded(url));
		// The item stays known, in READY state, after its file is gone.
		assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
		// The last broadcast, read before broadcasts clears the list, names the deleted file in
		// TO_PATH.
		assertEquals(file.getAbsolutePath(), received.get(received.size() - 1).getStringExtra(PREFIX + "extra.TO_PATH"));
		assertEquals(Arrays.asList("DELETED"), broadcasts());
	}

	@Test
	public void loadsTheSelectedFileAndMergesPreloadedOnes() throws Exception {
		// two index files on disk, written by the saver
		AudioCacheMap selected = new AudioCacheMap(10, null);
		selected.setPath("http://a/1.mp3", "/data/1.mp3");
		selected.setPinned("http://a/1.mp3", true);
		selected.setState("http://a/1.mp3", CacheItem.CacheState.DOWNLOADED);
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setState("http://a/3.mp3", CacheItem.CacheState.QUEUED);
		for (String name : new String[] {"t2_cache.dat", "t2_old.dat"}) {
			// registerCache hands the saver the map to write under that name, and it is cleared
			// again after each save.
			AudioCacheService.registerCache(name, name.equals("t2_cache.dat") ? selected : old);
			// The saver reads which file to write from the FILENAME extra.
			Intent save = new Intent(app, AudioCacheSaver.class).putExtra(PREFIX + "extra.FILENAME", name);
			run(save);
			AudioCacheService.registerCache(name, null);
		}

		// an item noted before any file is chosen is kept
		service.setItemState("http://a/2.mp3", CacheItem.CacheState.PLAYING);
		// The loaded file's entries are added to the PLAYING item noted before rather than
		// replacing it.
		service.setCurrentFile("t2_cache.dat");
		runNext(AudioCacheLoader.class);
		assertEquals("/data/1.mp3", service.getItemPath("http://a/1.mp3"));
		// A lookup by the bare file name finds the same path as the full URL.
		assertEquals("/data/1.mp3", service.getItemPath("1.mp3"));
		assertTrue(service.isDownloaded("http://a/1.mp3"));
		assertEquals(CacheItem.CacheState.PLAYING, service.getItem("http://a/2.mp3").state);

		service.preload("t2_old.dat");
		runNext(AudioCacheLoader.class);
		assertEquals(CacheItem.CacheState.QUEUED, service.getItem("http://a/3.mp3").state);
		assertTrue(service.hasItem("http://a/1.mp3"));
		// The merged file is deleted once it has been read.
		assertFalse(app.getFileStreamPath("t2_old.dat").exists());
		// One LOADED for each of the two loads; the PLAYING change comes from setItemState.
		assertEquals(Arrays.asList("STATUS_CHANGE:PLAYING", "LOADED", "LOADED"), broadcasts());
		// a merged file is not asked for again
		service.preload("t2_old.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void updaterRecordsADownloadOfAFileNoLongerSelected() throws Exception {
		service.setCurrentFile("t3_a.dat");
		runNext(AudioCacheLoader.class);
		assertTrue(service.download(url, false, false, null));
		// The download intent is held back and run after the switch, so its result arrives for a
		// file no longer selected.
		Intent download = shadowOf(app).getNextStartedService();
		// switching saves t3_a.dat and loads t3_b.dat
		service.setCurrentFile("t3_b.dat");
		// The saver for t3_a.dat runs first, then the loader for t3_b.dat.
		runNext(AudioCacheSaver.class);
		runNext(AudioCacheLoader.class);
		// Clears the broadcasts of the switch.
		broadcasts();

		run(download);
		// The finished download is not added to the map of the file now selected.
		assertFalse(service.hasItem(url));
		// An AudioCacheUpdater records it in t3_a.dat on disk instead.
		runNext(AudioCacheUpdater.class);

		AudioCacheMap saved = readIndex("t3_a.dat");
		String path = saved.getPath(url);
		assertTrue(saved.isDownloaded(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(url));
		assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
		idle();
		Intent downloaded = received.get(received.size() - 1);
		assertEquals(PREFIX + "AudioCache.broadcast.DOWNLOADED", downloaded.getAction());
		assertEquals(path, downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
	}

	/**
	 * The intents the screens send while the service is not bound: DOWNLOAD with AUTOPLAY fires
	 * the PendingIntent once the file is there, DELETE removes the copy. A request that finds the
	 * copy downloads nothing and so takes no download notification.
	 */
	@Test
	public void downloadIntentAutoplaysAndDeleteIntentRemovesTheCopy() throws Exception {
		// The PendingIntent that AUTOPLAY fires: a start of AudioService with PLAY.
		Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class);
		// Sent as the screens send it while the service is not bound.
		service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url)
				.putExtra(PREFIX + "extra.AUTOPLAY", true)
				.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0)), 0, 1);
		runNext(FileDownloader.class);
		File file = new File(service.getItemPath(url));
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
		// Firing the PendingIntent starts AudioService, which is recorded as the next started
		// service.
		assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertTrue(shadowOf(service).isForegroundStopped());

		assertTrue(service.downloadIfAbsent(url));
		// A request that finds the copy leaves the service out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());

		service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DELETE").putExtra(PREFIX + "extra.FROM_URI", url), 0, 2);
		idle();
		assertFalse(file.exists());
		assertFalse(service.isDownloaded(url));
	}

	/**
	 * CANCEL of a running download, delivered as Android does: the downloader's worker runs the
	 * download, the cancel stops the service, which Android then ends. The item ends CANCELLED,
	 * the index is saved with it and the download notification goes.
	 */
	@Test
	public void cancelsARunningDownload() throws Exception {
		// sent counts down once the first half is flushed, and release lets the handler send the
		// rest; together they hold the download half-way.
		CountDownLatch sent = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		server.createContext("/slow.mp3", ex -> {
			// Announces twice the body but sends only the first half until released.
			ex.sendResponseHeaders(200, 2 * BODY.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(BODY);
				out.flush();
				sent.countDown();
				// The 10-second bound keeps a failed test from leaving the server thread waiting
				// indefinitely.
				release.await(10, TimeUnit.SECONDS);
				out.write(BODY);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
		String slow = url.replace("song", "slow");
		service.setCurrentFile("t4_cache.dat");
		runNext(AudioCacheLoader.class);
		assertTrue(service.download(slow, false, false, null));
		// Unlike run, this goes through onStartCommand, so the download runs on the downloader's
		// own worker thread and the test is free to cancel it.
		IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
		downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		assertTrue(sent.await(10, TimeUnit.SECONDS));
		// Once the first half has arrived, idling delivers the DOWNLOADING state.
		idle();
		assertEquals(CacheItem.CacheState.DOWNLOADING, service.getItem(slow).state);

		service.cancelDownload(slow);
		// The CANCEL intent the service started goes to the same downloader instance, which stops
		// itself.
		downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
		java.lang.reflect.Field looper = IntentService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		// The worker thread is taken from IntentService's private looper field so the test can
		// wait for it to end.
		Thread worker = ((Looper) looper.get(downloader.get())).getThread();
		// destroy ends the service as Android does after stopSelf; release then lets the server
		// finish, and join waits up to 10 seconds for the worker.
		downloader.destroy();
		release.countDown();
		worker.join(10000);

		idle();
		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(slow).state);
		// The cancelled item starts a save, which records CANCELLED in the index.
		runNext(AudioCacheSaver.class);
		assertEquals(CacheItem.CacheState.CANCELLED, readIndex("t4_cache.dat").getState(slow));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "STATUS_CHANGE:CANCELLED", "SAVED"), broadcasts());
	}
}
