package com.mivorio.dev349673.app607991;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a listener that may abort it.
 */
public final class Downloader {

	public interface ProgressListener {
		/** Bytes between two progress reports. */
		int getProgressInterval();

		/** Returns true to abort the download. */
		boolean onProgress(long bytes);

		/** The response's length, 0 when the server does not say. */
		void setTotalBytes(long total);
	}

	private Downloader() {
	}

	public static void download(String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			// A server answering with a page instead of the file (a login or error page) is refused.
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				String mimeType = contentType.split(";")[0].trim();
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType);
				}
			}
			long total = Math.max(connection.getContentLength(), 0);
			listener.setTotalBytes(total);
			int interval = listener.getProgressInterval();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long nextReport = interval;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					bytes += n;
					if (bytes >= nextReport) {
						nextReport = bytes + interval;
						if (listener.onProgress(bytes)) {
							return;
						}
					}
				}
				listener.onProgress(bytes);
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
