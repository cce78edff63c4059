/*
 * Fetches a file over HTTP into a local path. A non-200 answer is reported as false, and
 * connection or write errors escape as IOException.
 */
package com.lenovo.citynum;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadFile {

	/** Downloads url to local_path over HTTP; false when the server answers other than 200. */
	public boolean down_file2(String local_path, String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// getResponseCode sends the request. Returning here happens before FileOutputStream is
			// opened, so an existing file at local_path is left as it was.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			try (InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(local_path)) {
				in.transferTo(out);
			}
			return true;
		} finally {
			// Runs on every exit, including the early false and thrown exceptions.
			conn.disconnect();
		}
	}
}
