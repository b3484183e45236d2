/*
 * Runs StreamMetadataTask, FileMetadataTask and AssetInfoTask, and collects what each hands its
 * listener into a list. run() executes a task, blocks on get for the background result, then idles
 * the main looper so the result reaches the listener. A single HttpServer context at "/" records
 * each request as path and User-Agent and answers with the current status and page. It can also
 * hold its answer until release is counted down, which the cancel test uses to cancel while the
 * request is in flight. Tag values and failures for files and asset slices are registered on the
 * retriever shadow before each task runs.
 */
package com.mivorio.dev349673.app607991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The track info tasks run as the screens run them: execute on AsyncTask's own threads, result on the main looper.
 * Streams are read from a SHOUTcast-like "7.html" page served on 127.0.0.1; file and asset tags come from
 * Robolectric's MediaMetadataRetriever shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

	HttpServer server;
	String streamUrl;
	/**
	 * status and page are set by the test thread and read on the server's handler thread, hence
	 * volatile.
	 */
	volatile int status = 200;
	volatile String page;
	/**
	 * Guarded by synchronized in the handler, which runs on a server thread.
	 */
	final List<String> requests = new ArrayList<>();
	/**
	 * Counted down on the first request so the cancel test knows the task has reached the server.
	 */
	final CountDownLatch requested = new CountDownLatch(1);
	final CountDownLatch release = new CountDownLatch(1);
	volatile boolean holdResponse;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			synchronized (requests) {
				// Each entry reads "path User-Agent", e.g. "/7.html Mozilla/5.0".
				requests.add(ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("User-Agent"));
			}
			requested.countDown();
			try {
				if (holdResponse) {
					release.await(10, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The ";stream.mp3" path is not what gets fetched: the first test expects the request to
		// go to /7.html.
		streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	/** Runs a task to the end on its background thread, then lets the main looper deliver the result. */
	private static void run(TrackInfoTask task, Object param) throws Exception {
		task.execute(param);
		// get blocks for at most 10 seconds until the background work ends; the result is then
		// posted to the main looper.
		task.get(10, TimeUnit.SECONDS);
		// The listener runs only when the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamStatusPageIsReadFromTheServerRoot() throws Exception {
		// Seven comma-separated fields; the title keeps its own comma, so "Artist - Song, live"
		// must come back whole after the six numbers.
		page = "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>";
		final List<ShoutcastInfo> got = new ArrayList<>();
		run(new StreamMetadataTask(got::add), streamUrl);

		assertEquals(1, got.size());
		ShoutcastInfo info = got.get(0);
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.online);
		assertEquals(40, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist - Song, live", info.getSongTitle());
		assertEquals("/7.html Mozilla/5.0", requests.get(0));
	}

	@Test
	public void failingStatusPageGivesNull() throws Exception {
		final List<ShoutcastInfo> got = new ArrayList<>();
		// Four failures follow, each expected to give null: a 404, the same page with a 200, a
		// non-numeric fourth field "x", and a port nothing listens on.
		page = "<html><body>Not found</body></html>";
		status = 404;
		run(new StreamMetadataTask(got::add), streamUrl);
		status = 200;
		run(new StreamMetadataTask(got::add), streamUrl);
		page = "<html><body>12,1,40,x,9,128,Song</body></html>";
		run(new StreamMetadataTask(got::add), streamUrl);
		int closedPort;
		// Binding and then closing a socket yields a local port with no listener.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		run(new StreamMetadataTask(got::add), "http://127.0.0.1:" + closedPort + "/stream");

		// Every run calls the listener exactly once, here with null each time.
		assertEquals(4, got.size());
		for (ShoutcastInfo info : got) {
			assertNull(info);
		}
	}

	@Test
	public void cancelledTaskNeverCallsItsListener() throws Exception {
		page = "<html><body>1,1,1,1,1,1,Song</body></html>";
		holdResponse = true;
		final List<ShoutcastInfo> got = new ArrayList<>();
		// holdResponse is set, so the server keeps the request open until release is counted down.
		StreamMetadataTask task = new StreamMetadataTask(got::add);
		// an executor of the test's own, so the test can wait for the worker to finish
		ExecutorService executor = Executors.newSingleThreadExecutor();
		task.executeOnExecutor(executor, streamUrl);
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		// cancel returns true because the held response has not let the task finish.
		assertTrue(task.cancel(true));
		release.countDown();
		executor.shutdown();
		// Waiting for termination ensures the worker is done before the looper is idled, so
		// anything it posted would have run.
		assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		// The listener was never called, not even with null.
		assertTrue(got.isEmpty());
	}

	@Test
	public void fileTagsAreRead() throws Exception {
		String path = "/sdcard/Music/song.mp3";
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// This URL's tags come only from the shadow, which has just a title registered for it.
		String url = "http://127.0.0.1:1/remote.mp3";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote");
		String missing = "/sdcard/Music/missing.mp3";
		// An exception registered for the missing path makes the task hand over null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException("no file"));

		final List<FileInfo> got = new ArrayList<>();
		run(new FileMetadataTask(got::add), path);
		run(new FileMetadataTask(got::add), url);
		run(new FileMetadataTask(got::add), missing);

		assertEquals(3, got.size());
		FileInfo info = got.get(0);
		assertTrue(info.isValid);
		assertEquals("Title", info.title);
		assertEquals("Album", info.album);
		assertEquals("Artist", info.artist);
		assertEquals("1999", info.year);
		assertEquals("Remote", got.get(1).title);
		// A key with no registered value comes back as null.
		assertNull(got.get(1).album);
		assertNull(got.get(2));
	}

	@Test
	public void assetTagsAreReadFromTheAssetSlice() throws Exception {
		AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio145355/tone_a.wav");
		// Tags are keyed on the descriptor, start offset and length, so they are found only if the
		// task opens this exact asset slice.
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "sox");
		AssetFileDescriptor bad = RuntimeEnvironment.getApplication().getAssets().openFd("Audio145355/tone_b.wav");
		ShadowMediaMetadataRetriever.addException(
				DataSource.toDataSource(bad.getFileDescriptor(), bad.getStartOffset(), bad.getLength()),
				new RuntimeException("setDataSource failed"));

		final List<FileInfo> got = new ArrayList<>();
		// The AssetFileDescriptor itself is the parameter, and the task reads from its slice.
		run(new AssetInfoTask(got::add), fd);
		run(new AssetInfoTask(got::add), bad);

		assertEquals(2, got.size());
		assertTrue(got.get(0).isValid);
		assertEquals("Tone A", got.get(0).title);
		assertEquals("sox", got.get(0).artist);
		assertNull(got.get(1));
		// the task owns the descriptor the screen handed over
		assertFalse(fd.getParcelFileDescriptor().getFileDescriptor().valid());
	}
}
