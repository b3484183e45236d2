package com.mivorio.dev349673.app607991;

import java.util.HashMap;

/**
 * Reads the tags (title, album, artist, year) of a local file or a remote audio file, run with
 * execute(path or url). The result reaches the listener on the main thread, null when the file cannot be read.
 */
public class FileMetadataTask extends TrackInfoTask {

	private final TrackInfoTask.Listener listener;

	public FileMetadataTask(TrackInfoTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... params) {
		final String uri = (String) params[0];
		return readTags(retriever -> {
			// The path form only opens local files; a web url goes through the form that fetches it.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
		});
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.onTrackInfo((FileInfo) result);
	}
}
