package com.mivorio.dev349673.app607991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowToast;

import java.util.Collection;

/**
 * On every screen: the toolbar's share item and the row menu's share entry start an ACTION_SEND
 * text (the screens start it directly, without a chooser). The shipped rows are untagged assets, so
 * the tags and a remote uri are set on the item itself.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ShareTest {

	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Screens.all();
	}

	private final Screens screen;

	public ShareTest(String name) {
		screen = new Screens(name);
	}

	private String sent() {
		Intent intent = shadowOf(screen.activity).getNextStartedActivity();
		assertNotNull("nothing was shared", intent);
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static void makeRemote(AudioItem item, String uri) {
		item.source = AudioItem.TrackType.REMOTE;
		item.uri = uri;
	}

	@Test
	public void toolbarSharesTheAppNameThenThePlayingTrackAndItsUriThenTheListsTrack() throws Exception {
		Activity activity = screen.open();
		// click taps the share button the toolbar shows (its view has the item's id).
		screen.click(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), sent());

		screen.tapRow(1);
		screen.click(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, "Tone B"), sent());

		makeRemote(screen.audioService.getCurrentItem(), "http://127.0.0.1/b.ogg");
		screen.click(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, "Tone B") + " http://127.0.0.1/b.ogg", sent());

		// Stopped, the service holds no track: the list's current item is shared.
		screen.menu(R.id.stop);
		screen.click(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, "Tone B") + " http://127.0.0.1/b.ogg", sent());
	}

	@Test
	public void rowMenuSharesTheChosenTrackWithTagsAndUriOrToastsAnUnreadableRow() throws Exception {
		Activity activity = screen.open();
		MenuItem share = screen.contextItem(0, R.string.audio_context_menu_share);
		activity.onContextItemSelected(share);
		assertEquals(activity.getString(R.string.listening_to, "Tone A"), sent());

		AudioItem item = ((PlaylistAdapter) screen.list().getAdapter()).getItem(2);
		item.artist = "Ann";
		item.album = "Blue";
		item.year = "1999";
		makeRemote(item, "http://127.0.0.1/c.ogg");
		activity.onContextItemSelected(screen.contextItem(2, R.string.audio_context_menu_share));
		String text = sent();
		for (String part : new String[] {activity.getString(R.string.listening_to, "Tone C ("), "Ann", "Blue", "1999",
				") http://127.0.0.1/c.ogg"}) {
			assertTrue(text, text.contains(part));
		}

		// The row is gone by the time the entry is chosen.
		activity.onContextItemSelected(new ContextMenuBuilder(activity).add(share.getGroupId(), 3, 0, share.getTitle()));
		assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
