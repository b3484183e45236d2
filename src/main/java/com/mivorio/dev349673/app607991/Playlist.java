package com.mivorio.dev349673.app607991;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with its current track and its play order. The items keep the order
 * the screen shows; shuffling changes only the order in which advance and previous visit them.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ALL_TRACKS, ONE_TRACK }

	public enum ExpandMode { AUTOMATIC }

	/** MANUAL is a person's next; COMPLETED is the end of a track, where the repeat mode decides. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	private static final String PLAYLIST_TYPE = AudioItem.TrackType.PLAYLIST.word;

	private static Random random = new Random();

	/** Equals the PlaylistExpander's key, "AudioNNN/playlist_K". */
	public String id;
	/** The asset sub-folder of the tracks: the id's first segment. */
	public String folder;
	public String title, description, author, artwork, link, album, genre, category;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** The shuffled play order as item indexes; null until shuffled. */
	private int[] order;
	private int currentIndex = -1;

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.items = items;
		int slash = id == null ? -1 : id.indexOf('/');
		folder = slash > 0 ? id.substring(0, slash) : null;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The item's uri, which is its cache key. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	/**
	 * The same list: this very object. A reloaded copy with the same id and tracks is not, so the
	 * screens carry the service's current track over to it.
	 */
	public boolean matches(Object other) {
		return other == this;
	}

	/** The same playlist identity. */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** True when other plays in this list's order, so it need not be shuffled again. */
	public boolean hasSameTracks(Playlist other) {
		return other == this || (other != null && order != null && order == other.order);
	}

	/** A new play order; the current track comes first, so shuffling does not skip to another one. */
	public void shuffle() {
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			indexes.add(i);
		}
		Collections.shuffle(indexes, random);
		if (isValidIndex(currentIndex)) {
			indexes.remove(Integer.valueOf(currentIndex));
			indexes.add(0, currentIndex);
		}
		int[] shuffled = new int[indexes.size()];
		for (int i = 0; i < shuffled.length; i++) {
			shuffled[i] = indexes.get(i);
		}
		order = shuffled;
	}

	private boolean isShuffled() {
		return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size();
	}

	private int positionOf(int index) {
		if (!isShuffled()) {
			return index;
		}
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	private int indexAt(int position) {
		return isShuffled() ? order[position] : position;
	}

	/** The track before the current one in play order; wraps to the last. */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		int position = positionOf(currentIndex) - 1;
		currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
	}

	/**
	 * The next track in play order. A manual advance wraps to the first; at the end of a track the
	 * repeat mode decides: ONE_TRACK stays, ALL_TRACKS wraps, OFF stops at the last.
	 *
	 * @return false when there is no next track to play
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Re-seeds the shuffle generator shared by all playlists. */
	public static void verifyState() {
		random = new Random();
	}

	/** True when the list names another list, a playlist entry, that has to be expanded. */
	public static boolean isExpandable(Context ctx, int trackTypesArrayRes, int filesArrayRes) {
		PlaylistExpander.remember(ctx);
		String[] types = ctx.getResources().getStringArray(trackTypesArrayRes);
		String[] files = ctx.getResources().getStringArray(filesArrayRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (PLAYLIST_TYPE.equalsIgnoreCase(types[i].trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist from the screen's resource arrays. Entries of type playlist (M3U lists, an
	 * asset of the playlist folder or a URL) are expanded into their tracks.
	 */
	public static class PlaylistExpander {

		private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** Asset playlists are read through the application, which the managers' expanders lack. */
		private static Context appContext;

		public String key;
		public String className;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public String title, description, author, artwork, link, album, genre, category;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile State state = State.PENDING;

		public PlaylistExpander(Context ctx) {
			remember(ctx);
		}

		public PlaylistExpander(String id, String title) {
			this.key = id;
			this.title = title;
		}

		static void remember(Context ctx) {
			if (ctx != null) {
				appContext = ctx.getApplicationContext();
			}
		}

		/** Adds one track per entry of the four parallel arrays. */
		public PlaylistExpander withResources(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
			Resources res = ctx.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(trackTypesRes);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.TrackType.fromWord(entry(types, i))));
			}
			state = State.DONE;
			return this;
		}

		private static String entry(String[] array, int i) {
			return array != null && i < array.length ? array[i] : null;
		}

		/** Adds the entries, expanding playlist entries; blocks while a list is read. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (state == State.CANCELLED) {
				return this;
			}
			state = State.RUNNING;
			try {
				for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.fromWord(entry(trackTypes, i));
					if (type == AudioItem.TrackType.PLAYLIST) {
						readM3u(files[i]);
					} else {
						items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
					}
				}
				if (state != State.CANCELLED) {
					state = State.DONE;
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (state != State.CANCELLED) {
					state = State.FAILED;
				}
			}
			return this;
		}

		private void readM3u(String file) throws IOException {
			boolean web = file.contains("://");
			String folder = key == null || key.indexOf('/') <= 0 ? null : key.substring(0, key.indexOf('/'));
			InputStream in;
			if (web) {
				in = new URL(file).openStream();
			} else if (appContext == null) {
				throw new IOException("No context to read " + file);
			} else {
				in = appContext.getAssets().open(folder == null ? file : folder + "/" + file);
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				String line, trackTitle = null;
				boolean live = false;
				while ((line = reader.readLine()) != null && state != State.CANCELLED) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// #EXTINF:<seconds>,<title>; -1 seconds is a live stream
						int comma = line.indexOf(',');
						String seconds = line.substring(8, comma < 0 ? line.length() : comma).trim();
						live = seconds.startsWith("-");
						trackTitle = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						AudioItem.TrackType type;
						String uri = line;
						if (line.contains("://")) {
							type = live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE;
						} else if (web) {
							uri = new URL(new URL(file), line).toString();
							type = live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE;
						} else {
							type = line.startsWith("/") ? AudioItem.TrackType.FILE : AudioItem.TrackType.ASSET;
						}
						items.add(new AudioItem(uri, trackTitle != null ? trackTitle : line, null, type));
						trackTitle = null;
						live = false;
					}
				}
			} finally {
				reader.close();
			}
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		/** The playlist, or null when expanding failed or was cancelled. */
		public Playlist build() {
			if (state == State.FAILED || state == State.CANCELLED) {
				return null;
			}
			Playlist p = new Playlist(key, new ArrayList<>(items));
			p.title = title;
			p.description = description;
			p.author = author;
			p.artwork = artwork;
			p.link = link;
			p.album = album;
			p.genre = genre;
			p.category = category;
			p.repeatMode = repeatMode;
			p.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				p.shuffle();
			}
			return p;
		}
	}

	/**
	 * Saves a playlist to an app-private JSON file and loads it back, with the time it was saved.
	 * The managers cancel a load or save from another thread by setting state to CANCELLED.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, in epoch ms. */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a missing one throws FileNotFoundException. */
		public void load(Context ctx, String fileName) throws IOException {
			if (state == LoaderState.CANCELLED) {
				return;
			}
			state = LoaderState.RUNNING;
			FileInputStream in = ctx.openFileInput(fileName);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
					bytes.write(buffer, 0, n);
				}
				if (state == LoaderState.CANCELLED) {
					return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Broken playlist file " + fileName, e);
			} finally {
				in.close();
			}
		}

		public Playlist getPlaylist(Context ctx) throws IOException {
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
							o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("source")));
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.year = o.optString("year", null);
					items.add(item);
				}
				Playlist p = new Playlist(json.optString("id", null), items);
				p.folder = json.optString("folder", p.folder);
				p.title = json.optString("title", null);
				p.description = json.optString("description", null);
				p.author = json.optString("author", null);
				p.artwork = json.optString("artwork", null);
				p.link = json.optString("link", null);
				p.album = json.optString("album", null);
				p.genre = json.optString("genre", null);
				p.category = json.optString("category", null);
				p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				if (p.shuffleMode == ShuffleMode.SHUFFLE) {
					p.shuffle();
				}
				return p;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Broken playlist", e);
			}
		}

		/** Writes the playlist given to the constructor, stamped with the current time. */
		public void save(Context ctx, String fileName) throws IOException {
			if (state == LoaderState.CANCELLED) {
				return;
			}
			state = LoaderState.RUNNING;
			try {
				JSONObject o = new JSONObject();
				o.put("timestamp", System.currentTimeMillis());
				o.put("id", playlist.id);
				o.put("folder", playlist.folder);
				o.put("title", playlist.title);
				o.put("description", playlist.description);
				o.put("author", playlist.author);
				o.put("artwork", playlist.artwork);
				o.put("link", playlist.link);
				o.put("album", playlist.album);
				o.put("genre", playlist.genre);
				o.put("category", playlist.category);
				o.put("repeatMode", playlist.repeatMode.name());
				o.put("shuffleMode", playlist.shuffleMode.name());
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject i = new JSONObject();
					i.put("uri", item.uri);
					i.put("title", item.title);
					i.put("description", item.description);
					i.put("artist", item.artist);
					i.put("album", item.album);
					i.put("year", item.year);
					i.put("source", item.source.name());
					array.put(i);
				}
				o.put("items", array);
				if (state == LoaderState.CANCELLED) {
					return;
				}
				FileOutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(o.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Unable to write playlist " + fileName, e);
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}
	}
}
