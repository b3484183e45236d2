package com.mivorio.dev349673.app607991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * On every screen, from the row's context menu: the progress dialog, then the info dialog with the tags of an
 * asset (AssetInfoTask), a file or remote file (FileMetadataTask), or a live stream's SHOUTcast status page
 * (StreamMetadataTask, served on 127.0.0.1). Tags come from Robolectric's MediaMetadataRetriever. File, remote and
 * stream rows reach a screen as the app hands them over: the two expandable screens load the saved list through their
 * manager, the others take the list AudioService already holds for their playlist id.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {

	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Screens.all();
	}

	/** The K of each screen's playlist id "AudioNNN/playlist_K", in the order of Screens.NUMBERS. */
	/** These screens show file tags through the stream path, which leaves out artist, album and year. */
	static final List<String> NO_FILE_TAGS = Arrays.asList("Audio149062", "Audio149065", "Audio149424", "Audio149659",
			"Audio149661", "Audio150215");
	/** A failed look-up of a file and of a stream shows these toasts; the other screens show the basic info. */
	static final Map<String, int[]> FAILURE_TOASTS = new HashMap<>();
	static {
		FAILURE_TOASTS.put("Audio149424", new int[] {R.string.unable_to_get_track_info, R.string.unable_to_get_track_info});
		FAILURE_TOASTS.put("Audio149657", new int[] {R.string.unable_to_get_track_info, R.string.unable_to_get_track_info});
		FAILURE_TOASTS.put("Audio150225", new int[] {R.string.track_info_failed, R.string.shoutcast_no_metadata});
	}
	static final String PAGE = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";

	final Screens screen;
	HttpServer server;
	AudioItem live;
	final AudioItem file = new AudioItem("/sdcard/Music/song.mp3", "Song", "On the device", AudioItem.TrackType.FILE);
	final AtomicInteger requests = new AtomicInteger();
	volatile int status = 200;
	volatile CountDownLatch release = new CountDownLatch(0);

	public TrackInfoTest(String name) {
		screen = new Screens(name);
	}

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			requests.incrementAndGet();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		live = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3", "Radio", "On the air",
				AudioItem.TrackType.STREAM);
		// The screen opens its own descriptor for an asset: the asset is known by its place in the APK.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		tags(DataSource.toDataSource(file.uri), file.title);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
		DataSource.reset();
	}

	@Test
	public void assetTrackShowsItsTagsAndDescription() throws Exception {
		try (AssetFileDescriptor fd = screen.android.app().getAssets().openFd(screen.name + "/tone_b.wav")) {
			tags(DataSource.toDataSource("asset@" + fd.getStartOffset()), "Tone B");
		}
		screen.open();

		trackInfo(1);
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
		assertInfo(infoDialog(), "Tone B", !NO_FILE_TAGS.contains(screen.name),
				((PlaylistAdapter) screen.list().getAdapter()).getItem(1).description);
		assertFalse(progressShowing());
	}

	@Test
	public void fileAndRemoteTracksShowTheirTags() throws Exception {
		AudioItem remote = new AudioItem("http://127.0.0.1:1/remote.mp3", "Remote", "On the web", AudioItem.TrackType.REMOTE);
		tags(DataSource.toDataSource(remote.uri), remote.title);
		open(file, remote);

		trackInfo(0);
		assertInfo(infoDialog(), file.title, !NO_FILE_TAGS.contains(screen.name), file.description);
		infoDialog().cancel();
		trackInfo(1);
		assertInfo(infoDialog(), remote.title, !NO_FILE_TAGS.contains(screen.name), remote.description);
	}

	@Test
	public void liveStreamShowsItsStatusPageAndAFailedPageIsNotFetchedAgain() throws Exception {
		open(live, file);

		trackInfo(0);
		Dialog info = infoDialog();
		String nl = System.getProperty("line.separator");
		assertEquals("Radio" + nl + nl + "Artist - Song", text(info, R.id.title_text));
		assertEquals(String.join(nl, "Stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
				"Maximum listeners: 100", "Bitrate: 128 kbit/s"), text(info, R.id.shoutcast_text));
		assertEquals(live.description, text(info, R.id.description_text));
		info.cancel();
		// a file shown next has no stream section left over
		trackInfo(1);
		assertInfo(infoDialog(), file.title, !NO_FILE_TAGS.contains(screen.name), file.description);
		infoDialog().cancel();

		status = 404;
		trackInfo(0);
		assertFailureShows(1, live);
		trackInfo(0);
		assertInfo(infoDialog(), live.title, false, live.description);
		assertEquals("the failed page is not fetched again", 2, requests.get());
	}

	@Test
	public void failedLookUpShowsTheScreensToastAndCancellingStopsTheLookUp() throws Exception {
		AudioItem missing = new AudioItem("/sdcard/Music/missing.mp3", "Missing", "Gone", AudioItem.TrackType.FILE);
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing.uri), new IllegalArgumentException("no file"));
		open(missing, live);

		trackInfo(0);
		assertFailureShows(0, missing);

		release = new CountDownLatch(1);
		trackInfo(1);
		await(() -> requests.get() == 1);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		progress.cancel();
		release.countDown();
		// the look-up's worker has ended once the serial executor runs the next task
		CountDownLatch ended = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
		assertTrue(ended.await(10, TimeUnit.SECONDS));
		screen.android.run();
		assertFalse(progressShowing());
		assertFalse("no info after cancelling", ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void infoDialogKeepsItsScrollPositionOnRecreation() throws Exception {
		file.description = String.join("\n", Collections.nCopies(200, "A long description"));
		open(file);
		trackInfo(0);
		ScrollView scroll = infoDialog().findViewById(R.id.scrollview);
		scroll.scrollTo(0, 300);
		assertEquals(300, scroll.getScrollY());

		screen.controller.recreate();
		screen.activity = screen.controller.get();
		screen.android.run();
		Dialog info = infoDialog();
		assertEquals(file.description, text(info, R.id.description_text));
		assertEquals(300, ((ScrollView) info.findViewById(R.id.scrollview)).getScrollY());
	}

	private void open(AudioItem... items) throws Exception {
		screen.openWith(items);
		assertEquals(items[items.length - 1].title, screen.rowTitles().get(items.length - 1));
	}

	private static void tags(DataSource source, String title) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
	}

	/** "Track info" from the row's context menu. */
	private void trackInfo(int position) {
		screen.activity.onContextItemSelected(screen.contextItem(position, R.string.audio_context_menu_track_info));
		screen.android.run();
	}

	/** The info dialog, once the look-up has ended. */
	private Dialog infoDialog() throws InterruptedException {
		await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
		});
		return ShadowDialog.getLatestDialog();
	}

	/** The screen's toast for a failed look-up (0 a file, 1 a stream), or else the item's basic info. */
	private void assertFailureShows(int kind, AudioItem item) throws InterruptedException {
		int[] toasts = FAILURE_TOASTS.get(screen.name);
		if (toasts == null) {
			assertInfo(infoDialog(), item.title, false, item.description);
			infoDialog().cancel();
		} else {
			String message = screen.activity.getString(toasts[kind]);
			await(() -> message.equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		assertFalse(progressShowing());
	}

	private static boolean progressShowing() {
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	private void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			screen.android.idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void assertInfo(Dialog info, String title, boolean tags, String description) {
		assertEquals(title, text(info, R.id.title_text));
		assertEquals(tags ? "The Artist" : null, text(info, R.id.artist_text));
		assertEquals(tags ? "The Album" : null, text(info, R.id.album_text));
		assertEquals(tags ? "1999" : null, text(info, R.id.year_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals(description == null || description.isEmpty() ? null : description, text(info, R.id.description_text));
	}

	/** The text a section shows, or null when the section is hidden. */
	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
}
