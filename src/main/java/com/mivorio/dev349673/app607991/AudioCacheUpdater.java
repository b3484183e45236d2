package com.mivorio.dev349673.app607991;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has selected
 * (action SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH): the item gets the path, is
 * pinned and DOWNLOADED, as the service does for its own file, and the file is written. The map
 * registered under the name is used when there is one, so a later save of it keeps the change;
 * otherwise the file is read (or started). The replies SAVED, ERROR and CANCELLED carry the
 * request's extras, whose AUTOPLAY and AUTOPLAY_INTENT the service acts on.
 */
public class AudioCacheUpdater extends IntentService {

	/** Its own id, so that ending this service leaves the other notifications alone. */
	private static final int NOTIFICATION_ID = 2;

	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// AudioCacheService starts it with startForegroundService, which requires this. The
		// channel is the one AudioCacheService creates.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOnlyAlertOnce(true)
				.build());
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.mivorio.dev349673.app607991.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.PATH");
		try {
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			if (map == null) {
				map = read(fileName);
			}
			map.setPath(key, path);
			map.setPinned(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			if (cancelled) {
				reply("CANCELLED", intent, key, path);
				return;
			}
			OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
			try {
				map.writeTo(out);
			} finally {
				out.close();
			}
		} catch (IOException | IllegalArgumentException e) {
			// unreadable or unwritable file, or an unknown state name in it
			reply("ERROR", intent, key, path);
			return;
		}
		reply("SAVED", intent, key, path);
	}

	private AudioCacheMap read(String fileName) throws IOException {
		InputStream in;
		try {
			in = openFileInput(fileName);
		} catch (FileNotFoundException e) {
			// the file gets its first item
			return new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		}
		try {
			return AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCacheSize());
		} finally {
			in.close();
		}
	}

	private void reply(String result, Intent request, String key, String path) {
		Intent intent = new Intent("com.mivorio.dev349673.app607991.AudioCacheUpdater.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request.getExtras());
		intent.putExtra("com.mivorio.dev349673.app607991.extra.KEY", key);
		intent.putExtra("com.mivorio.dev349673.app607991.extra.PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
}
