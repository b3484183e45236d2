package com.mivorio.dev349673.app607991;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a SHOUTcast stream, run with execute(stream url). The server's "7.html" page, at the
 * stream's scheme://host:port/7.html, holds one line:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * inside html and body tags. The result reaches the listener on the main thread, null when the page cannot be
 * fetched or does not have that form.
 */
public class StreamMetadataTask extends TrackInfoTask {

	/** The page waits this long at most, to connect and then for each read, while the progress dialog shows. */
	private static final int TIMEOUT_MILLIS = 15000;

	private final StreamMetadataListener listener;

	public StreamMetadataTask(StreamMetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			URL stream = new URL((String) params[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			return parse(fetch(page));
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.onResult((ShoutcastInfo) result);
	}

	private static String fetch(URL page) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// A SHOUTcast server answers 7.html with its audio stream unless the client says it is a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
				return body.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/** The page's numbers and song title, or null when the page does not hold the seven fields. */
	private static ShoutcastInfo parse(String html) {
		String text = html.replaceAll("<[^>]*>", "").trim();
		// The song title is last and may itself contain commas.
		String[] fields = text.split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			ShoutcastInfo info = new ShoutcastInfo();
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			info.songTitle = fields[6];
			return info;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
