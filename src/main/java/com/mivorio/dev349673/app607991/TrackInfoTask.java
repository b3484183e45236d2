package com.mivorio.dev349673.app607991;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background look-up of a track's information: the tags of a file or an asset, or the status page of a live
 * stream. The parameter type is Object because the screens keep any of the three tasks in one TrackInfoTask
 * field and run it with either a uri or an AssetFileDescriptor. A cancelled task never calls its listener.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

	/** The key under which a stream's ShoutcastInfo travels in a screen's metadata map. */
	public static final String KEY_SHOUTCAST_INFO = "ShoutcastInfo";

	/** Receives the tags of a file or asset on the main thread; info is null when they could not be read. */
	public interface Listener {
		void onTrackInfo(FileInfo info);
	}

	/**
	 * Reads the tags of the source that setter points a new retriever at. Returns null when the source cannot
	 * be opened: setDataSource throws for a missing, unreadable or unsupported file.
	 */
	static FileInfo readTags(DataSourceSetter setter) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setter.setDataSource(retriever);
			FileInfo info = new FileInfo();
			info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			info.isValid = true;
			return info;
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Releasing only frees the native side; the tags are already copied.
			}
		}
	}

	/** Points a retriever at the task's source. */
	interface DataSourceSetter {
		void setDataSource(MediaMetadataRetriever retriever);
	}
}
