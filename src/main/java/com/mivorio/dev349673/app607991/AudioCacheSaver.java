package com.mivorio.dev349673.app607991;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under a file name to that file in the
 * app's files folder, on its worker thread, and reports SAVED, ERROR (no map, or the write failed)
 * or CANCELLED (the service was destroyed before the write) with the file name.
 */
public class AudioCacheSaver extends IntentService {

	/** Its own id, so that ending this service leaves the download notification alone. */
	private static final int NOTIFICATION_ID = 1;

	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// AudioCacheService starts it with startForegroundService, which requires this. The
		// channel is the one AudioCacheService creates.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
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
		String fileName = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		if (map == null) {
			reply("ERROR", fileName);
			return;
		}
		if (cancelled) {
			reply("CANCELLED", fileName);
			return;
		}
		try {
			OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
			try {
				map.writeTo(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			reply("ERROR", fileName);
			return;
		}
		reply("SAVED", fileName);
	}

	private void reply(String result, String fileName) {
		Intent intent = new Intent("com.mivorio.dev349673.app607991.AudioCacheSaver.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev349673.app607991.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}
}
