package com.mivorio.dev349673.app607991;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The 21 screens, started as the launcher starts them, with the services they use running. */
final class Screens {

	static final String[] NUMBERS = {"145355", "145356", "146017", "148981", "149062", "149065", "149216", "149420",
			"149424", "149657", "149658", "149659", "149660", "149661", "149664", "149683", "150211", "150214", "150215",
			"150216", "150225"};

	/** Every track plays for this long. */
	static final int DURATION = 65000;

	static Collection<Object[]> all() {
		List<Object[]> screens = new ArrayList<>();
		for (String number : NUMBERS) {
			screens.add(new Object[] {"Audio" + number});
		}
		return screens;
	}

	final Android android = new Android();
	final String name;
	ActivityController<? extends Activity> controller;
	Activity activity;
	AudioService audioService;
	AudioCacheService cacheService;
	/** What the launcher intent carries besides its action, e.g. a shortcut's "AutoPlayTrack". */
	final Bundle extras = new Bundle();

	Screens(String name) {
		this.name = name;
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
	}

	@SuppressWarnings("unchecked")
	Activity open() throws ClassNotFoundException {
		audioService = android.audioService();
		cacheService = android.cacheService();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(android.app(), getClass().getPackage().getName() + "." + name).putExtras(extras);
		controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName()), launcher);
		activity = controller.setup().get();
		android.run();
		return activity;
	}

	/** The K of each screen's playlist id "AudioNNNNNN/playlist_K", in NUMBERS order. */
	static final int[] PLAYLIST_K = {0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 20, 21, 22, 23};
	static final List<String> EXPANDABLE = Arrays.asList("Audio145356", "Audio149062");

	/** Opens the screen with these tracks, given the way the app can: the saved list its manager loads, or AudioService's list. */
	Activity openWith(AudioItem... items) throws Exception {
		Playlist list = new Playlist(name + "/playlist_" + PLAYLIST_K[Arrays.asList(NUMBERS).indexOf(name.substring(5))],
				Arrays.asList(items));
		if (EXPANDABLE.contains(name)) {
			new Playlist.PlaylistLoader(list).save(android.app(), name + "_playlist.json");
		} else {
			android.audioService().setPlaylist(list);
		}
		return open();
	}

	RecyclerView list() {
		return activity.findViewById(R.id.recycler);
	}

	/** Taps the row as a person would. */
	void tapRow(int position) {
		RecyclerView list = list();
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		android.run();
	}

	/** The item with this title in the context menu Android builds for the row (long press); null if absent. */
	android.view.MenuItem contextItem(int position, int title) {
		RecyclerView list = list();
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		android.view.ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(activity);
		list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (activity.getString(title).contentEquals(menu.getItem(i).getTitle())) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		android.run();
	}

	void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		android.run();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	List<String> rowTitles() {
		RecyclerView list = list();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			titles.add(((PlaylistAdapter) list.getAdapter()).getItem(i).title);
		}
		return titles;
	}

	static List<String> tones() {
		return Arrays.asList("Tone A", "Tone B", "Tone C");
	}
}
