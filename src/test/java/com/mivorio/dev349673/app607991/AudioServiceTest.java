/*
 * Tests an AudioService built by Robolectric by sending it start-command intents, while
 * ShadowMediaPlayer reports every data source as a 3000 ms track. Every local broadcast the
 * service sends is recorded in `received`. setUp must run before each test: it installs the media
 * info provider, registers the receiver and then creates and starts the service. Time moves only
 * inside idle(), which runs the main looper for a given span, so preparation, position broadcasts
 * and track ends all happen there. states() and last() read the recorded broadcasts in arrival
 * order.
 */
package com.mivorio.dev349673.app607991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService driven by its intents, with Robolectric's MediaPlayer playing 3 s tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Prefix joined to every action, extra and broadcast name the tests build.
	 */
	static final String P = "com.mivorio.dev349673.app607991.";
	/**
	 * Length every track reports; tests wait TRACK_MS plus a margin to get past a track end.
	 */
	static final int TRACK_MS = 3000;

	/**
	 * Each broadcast the receiver catches, oldest first; tests clear it so that later checks see
	 * only newer broadcasts.
	 */
	final List<Intent> received = new ArrayList<>();
	AudioService service;

	@Before
	public void setUp() {
		Android.freshBroadcasts();
		// Asset tracks are opened as file descriptors, which the test cannot name in advance.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 100));
		IntentFilter filter = new IntentFilter();
		// The receiver matches only these five broadcast actions.
		for (String action : new String[] { "STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR" }) {
			filter.addAction(P + "broadcast." + action);
		}
		// A broadcast that carries the default category matches only a filter that lists it; one
		// with no categories matches either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// The service gets its START command before any test sends playback intents, and tests
		// call this instance directly.
		service = Robolectric.buildService(AudioService.class, new Intent(P + "audio.action.START")).create().startCommand(0, 1).get();
	}

	/**
	 * Each title becomes a bundled asset track named from its lower-cased title, e.g. "A" gives
	 * tone_a.wav.
	 */
	static Playlist list(String id, String... titles) {
		List<AudioItem> items = new ArrayList<>();
		for (String t : titles) {
			items.add(new AudioItem("tone_" + t.toLowerCase() + ".wav", t, null, AudioItem.TrackType.ASSET));
		}
		return new Playlist(id, items);
	}

	/**
	 * A negative index leaves out the TRACK_INDEX extra, as PAUSE, STOP, NEXT and PREVIOUS are
	 * sent.
	 */
	void send(String action, int index) {
		Intent intent = new Intent(P + "audio.action." + action);
		if (index >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		}
		service.onStartCommand(intent, 0, 2);
	}

	/**
	 * Advances the main looper clock by ms and runs every task that falls due in that span.
	 */
	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * The STATE extra of each STATE_CHANGED broadcast, in the order they arrived.
	 */
	List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent i : received) {
			if (i.getAction().endsWith("STATE_CHANGED")) {
				states.add(i.getStringExtra(P + "extra.STATE"));
			}
		}
		return states;
	}

	/**
	 * The latest broadcast with exactly this action, or null if none arrived since the last clear;
	 * e.g. after received.clear(), last("ERROR") sees only new errors.
	 */
	Intent last(String broadcast) {
		Intent found = null;
		for (Intent i : received) {
			if (i.getAction().equals(P + "broadcast." + broadcast)) {
				found = i;
			}
		}
		return found;
	}

	@Test
	public void playPauseResumeSeekStopWithBroadcasts() {
		Playlist p = list("Audio145355/playlist_0", "A", "B", "C");
		service.setPlaylist(p);
		service.setAutoStart(false);
		assertTrue(service.isStopped());
		assertEquals("No track", service.getNowPlayingText());

		// Right after PLAY the track is still preparing; it plays only once the looper runs.
		send("PLAY", 1);
		assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
		// 1100 ms covers preparation plus the first once-a-second position broadcast, which must
		// report at least 900 ms.
		idle(1100);
		assertTrue(service.isPlaying());
		assertSame(p.getItem(1), service.getCurrentItem());
		assertEquals(1, p.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, p.playbackState);
		assertEquals(TRACK_MS, service.getDuration());
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals("B", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
		assertTrue(last("TRACK_CHANGED") != null);
		// Sent while playing, once a second.
		assertTrue(last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1) >= 900);

		send("PAUSE", -1);
		assertTrue(service.isPaused());
		int pausedAt = service.getPosition();
		// Two seconds pass while paused, and the position must not move.
		idle(2000);
		assertEquals(pausedAt, service.getPosition());

		// PLAY of the paused track resumes it rather than starting it again.
		received.clear();
		send("PLAY", 1);
		idle(10);
		assertTrue(service.isPlaying());
		assertNull(last("TRACK_CHANGED"));
		assertTrue(service.getPosition() >= pausedAt);

		// A seek is reported by a POSITION_CHANGED broadcast carrying the exact target, 200 ms.
		service.seekTo(200);
		idle(10);
		assertEquals(200, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));

		// STOP drops the track as well, so the position reads -1 and the text goes back to "No
		// track".
		send("STOP", -1);
		idle(10);
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		assertEquals(-1, service.getPosition());
		assertEquals("Stopped", states().get(states().size() - 1));
		assertEquals("No track", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
	}

	@Test
	public void nextPreviousAndRepeatAtTrackEnd() {
		Playlist p = list("Audio145355/playlist_0", "A", "B", "C");
		service.setPlaylist(p);
		send("PLAY", 0);
		// Each 200 ms idle lets the newly chosen track prepare before the next command.
		idle(200);
		send("NEXT", -1);
		idle(200);
		assertEquals("B", service.getCurrentItem().title);
		send("PREVIOUS", -1);
		idle(200);
		assertEquals("A", service.getCurrentItem().title);
		assertEquals(0, p.getCurrentIndex());

		// ONE_TRACK plays the same track again.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, p.repeatMode);
		// Waits 200 ms past the end of the 3000 ms track A.
		idle(TRACK_MS + 200);
		assertEquals("A", service.getCurrentItem().title);
		assertTrue(service.isPlaying());

		// ALL_TRACKS runs on and wraps from the last track to the first.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Starts C, the last track, so its end must wrap round to A.
		send("PLAY", 2);
		idle(TRACK_MS + 300);
		assertEquals("A", service.getCurrentItem().title);
		assertTrue(service.isPlaying());

		// OFF stops after the last track.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With repeat off, the end of C leaves no track at all.
		send("PLAY", 2);
		idle(TRACK_MS + 300);
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
	}

	@Test
	public void playForAnotherPlaylistLoadsItThroughTheManager() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		service.setPlaylist(list("Audio145355/playlist_0", "A", "B", "C"));

		// Names the manager's component, so starting it is recorded as a started service.
		Intent load = new Intent(P + "Audio145356.PlaylistManager.action.LOAD").setClassName(app, P + "Audio145356_PlaylistManager");
		Intent play = new Intent(P + "audio.action.PLAY");
		play.putExtra(P + "extra.TRACK_INDEX", 2);
		play.putExtra(P + "extra.PLAYER_TYPE", 0);
		play.putExtra(P + "extra.PLAYLIST_ID", "Audio145356/playlist_0");
		play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio145356.PlaylistManager.");
		play.putExtra(P + "extra.TITLE", "C");
		// Because the PLAY names a playlist other than the one set, the service starts this
		// PendingIntent rather than playing, and stays stopped.
		play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
		service.onStartCommand(play, 0, 2);
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		// The hooks run on the manager's worker thread; another playlist's load is ignored.
		final Playlist other = list("Audio146017/playlist_0", "A");
		final Playlist loaded = list("Audio145356/playlist_0", "A", "B", "C");
		// The hooks are called off the main thread; the first carries a non-matching id and must
		// change nothing.
		Thread worker = new Thread(() -> {
			AudioService.onPlaylistLoaded(other);
			AudioService.onPlaylistLoaded(loaded);
		});
		worker.start();
		// join makes both hooks finish before idle runs the main looper, where the result is
		// checked.
		worker.join();
		idle(200);
		assertSame(loaded, service.getPlaylist());
		assertSame(loaded.getItem(2), service.getCurrentItem());
		assertTrue(service.isPlaying());

		// After expansion a manager hands over the template; the screen then hands over the
		// expanded list with the same id, which starts the waiting track.
		play.putExtra(P + "extra.PLAYLIST_ID", "Audio149062/playlist_0");
		play.putExtra(P + "extra.TRACK_INDEX", 1);
		// A waiting PLAY for track 1 of a playlist that is not yet loaded.
		service.onStartCommand(play, 0, 3);
		final Playlist template = list("Audio149062/playlist_0");
		// The expanded hook hands over an empty list with the same id; the service takes it but
		// has nothing to play yet.
		worker = new Thread(() -> AudioService.onPlaylistExpanded(template));
		worker.start();
		worker.join();
		idle(10);
		assertSame(template, service.getPlaylist());
		Playlist expanded = list("Audio149062/playlist_0", "A", "B");
		service.setPlaylist(expanded);
		// Playback then starts at the waiting PLAY's index 1, as asserted below, not at
		// startIndex.
		service.startIndex = 0;
		idle(200);
		assertSame(expanded.getItem(1), service.getCurrentItem());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aShuffledListPlaysEveryTrackOnceAtTrackEndsThenStops() {
		Playlist p = list("Audio145355/playlist_0", "A", "B", "C");
		// Shuffling with index 2 current; the test expects the shuffled order to start from C.
		p.setCurrentIndex(2);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		service.setPlaylist(p);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		send("PLAY", 2);
		List<String> played = new ArrayList<>();
		// At most four rounds: 100 ms lets the track start, then one track length reaches its end;
		// the loop ends early once playback stops.
		for (int i = 0; i < 4 && !service.isStopped(); i++) {
			idle(100);
			played.add(service.getCurrentItem().title);
			idle(TRACK_MS);
		}
		// Sequential play from the last track would stop after it.
		assertEquals("C", played.get(0));
		// Three plays with three distinct titles means each track played exactly once.
		assertEquals(3, new java.util.HashSet<>(played).size());
		assertEquals(3, played.size());
		assertTrue(service.isStopped());
	}

	@Test
	public void errorsAreBroadcastAndStopPlayback() {
		// No playlist has been set, so PLAY yields the no-playlist error string.
		send("PLAY", 0);
		idle(10);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_no_playlist),
				last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

		// A track that cannot be opened, and one the player fails on while it plays.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(TRACK_MS, 100);
			// Only the broken file gets a player error, scheduled 500 ms into its playback.
			if (source.equals(DataSource.toDataSource("/music/broken.mp3"))) {
				info.scheduleErrorAtOffset(500, 1, -1004);
			}
			return info;
		});
		Playlist p = list("Audio145355/playlist_0", "Missing", "A");
		// Row 1 becomes a file track at the path that fails; row 0 keeps the asset
		// tone_missing.wav.
		p.getItem(1).uri = "/music/broken.mp3";
		p.getItem(1).source = AudioItem.TrackType.FILE;
		service.setPlaylist(p);
		send("PLAY", 0);
		idle(100);
		assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("tone_missing.wav"));
		assertTrue(service.isStopped());

		received.clear();
		send("PLAY", 1);
		// 1000 ms reaches past the error at 500 ms.
		idle(1000);
		assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("/music/broken.mp3"));
		assertEquals("Stopped", states().get(states().size() - 1));
		// After the error, a further track length must not move on to another track.
		idle(TRACK_MS);
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
	}
}
