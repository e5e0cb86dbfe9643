/*
 * Runs the three track-info loaders as AsyncTasks: the stream loader against a local HttpServer
 * serving a status page, and the file and asset loaders against Robolectric's metadata retriever
 * shadow. Each task is awaited with finish. The loaders' results land in the listener and callback
 * fields, and heard keeps the order of the stream loader's calls. The server is started before
 * each test, and it and the shadows' static state are reset after.
 */
package com.almevio.straykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadersTest {
	private HttpServer server;
	/**
	 * Holds every listener call as text in arrival order, so one string comparison checks both the
	 * calls and their order.
	 */
	private final List<String> heard = new ArrayList<>();
	private TrackInfo info;
	private TrackMetadata tags;

	private final HtmlTrackInfoLoader.Listener listener = new HtmlTrackInfoLoader.Listener() {
		public void onTrackInfo(TrackInfo trackInfo) {
			info = trackInfo;
			heard.add("info " + (trackInfo != null));
		}

		public void onLoadError(String url, int errorCode) {
			heard.add(url + " " + errorCode);
		}
	};

	private final TrackInfoCallback callback = new TrackInfoCallback() {
		public void onMetadata(TrackMetadata metadata) {
			tags = metadata;
		}
	};

	@Before
	public void serve() throws Exception {
		// Port 0 binds any free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Only /7.html is served, never the stream URL's own path, so a successful load shows the
		// loader fetches this page on the stream's host.
		serve("/7.html", 200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,9,100,2,128,Band - Song, live</body></html>");
		server.start();
	}

	private void serve(String path, final int status, String body) {
		final byte[] bytes = body.getBytes();
		// Every request to the path gets the fixed status and body, with the byte length sent as
		// the content length.
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
	}

	@After
	public void stop() {
		server.stop(0);
		// The metadata, the exceptions and the descriptor transform are static in the shadows, so
		// they are reset to keep one test's setup out of the next.
		ShadowMediaMetadataRetriever.reset();
		DataSource.reset();
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	private void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// get waits for the background work. Idling the main looper then runs the result delivery
		// posted there, so the listener or callback has been called by the time this returns.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusPageOfTheStreamServerBecomesTrackInfo() throws Exception {
		// The page's comma fields fill current listeners, status, peak, max, unique listeners and
		// bitrate in that order: 3, 1, 9, 100, 2, 128. Everything after them, commas included,
		// becomes the song title.
		finish(new HtmlTrackInfoLoader(listener).execute(url("/;stream.mp3")));
		assertEquals("[info true]", heard.toString());
		assertEquals(3, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(9, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(2, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Band - Song, live", info.getSongTitle());
	}

	@Test
	public void missingOrForeignPagesAreBadButAnUnreachableServerIsNot() throws Exception {
		// A restarted server with no pages answers every path with not found.
		server.stop(0);
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.start();
		String missing = url("/stream");
		finish(new HtmlTrackInfoLoader(listener).execute(missing));
		serve("/7.html", 200, "<html><body>Welcome</body></html>");
		String foreign = url("/stream");
		finish(new HtmlTrackInfoLoader(listener).execute(foreign));
		server.stop(0);
		String unreachable = url("/stream");
		finish(new HtmlTrackInfoLoader(listener).execute(unreachable));
		// Each failure calls onLoadError first and then onTrackInfo with null. A missing page
		// gives -1, a page without the status fields gives -3, and a refused connection gives -2.
		assertEquals("[" + missing + " -1, info false, " + foreign + " -3, info false, "
				+ unreachable + " -2, info false]", heard.toString());
	}

	@Test
	public void tagsAreReadFromAFileOrNullWhenItCannotBeRead() throws Exception {
		// Only artist and year are recorded, so album stays null.
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		finish(new FileInfoLoader(callback).execute("/sdcard/song.mp3"));
		assertEquals("Band", tags.artist);
		assertNull(tags.album);
		assertEquals("2019", tags.year);

		// Reading bad.mp3 throws. The tags from the first read are then replaced by null, so the
		// callback receives null on failure.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"), new IllegalArgumentException());
		finish(new FileInfoLoader(callback).execute("/sdcard/bad.mp3"));
		assertNull(tags);
	}

	@Test
	public void tagsAreReadFromAnAsset() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		file.deleteOnExit();
		final boolean[] closed = {false};
		// A real one cannot be closed under Java 17 without opening java.io; this one records the close.
		AssetFileDescriptor asset = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10) {
			@Override
			public void close() {
				closed[0] = true;
			}
		};
		// The default key reads FileDescriptor's private field, which Java 17 keeps closed.
		DataSource.setFileDescriptorTransform((fd, offset) -> fd + "@" + offset);
		// The key must match what the loader passes: the asset's descriptor, start offset 0 and
		// length 10.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 10);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		finish(new AssetInfoLoader(callback).execute(asset));
		assertEquals("Album", tags.album);
		assertNull(tags.artist);
		// True only if the loader closed the asset after reading it.
		assertEquals(true, closed[0]);
	}
}
