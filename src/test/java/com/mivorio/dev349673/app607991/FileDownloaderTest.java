/*
 * Runs FileDownloader's onHandleIntent against a local HttpServer with three contexts: a full 3
 * MiB audio body, a small HTML page, and a slow body that stops 1024 bytes short until the test
 * releases it. A LocalBroadcastManager receiver records every status broadcast in arrival order.
 * actions() drains the main looper and then shortens those actions so tests compare plain names
 * such as PROGRESS. The cancel tests run the download on a separate thread and keep it in step
 * with the server through the firstPartSent and release latches. The accept field holds the last
 * Accept header the server saw, which the overwrite test reads to tell whether a request was made.
 */
package com.mivorio.dev349673.app607991;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** FileDownloader started as Android starts it, against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

	static final String PREFIX = "com.mivorio.dev349673.app607991.";
	/**
	 * Shared by every context and filled with 7 in setUp; its 3 * 1024 * 1024 = 3145728 bytes are
	 * sent as the Content-Length and checked against the TOTAL_BYTES extra.
	 */
	static final byte[] BODY = new byte[3 * 1024 * 1024];

	HttpServer server;
	String base;
	/**
	 * Written on the server's handler thread and read on the test thread, hence volatile; it stays
	 * null until /song.mp3 is requested.
	 */
	volatile String accept;
	final List<Intent> received = new ArrayList<>();
	/**
	 * The /slow.mp3 handler counts this down once all but the last 1024 bytes are flushed, and
	 * then waits on release before sending the rest.
	 */
	final CountDownLatch firstPartSent = new CountDownLatch(1);
	final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		Android.freshBroadcasts();
		Arrays.fill(BODY, (byte) 7);
		// Port 0 lets the system pick a free port, so base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", ex -> {
			ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
			accept = ex.getRequestHeaders().getFirst("Accept");
			// A fixed length makes the response carry a Content-Length equal to BODY.length.
			ex.sendResponseHeaders(200, BODY.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(BODY);
			}
		});
		// Answers with text/html, which request() lists as unacceptable, so a download from here
		// ends in ERROR.
		server.createContext("/page", ex -> {
			ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			// The length 4 matches the four bytes of "<p/>".
			ex.sendResponseHeaders(200, 4);
			try (OutputStream out = ex.getResponseBody()) {
				out.write("<p/>".getBytes());
			}
		});
		// sends most of the file, then waits until the test has asked for a cancel
		server.createContext("/slow.mp3", ex -> {
			ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
			ex.sendResponseHeaders(200, BODY.length);
			try (OutputStream out = ex.getResponseBody()) {
				// 3145728 - 1024 = 3144704 bytes go out and are flushed, so the downloader has
				// read most of the file before the cancel is sent.
				out.write(BODY, 0, BODY.length - 1024);
				out.flush();
				firstPartSent.countDown();
				// The wait is capped at 10 seconds, so the handler still returns if nothing counts
				// release down.
				release.await(10, TimeUnit.SECONDS);
				out.write(BODY, BODY.length - 1024, 1024);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
			filter.addAction(PREFIX + "FileDownloader.broadcast." + b);
		}
		// An intent that carries CATEGORY_DEFAULT matches a filter only if the filter lists that
		// category too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Frees a /slow.mp3 handler that may still be waiting, before the server is stopped.
		release.countDown();
		server.stop(0);
	}

	Intent request(String path, File to) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
		intent.putExtra(PREFIX + "extra.FROM_URI", base + path);
		intent.putExtra(PREFIX + "extra.TO_PATH", to.getAbsolutePath());
		intent.putExtra(PREFIX + "extra.ACCEPT_HEADER", "audio/*");
		intent.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
		return intent;
	}

	List<String> actions() {
		// Local broadcasts reach the receiver through the main looper, so it is idled before
		// received is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<>();
		for (Intent intent : received) {
			// For example, the prefix plus "FileDownloader.broadcast.PROGRESS" becomes "PROGRESS".
			actions.add(intent.getAction().substring((PREFIX + "FileDownloader.broadcast.").length()));
		}
		return actions;
	}

	@Test
	public void downloadsTheFileWithProgress() throws Exception {
		File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
		FileDownloader service = Robolectric.buildIntentService(FileDownloader.class).create().get();
		// Called directly on the test thread, so the download has finished when the assertions
		// run.
		service.onHandleIntent(request("/song.mp3", to));

		assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
		assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
		// Index 1 is the first PROGRESS broadcast, and index 3 below is DOWNLOADED.
		Intent progress = received.get(1);
		assertEquals(BODY.length, progress.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
		assertEquals(to.getAbsolutePath(), received.get(3).getStringExtra(PREFIX + "extra.TO_PATH"));
	}

	@Test
	public void refusesAnUnacceptableContentType() {
		File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.mp3");
		FileDownloader service = Robolectric.buildIntentService(FileDownloader.class).create().get();
		service.onHandleIntent(request("/page", to));

		assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
		assertTrue(received.get(1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
	}

	@Test
	public void cancelRequestEndsInCancelled() throws Exception {
		Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL");
		cancel.putExtra(PREFIX + "extra.FROM_URI", base + "/slow.mp3");
		cancelTheSlowDownload(cancel);
	}

	/** Without extras, a cancel stops whatever is running. */
	@Test
	public void cancelWithoutExtrasEndsTheRunningDownloadInCancelled() throws Exception {
		cancelTheSlowDownload(new Intent(PREFIX + "FileDownloader.action.CANCEL"));
	}

	private void cancelTheSlowDownload(Intent cancel) throws Exception {
		File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "slow.mp3");
		IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class).create();
		FileDownloader service = controller.get();
		Intent download = request("/slow.mp3", to);
		// onHandleIntent blocks until the slow body is complete, so it runs on its own thread
		// while the test sends the cancel.
		Thread worker = new Thread(() -> service.onHandleIntent(download));
		worker.start();
		// The cancel must arrive mid-download, after the first 3144704 bytes have been sent.
		assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));

		// The cancel reaches the service the way a second start would, with start id 2.
		service.onStartCommand(cancel, 0, 2);
		// Lets the server finish the body so the worker can return and be joined.
		release.countDown();
		worker.join(10000);
		// the service's worker gets the cancel too, after the download
		service.onHandleIntent(cancel);

		List<String> actions = actions();
		// Only presence and absence are checked, so the number of PROGRESS broadcasts before the
		// cancel does not matter.
		assertTrue(actions.contains("CANCELLED"));
		assertFalse(actions.contains("DOWNLOADED"));
		assertFalse(actions.contains("ERROR"));
	}

	/** An existing file is taken as the download without OVERWRITE, and replaced with it (the default). */
	@Test
	public void existingFileIsKeptWithoutOverwriteAndReplacedWithIt() throws Exception {
		File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old.mp3");
		Files.write(to.toPath(), "old".getBytes());
		FileDownloader service = Robolectric.buildIntentService(FileDownloader.class).create().get();
		// With OVERWRITE false and the file present, the only broadcast is DOWNLOADED, the old
		// bytes stay and accept stays null, showing no request was made.
		service.onHandleIntent(request("/song.mp3", to).putExtra(PREFIX + "extra.OVERWRITE", false));
		assertEquals(Arrays.asList("DOWNLOADED"), actions());
		assertArrayEquals("old".getBytes(), Files.readAllBytes(to.toPath()));
		assertNull(accept);

		service.onHandleIntent(request("/song.mp3", to));
		assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
		assertEquals("audio/*", accept);
	}
}
