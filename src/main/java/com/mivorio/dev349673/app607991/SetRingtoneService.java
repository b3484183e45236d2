/*
 * Each request runs on the IntentService worker in onHandleIntent, which reads its extras, opens
 * the source with open, writes it out with copy and then makes the new media store entry the
 * default for the type. getDirectory picks the folder from the type, and reply sends the broadcast
 * that ends a request. Two storage paths are split by SDK level: from Android 10 the media store
 * creates the file itself, while before that the file is written first and then registered by its
 * path.
 */
package com.mivorio.dev349673.app607991;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it into the matching
 * public folder (Ringtones, Notifications, Alarms), registers the copy with the media store and
 * makes it the default of its type.
 * Replies RINGTONE_SET or ERROR by local broadcast. The screens have already checked the storage,
 * the permissions, and that the track is no live stream.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * The request extras: the AudioItem parcel, the playlist's asset folder and a RingtoneManager
	 * type, which falls back to TYPE_RINGTONE when absent.
	 */
	private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE";

	/**
	 * Both replies carry the ringtone type, so a screen can tell which of the three settings a
	 * reply is about.
	 */
	private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.mivorio.dev349673.app607991.SetRingtoneService.ERROR";

	/**
	 * Holds the localized error text, which only the ERROR reply carries.
	 */
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		String fileName = Uri.parse(item.uri).getLastPathSegment();
		if (fileName == null || fileName.length() == 0) {
			reply(BROADCAST_ERROR, type, getString(R.string.unable_to_determine_filename));
			return;
		}
		String directory = getDirectory(type);
		ContentValues values = new ContentValues();
		// The media store title falls back to the file name when the track has no title.
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
		// The type is guessed from the name alone, without reading any bytes.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
		// Each flag is true only for its own type, so for the three known types exactly one is
		// set.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri uri;
		try {
			// The source is opened before any file or entry is created.
			InputStream in = open(item, folder);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Since Android 10 the media store owns the shared folders: it gets the folder and
				// name, creates the file, and takes the bytes through the new entry.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null) {
					try {
						// copy closes both streams, whether it succeeds or not.
						copy(in, getContentResolver().openOutputStream(uri));
					} catch (IOException e) {
						// A failed copy removes the half-made entry before the error goes on to
						// the common reply.
						getContentResolver().delete(uri, null, null);
						in.close();
						throw e;
					}
				} else {
					// With no entry there is nowhere to write; the null uri is answered after the
					// try.
					in.close();
				}
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// Creates the public folder when it is absent; if it still is not there, the
				// FileOutputStream below throws.
				dir.mkdirs();
				File target = new File(dir, fileName);
				FileOutputStream out;
				// The source is already open, so a target that cannot be created must close it
				// before the error goes on.
				try {
					out = new FileOutputStream(target);
				} catch (IOException e) {
					in.close();
					throw e;
				}
				copy(in, out);
				// Here the entry points at the written file through DATA and SIZE, so the copy
				// must be complete before the insert.
				values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
				values.put(MediaStore.MediaColumns.SIZE, target.length());
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			}
		} catch (IOException e) {
			// Any open, read or write failure ends here, with the source URI and the exception's
			// text in the message.
			reply(BROADCAST_ERROR, type, getString(R.string.error_unable_to_open_file, item.uri, e.getMessage()));
			return;
		}
		if (uri == null) {
			reply(BROADCAST_ERROR, type, getString(R.string.error_unable_to_open_file, fileName, "media store"));
			return;
		}
		// Only once an entry exists is it made the system default of this type.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		reply(BROADCAST_RINGTONE_SET, type, null);
	}

	private static String getDirectory(int type) {
		// Notifications and alarms have their own folders; any other type, ringtones included,
		// goes to Ringtones.
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * An asset of the playlist's folder, a remote file by its URL, or a local file by its path.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		// An asset path is relative to the playlist's folder, e.g. folder "demo" and uri "a.mp3"
		// open "demo/a.mp3"; with no folder the uri is used as it is.
		if (item.isAsset()) {
			return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
		}
		if (item.isRemote()) {
			return new URL(item.uri).openStream();
		}
		// Neither an asset nor remote: the uri is taken as a file path.
		return new FileInputStream(item.uri);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			// read returns the number of bytes it filled, or -1 at the end of the stream.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Both streams are closed even after a failed read or write, so callers must not use
			// them afterwards.
			in.close();
			out.close();
		}
	}

	private void reply(String action, int type, String errorMessage) {
		Intent intent = new Intent(action);
		// A receiver's filter must list this category for the broadcast to match it.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_RINGTONE_TYPE, type);
		if (errorMessage != null) {
			intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
