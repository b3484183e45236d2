package com.mivorio.dev349673.app607991;

/**
 * The two switches of the download cache, read by the screens' cache sync and by
 * AudioCacheService. The app has no settings screen for them, so both start on; they are plain
 * static fields so that code in the package can turn them off.
 */
public final class CacheSettings {

	/** Downloaded copies are kept and pinned. */
	static volatile boolean cacheEnabled = true;
	/** Downloads may start now, queued ones included. */
	static volatile boolean autoDownload = true;

	private CacheSettings() {
	}

	public static boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public static boolean isAutoDownload() {
		return autoDownload;
	}
}
