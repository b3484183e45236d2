/*
 * Runs once per screen from Screens.all(), and each test drives that screen's activity, its bound
 * AudioService and the looper through clicks, menu items, touches, long presses and recreation.
 * playOtherList puts a list with another key into the service first, so tests can show that the
 * player bar steers the service only while the screen's own list plays. selectedRow,
 * firstShownRow, infoTitle and assertMode read the results back from the RecyclerView rows, the
 * latest dialog and toast, the shared preferences, the service's playlist and the indicator tints.
 * recreate() swaps in the recreated activity and runs pending work before any check.
 */
package com.mivorio.dev349673.app607991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * On every screen: next and previous, seek, shuffle and repeat, go to the current
 * track, and recreation, through the player bar, the options menu and the row context menu.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerControlTest {

	private static final String EXTRA = "com.mivorio.dev349673.app607991.extra.";

	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Each entry supplies the name passed to the constructor, which the {0} pattern also uses
		// as the test name.
		return Screens.all();
	}

	/**
	 * Not final, because the shuffle test replaces it with a new Screens to stand for a restarted
	 * app.
	 */
	private Screens screen;

	public PlayerControlTest(String name) {
		screen = new Screens(name);
	}

	@Test
	public void nextAndPreviousSteerTheServiceOnlyForThisList() throws Exception {
		// Another list plays: the buttons only move this list's selection.
		Playlist other = playOtherList();
		AudioService service = screen.audioService;
		screen.open();
		// Two next clicks leave row 1 selected and one prev goes back to row 0, while the other
		// list stays at index 2 and keeps playing.
		screen.click(R.id.next);
		screen.click(R.id.next);
		assertEquals(1, selectedRow());
		screen.click(R.id.prev);
		assertEquals(0, selectedRow());
		assertSame(other, service.getPlaylist());
		assertEquals(2, other.getCurrentIndex());
		assertTrue(service.isPlaying());

		// This list plays: they steer the service, and the rows follow.
		screen.tapRow(1);
		// Starting from Tone B at row 1, next plays Tone C at row 2, and two prevs return to Tone
		// A at row 0.
		screen.click(R.id.next);
		assertEquals("Tone C", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		assertEquals(2, selectedRow());
		screen.click(R.id.prev);
		screen.click(R.id.prev);
		assertEquals("Tone A", service.getCurrentItem().title);
		assertEquals(0, selectedRow());
	}

	@Test
	public void seekBarSeeksAndFollowsThePosition() throws Exception {
		// Another list plays: the bar is off and its positions do not reach the time label.
		playOtherList();
		screen.open();
		SeekBar bar = screen.activity.findViewById(R.id.seekbar);
		// Advances the main looper's clock by 2100 ms, so anything posted within that span runs
		// before the bar and label are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertFalse(bar.isEnabled());
		assertEquals("0:00", screen.text(R.id.time_current));

		screen.tapRow(0);
		// The midpoint of the track, i.e. the left padding plus half the width inside both
		// paddings.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.5f;
		// A down and an up at the same point make a tap at the middle of the bar.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			long now = SystemClock.uptimeMillis();
			bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
		}
		screen.android.idle();
		int position = screen.audioService.getPosition();
		// Accepted within 500 ms of half the track's duration.
		assertEquals(Screens.DURATION / 2, position, 500);
		assertEquals(position, bar.getProgress());
		assertEquals(TimeFormatter.format(position), screen.text(R.id.time_current));

		// The broadcast carries 42000 ms, which should read 0:42 on the label and set the bar's
		// progress to 42000.
		Intent changed = new Intent("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "SEEK_POSITION", 42000);
		LocalBroadcastManager.getInstance(screen.activity).sendBroadcast(changed);
		screen.android.idle();
		assertEquals("0:42", screen.text(R.id.time_current));
		assertEquals(42000, bar.getProgress());
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenusAreKept() throws Exception {
		screen.open();
		screen.tapRow(0);
		// The shuffle indicator toggles on and off, and the repeat indicator then cycles OFF,
		// ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
		screen.click(R.id.indicator_shuffle);
		assertMode(R.string.audio_shuffle_is_on, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		screen.click(R.id.indicator_shuffle);
		assertMode(R.string.audio_shuffle_is_off, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		screen.click(R.id.indicator_repeat);
		assertMode(R.string.repeating_current_song, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
		screen.click(R.id.indicator_repeat);
		assertMode(R.string.repeating_all_songs, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
		screen.click(R.id.indicator_repeat);
		assertMode(R.string.repeat_is_off, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);

		// Menu items set each mode directly; toast 0 skips the toast check.
		screen.menu(R.id.shuffle_mode_on);
		assertMode(0, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		screen.menu(R.id.repeat_mode_all);
		assertMode(0, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
		screen.menu(R.id.shuffle_mode_off);
		assertMode(0, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
		screen.menu(R.id.repeat_mode_off);
		assertMode(0, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		screen.menu(R.id.shuffle_mode_on);
		screen.menu(R.id.repeat_mode_single);
		assertMode(0, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
		// Changing modes leaves the current track untouched.
		assertEquals("Tone A", screen.audioService.getCurrentItem().title);

		// A restarted app reads them back: indicators, menu and the list the screen hands the service.
		screen.controller.pause().stop().destroy();
		screen = new Screens(screen.name);
		screen.open();
		assertMode(0, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
		Menu menu = ((Toolbar) screen.activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() throws Exception {
		// Every screen answers the item with this toast; none scrolls.
		screen.open();
		// Even with Tone C playing from this list, the item only shows the toast.
		screen.tapRow(2);
		screen.menu(R.id.goto_current_track);
		assertEquals(screen.activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		assertEquals("Tone C", screen.audioService.getCurrentItem().title);
	}

	@Test
	@Config(qualifiers = "h380dp") // a list that does not fit, so that it scrolls
	public void recreationKeepsListModesScrollDialogAndLookUp() throws Exception {
		// A person touches the screen; out of touch mode the focused first row would scroll itself back into view.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		screen.open();
		screen.tapRow(1);
		screen.click(R.id.indicator_shuffle);
		screen.click(R.id.indicator_repeat);
		// At 380dp the list does not fit, so scrolling to row 2 moves the first fully shown row
		// past 0, as asserted below.
		screen.list().scrollToPosition(2);
		screen.android.idle();
		int shown = firstShownRow();
		assertTrue(shown > 0);

		recreate();
		// After recreation the rows, scroll position, selection, title, pause button and modes all
		// match what was there before.
		assertEquals(Screens.tones(), screen.rowTitles());
		assertEquals(shown, firstShownRow());
		assertEquals(1, selectedRow());
		assertEquals("Tone B", screen.text(R.id.track_title));
		assertTrue(screen.shown(R.id.pause));
		assertMode(0, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);

		// A look-up still running comes back with its progress dialog and runs again.
		List<Runnable> lookUps = new ArrayList<>();
		// AsyncTask work is collected instead of run, so the look-up is still pending when the
		// activity is recreated.
		ShadowPausedAsyncTask.overrideExecutor(lookUps::add);
		trackInfo(2);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		recreate();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// The collected look-ups run only after recreation, so the result must reach the new
		// activity's dialog.
		for (Runnable lookUp : lookUps) {
			lookUp.run();
		}
		screen.android.idle();
		assertEquals("Tone C", infoTitle());

		// A shown info dialog comes back with its text.
		recreate();
		assertEquals("Tone C", infoTitle());
	}

	@Test
	public void theTrackTheLaunchAsksForPlaysOnceAndStaysPausedAcrossARotation() throws Exception {
		// The launch asks for row 1, so Tone B starts playing when the screen opens.
		screen.extras.putInt("AutoPlayTrack", 1);
		screen.open();
		assertEquals("Tone B", screen.audioService.getCurrentItem().title);
		assertTrue(screen.audioService.isPlaying());
		screen.click(R.id.pause);
		// After the pause, recreation must not start the track again.
		recreate();
		assertTrue(screen.audioService.isPaused());
		assertEquals("Tone B", screen.audioService.getCurrentItem().title);
	}

	/** Another screen's list, playing its third track in the service this screen will bind. */
	private Playlist playOtherList() {
		// The service is set up before open, so the screen binds to this instance.
		screen.audioService = screen.android.audioService();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen.android.app());
		// A key other than the screen's own makes this list count as another list.
		expander.key = "Audio145355/playlist_9";
		Playlist other = expander.withResources(screen.android.app(), R.array.Audio145355_track_files,
				R.array.Audio145355_track_titles, R.array.Audio145355_track_descriptions, R.array.Audio145355_track_types).build();
		screen.audioService.setPlaylist(other);
		// The play action with TRACK_INDEX 2 starts the third track, delivered as a start intent
		// to AudioService.
		screen.android.deliver(new Intent(screen.audioService.getPlayAction(), null, screen.android.app(), AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", 2));
		return other;
	}

	private void recreate() {
		// recreate() returns a new activity instance; running pending work afterwards lets it
		// rebind and restore its state.
		screen.activity = screen.controller.recreate().get();
		screen.android.run();
	}

	/** Opens the row's context menu as a long press does and picks its track info entry. */
	private void trackInfo(int row) {
		RecyclerView list = screen.list();
		// performLongClick returns true only when the long press was handled, here by opening the
		// row's context menu dialog.
		assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		String entry = screen.activity.getString(R.string.audio_context_menu_track_info);
		// Entries are matched by their text, so their order does not matter; a menu without the
		// entry fails with an AssertionError.
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (entry.equals(menu.getListView().getItemAtPosition(i).toString())) {
				menu.getListView().performItemClick(null, i, i);
				screen.android.run();
				return;
			}
		}
		throw new AssertionError("no track info entry");
	}

	private String infoTitle() {
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		TextView title = info.findViewById(R.id.title_text);
		assertNotNull(title);
		return title.getText().toString();
	}

	/** The row the list shows as its current one. */
	private int selectedRow() {
		RecyclerView list = screen.list();
		// Idling first applies any pending rebinds, so the activated state is current.
		screen.android.idle();
		int selected = -1;
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).isActivated()) {
				// At most one shown row may be activated; a second one fails here.
				assertEquals(-1, selected);
				selected = list.getChildAdapterPosition(list.getChildAt(i));
			}
		}
		// -1 when no shown row is activated.
		return selected;
	}

	private int firstShownRow() {
		// Gives -1 when no row is completely visible.
		return ((LinearLayoutManager) screen.list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
	}

	/**
	 * The modes as the toast, the indicators (tinted like the play button when on), the shared
	 * preferences and the list the service plays show them; toast 0: none to check.
	 */
	private void assertMode(int toast, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
		if (toast != 0) {
			assertEquals(screen.activity.getString(toast), ShadowToast.getTextOfLatestToast());
		}
		SharedPreferences prefs = screen.activity.getSharedPreferences("com.mivorio.dev349673.app607991.AudioActivity", 0);
		// The defaults SEQUENTIAL and OFF stand in for keys never written, so a screen that has
		// not stored anything yet passes for those modes.
		assertEquals(shuffle.name(), prefs.getString("PLAYLIST_MODE", "SEQUENTIAL"));
		assertEquals(repeat.name(), prefs.getString("REPEAT_MODE", "OFF"));
		Playlist played = screen.audioService.getPlaylist();
		assertEquals(shuffle, played.shuffleMode);
		assertEquals(repeat, played.repeatMode);
		assertEquals(repeat, screen.audioService.getRepeatMode());
		// A mode counts as on exactly when its indicator shares the play button's tint colour.
		assertEquals("shuffle tint", shuffle == Playlist.ShuffleMode.SHUFFLE, tint(R.id.indicator_shuffle) == tint(R.id.play));
		assertEquals("repeat tint", repeat != Playlist.RepeatMode.OFF, tint(R.id.indicator_repeat) == tint(R.id.play));
		ImageView icon = screen.activity.findViewById(R.id.indicator_repeat);
		// ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS show the plain repeat icon.
		assertEquals(repeat == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
				shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	private int tint(int id) {
		// Requires the view to carry a PorterDuffColorFilter and returns its colour for
		// comparison.
		return ((PorterDuffColorFilter) ((ImageView) screen.activity.findViewById(id)).getColorFilter()).getColor();
	}
}
