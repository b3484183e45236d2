package com.mivorio.dev349673.app607991;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file (an AudioCacheMap written by AudioCacheSaver, in the app's files folder) on
 * its worker thread, registers the map under the file name with AudioCacheService and reports
 * LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED when the service is destroyed during the read. The
 * replies carry the file name and echo MERGE_AND_DELETE, which AudioCacheService sets for a
 * preload that it merges into the current cache.
 */
public class AudioCacheLoader extends IntentService {

	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.FILENAME");
		boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev349673.app607991.extra.MERGE_AND_DELETE", false);
		AudioCacheMap map;
		try {
			InputStream in = openFileInput(fileName);
			try {
				map = AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCacheSize());
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			reply("FILE_NOT_FOUND", fileName, mergeAndDelete);
			return;
		} catch (IOException | IllegalArgumentException e) {
			// a truncated file or an unknown state name
			reply("ERROR", fileName, mergeAndDelete);
			return;
		}
		if (cancelled) {
			reply("CANCELLED", fileName, mergeAndDelete);
			return;
		}
		// The service's receiver takes the map from the registry, so it is there before LOADED.
		AudioCacheService.registerCache(fileName, map);
		reply("LOADED", fileName, mergeAndDelete);
	}

	private void reply(String result, String fileName, boolean mergeAndDelete) {
		Intent intent = new Intent("com.mivorio.dev349673.app607991.AudioCacheLoader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev349673.app607991.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev349673.app607991.extra.MERGE_AND_DELETE", mergeAndDelete);
		broadcastManager.sendBroadcast(intent);
	}
}
