/*
 * Each run opens one screen through Screens and drives it as a user would, checking both
 * AudioService's state and the visible views. Screens makes every track last 65000 ms through the
 * media player shadow, which is why the total time reads "1:05".
 */
package com.mivorio.dev349673.app607991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.time.Duration;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** On every screen: open, play (row and play button), pause with the blinking time, resume, stop. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlayTest {

	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Screens.all();
	}

	private final Screens screen;

	public ScreenPlayTest(String name) {
		screen = new Screens(name);
	}

	@Test
	public void opensWithRowsTitleAndPlayerBar() throws Exception {
		AppCompatActivity activity = (AppCompatActivity) screen.open();
		assertEquals(Screens.tones(), screen.rowTitles());
		// The row count is 3, so all three rows were laid out, not just counted by the adapter.
		assertEquals(3, screen.list().getChildCount());
		// The expected title is looked up by name: the screen name plus "_activity_title".
		int title = activity.getResources().getIdentifier(screen.name + "_activity_title", "string", activity.getPackageName());
		assertEquals(activity.getString(title), activity.getSupportActionBar().getTitle().toString());
		assertTrue(activity.findViewById(R.id.music_controls).isShown());
		assertEquals(activity.getString(R.string.no_track), screen.text(R.id.track_title));
	}

	@Test
	public void playsPausesResumesAndStops() throws Exception {
		screen.open();
		AudioService service = screen.audioService;

		screen.tapRow(1);
		assertTrue(service.isPlaying());
		assertEquals("Tone B", service.getCurrentItem().title);
		assertEquals("Tone B", screen.text(R.id.track_title));
		assertEquals("1:05", screen.text(R.id.time_total));
		assertTrue(screen.shown(R.id.pause));
		assertFalse(screen.shown(R.id.play));

		// 2100 ms of main-looper time after the start reads "0:02", so the label shows whole
		// seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals("0:02", screen.text(R.id.time_current));

		screen.click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(screen.shown(R.id.play));
		Set<String> blink = new HashSet<>();
		// Four samples 500 ms apart, each joining visibility and text. More than one distinct
		// sample means the label changed while paused.
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			blink.add(screen.shown(R.id.time_current) + screen.text(R.id.time_current));
		}
		assertTrue("the time label blinks: " + blink, blink.size() > 1);

		screen.click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("Tone B", service.getCurrentItem().title);

		screen.menu(R.id.stop);
		assertTrue(service.isStopped());
		assertTrue(screen.shown(R.id.play));
		// After stop, the title no longer shows the track that was playing.
		assertNotEquals("Tone B", screen.text(R.id.track_title));
	}
}
