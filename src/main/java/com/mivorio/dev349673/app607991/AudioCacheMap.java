package com.mivorio.dev349673.app607991;

import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The index of one cache file: for each uri (the key) the path of its cached copy, its size, its
 * state and whether it is pinned. It holds at most maxItems; adding one more evicts the oldest
 * item that is neither pinned nor downloading, deletes its file and reports that to the
 * DeleteListener. The screens' cache sync reads it on background threads while the receivers of
 * AudioCacheService write it on the main thread, so every access is synchronized.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleteResult(String key, String path, boolean deleted);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Where downloads are written. Maps have no context, so AudioCacheService sets it in onCreate.
	 */
	private static volatile String directory = "";

	volatile DeleteListener deleteListener;
	volatile CacheApi.StatusListener statusListener;

	private final int maxItems;
	/** Kept in the order the items were added, so the oldest is evicted first. */
	private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();

	private static final class Entry {
		final CacheItem item = new CacheItem();
		String path = "";
		int size;

		Entry() {
			item.fileName = "";
		}

		void setPath(String path) {
			this.path = path;
			item.fileName = path.length() > 0 ? new File(path).getName() : "";
		}
	}

	public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
		this.maxItems = maxItems;
		this.deleteListener = deleteListener;
	}

	static void setDirectory(String path) {
		directory = path;
	}

	public String getDirectory() {
		return directory;
	}

	public synchronized boolean hasItem(String key) {
		return entries.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		Entry entry = entries.get(key);
		return entry != null ? entry.item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String key) {
		Entry entry = entries.get(key);
		return entry != null ? entry.item.state : CacheItem.CacheState.NONE;
	}

	/**
	 * A finished download is pinned and DOWNLOADED; later play states leave the pin, and a delete
	 * clears it. Whether the file is still there is for the caller to check.
	 */
	public synchronized boolean isDownloaded(String key) {
		Entry entry = entries.get(key);
		return entry != null && (entry.item.pinned || entry.item.state == CacheItem.CacheState.DOWNLOADED);
	}

	/**
	 * The path of the cached copy, or "" when there is none. The screens ask with the item's file
	 * name (CacheItem.fileName) as well as with its uri, so a key that is no uri is looked up
	 * among the file names.
	 */
	public synchronized String getPath(String key) {
		Entry entry = entries.get(key);
		if (entry != null) {
			return entry.path;
		}
		if (key != null && key.length() > 0) {
			for (Entry other : entries.values()) {
				if (key.equals(other.item.fileName)) {
					return other.path;
				}
			}
		}
		return "";
	}

	public synchronized String getName(String key) {
		Entry entry = entries.get(key);
		return entry != null ? entry.item.fileName : "";
	}

	/**
	 * A path in the directory that no file has yet: the downloader is asked not to overwrite, so
	 * it would take an existing file for the download. The uri's extension is kept for players
	 * that go by it.
	 */
	public String createTempPath(String key) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(key);
		String name = "audio_" + UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "");
		return new File(directory, name).getAbsolutePath();
	}

	public synchronized void setPath(String key, String path) {
		obtain(key).setPath(path);
	}

	public synchronized void setPinned(String key, boolean pinned) {
		obtain(key).item.pinned = pinned;
	}

	public synchronized void setSize(String key, int size) {
		obtain(key).size = size;
	}

	public void setState(String key, CacheItem.CacheState state) {
		boolean changed;
		synchronized (this) {
			Entry entry = obtain(key);
			changed = entry.item.state != state;
			entry.item.state = state;
		}
		if (changed) {
			notifyStatus(key, state);
		}
	}

	public void setSizeAndState(String key, int size, CacheItem.CacheState state) {
		boolean changed;
		synchronized (this) {
			Entry entry = obtain(key);
			entry.size = size;
			changed = entry.item.state != state;
			entry.item.state = state;
		}
		if (changed) {
			notifyStatus(key, state);
		}
	}

	/**
	 * Adds the other map's items. The other map holds the newer record of a uri both maps know,
	 * so its item replaces this one's.
	 */
	public void mergeFrom(AudioCacheMap other) {
		List<String> keys = new ArrayList<>();
		List<Entry> copies = new ArrayList<>();
		synchronized (other) {
			for (Map.Entry<String, Entry> e : other.entries.entrySet()) {
				keys.add(e.getKey());
				copies.add(copy(e.getValue()));
			}
		}
		synchronized (this) {
			for (int i = 0; i < keys.size(); i++) {
				entries.remove(keys.get(i));
				entries.put(keys.get(i), copies.get(i));
				evictOldest(copies.get(i));
			}
		}
	}

	/**
	 * Writes the items, oldest first: their count, then for each the uri, path, size, state name
	 * and pin.
	 */
	void writeTo(OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
		synchronized (this) {
			out.writeInt(entries.size());
			for (Map.Entry<String, Entry> e : entries.entrySet()) {
				Entry entry = e.getValue();
				out.writeUTF(e.getKey());
				out.writeUTF(entry.path);
				out.writeInt(entry.size);
				out.writeUTF(entry.item.state.name());
				out.writeBoolean(entry.item.pinned);
			}
		}
		out.flush();
	}

	/**
	 * Reads what writeTo wrote. A truncated file ends in an IOException and an unknown state in an
	 * IllegalArgumentException.
	 */
	static AudioCacheMap readFrom(InputStream stream, int maxItems) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
		AudioCacheMap map = new AudioCacheMap(maxItems, null);
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String key = in.readUTF();
			Entry entry = new Entry();
			entry.setPath(in.readUTF());
			entry.size = in.readInt();
			entry.item.state = CacheItem.CacheState.valueOf(in.readUTF());
			entry.item.pinned = in.readBoolean();
			// A download cut off when the app ended has no downloader any more; queued again, the
			// screens' cache sync starts it anew.
			if (entry.item.state == CacheItem.CacheState.DOWNLOADING) {
				entry.item.state = CacheItem.CacheState.QUEUED;
			}
			map.entries.put(key, entry);
		}
		return map;
	}

	private Entry obtain(String key) {
		Entry entry = entries.get(key);
		if (entry == null) {
			entry = new Entry();
			entries.put(key, entry);
			evictOldest(entry);
		}
		return entry;
	}

	/**
	 * Called with the lock held, after added was put in. Pinned items are kept, and so are items
	 * being downloaded, whose path the download result still needs.
	 */
	private void evictOldest(Entry added) {
		Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator();
		while (entries.size() > maxItems && it.hasNext()) {
			Map.Entry<String, Entry> e = it.next();
			final Entry entry = e.getValue();
			CacheItem.CacheState state = entry.item.state;
			if (entry == added || entry.item.pinned
					|| state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				continue;
			}
			it.remove();
			final String key = e.getKey();
			if (entry.path.length() > 0 && new File(entry.path).exists()) {
				new FileDeleteTask(new FileDeleteTask.ResultListener() {
					@Override
					public void onResult(boolean deleted) {
						DeleteListener listener = deleteListener;
						if (listener != null) {
							listener.onDeleteResult(key, entry.path, deleted);
						}
					}
				}).execute(entry.path);
			}
		}
	}

	private void notifyStatus(String key, CacheItem.CacheState state) {
		CacheApi.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	private static Entry copy(Entry entry) {
		Entry copy = new Entry();
		copy.setPath(entry.path);
		copy.size = entry.size;
		copy.item.state = entry.item.state;
		copy.item.pinned = entry.item.pinned;
		return copy;
	}
}
