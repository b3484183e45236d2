package com.mivorio.dev349673.app607991;

import android.app.PendingIntent;

/**
 * What the screens use of the download cache: the item states, paths and pins of the selected
 * cache file, and the downloads and deletes behind them. AudioCacheService implements it.
 */
public interface CacheApi {

	/**
	 * Told of every change of an item's state. The key is the item's uri.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}

	boolean isDownloaded(String key);

	String getCacheDirectory();

	/**
	 * The cached copy's path; the key may also be the item's file name.
	 */
	String getItemPath(String key);

	String getItemName(String key);

	CacheItem getItem(String key);

	boolean hasItem(String key);

	void setItemState(String key, CacheItem.CacheState state);

	void setItemSize(String key, int size);

	void setItemSizeAndState(String key, int size, CacheItem.CacheState state);

	void setItemPinned(String key, boolean pinned);

	void setCurrentFile(String fileName);

	boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent onDownloaded);

	boolean downloadIfAbsent(String key);

	void preload(String fileName);

	void cancelDownload(String key);

	boolean deleteItem(String key);
}
