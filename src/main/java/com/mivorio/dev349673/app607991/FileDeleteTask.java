package com.mivorio.dev349673.app607991;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and hands the outcome back on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface ResultListener {
		void onResult(boolean deleted);
	}

	private final ResultListener listener;

	public FileDeleteTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		listener.onResult(deleted);
	}
}
