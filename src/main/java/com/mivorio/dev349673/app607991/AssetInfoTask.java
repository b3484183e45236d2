package com.mivorio.dev349673.app607991;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags (title, album, artist, year) of a file bundled in the APK assets, run with
 * execute(getAssets().openFd(...)). The result reaches the listener on the main thread, null when the asset
 * cannot be read.
 */
public class AssetInfoTask extends TrackInfoTask {

	private final TrackInfoTask.Listener listener;

	public AssetInfoTask(TrackInfoTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... params) {
		final AssetFileDescriptor fd = (AssetFileDescriptor) params[0];
		try {
			// An asset is a slice of the APK, so the retriever gets the slice's offset and length.
			return readTags(retriever -> retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
		} finally {
			// The screens hand the descriptor over and never close it themselves.
			try {
				fd.close();
			} catch (IOException e) {
				// The tags are read; a failed close changes nothing for the caller.
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.onTrackInfo((FileInfo) result);
	}
}
