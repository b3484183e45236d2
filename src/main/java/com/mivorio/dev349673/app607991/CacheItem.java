package com.mivorio.dev349673.app607991;

/**
 * An entry of the audio cache: the cached copy of one uri.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, READY, ERROR, CANCELLED
	}

	private static final CacheItem EMPTY = new CacheItem();

	/** The file name of the cached copy. */
	public String fileName;
	/** Kept in the cache even when caching is off. */
	public boolean pinned;
	public CacheState state = CacheState.NONE;

	public static CacheItem empty() {
		return EMPTY;
	}
}
