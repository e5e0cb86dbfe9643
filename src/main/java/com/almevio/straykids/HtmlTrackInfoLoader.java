package com.almevio.straykids;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Loads a live stream's status from its Shoutcast server's /7.html page. The page body holds
 * seven comma-separated values: current listeners, stream status, peak listeners, max listeners,
 * unique listeners, bitrate and song title.
 */
final class HtmlTrackInfoLoader extends LoadTask<String, TrackInfo> {
	/** The server answered without a status page (an HTTP error such as 404). */
	static final int ERROR_NO_PAGE = -1;
	/** The server could not be reached, or the connection broke; worth trying again later. */
	static final int ERROR_CONNECTION = -2;
	/** The page is not a Shoutcast status page. */
	static final int ERROR_NOT_STATUS_PAGE = -3;

	private static final int TIMEOUT_MILLIS = 15000;

	/** Hears the result of one load, on the main thread. */
	interface Listener {
		/** trackInfo is null when the load failed; onLoadError came first then. */
		void onTrackInfo(TrackInfo trackInfo);

		/** url is the string given to execute(). */
		void onLoadError(String url, int errorCode);
	}

	private final Listener listener;
	private String url;
	private int errorCode;

	HtmlTrackInfoLoader(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		String page;
		try {
			URL stream = new URL(url);
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Shoutcast servers send the stream itself, not the page, to clients that are no browser;
			// the read stops early should one still do so.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = ERROR_NO_PAGE;
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1 && bytes.size() < 8192; ) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			page = bytes.toString("ISO-8859-1");
		} catch (MalformedURLException | ClassCastException e) {
			// An address that is no http address has no status page either.
			errorCode = ERROR_NO_PAGE;
			return null;
		} catch (IOException e) {
			errorCode = ERROR_CONNECTION;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		// <html>...<body>1,1,5,32,1,128,Artist - Title</body></html>
		String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		try {
			return new TrackInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
		} catch (RuntimeException e) {
			errorCode = ERROR_NOT_STATUS_PAGE;
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		if (trackInfo == null) {
			listener.onLoadError(url, errorCode);
		}
		listener.onTrackInfo(trackInfo);
	}
}
