/*
 * Calls onHandleIntent on the playlist managers of two screens directly and reads each outcome
 * from the local broadcasts and the stored status. Before each test a loopback HttpServer serves a
 * fixed RSS feed for 507996 and a 500 error for 508002. A pair of latches can hold the 507996 feed
 * request open, so a CANCEL can arrive while an expansion waits on the network. The first test's
 * steps run in order and depend on each other: each uses the saved file and the static current
 * playlist that the step before it left behind.
 */
package com.almevio.straykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Drives the playlist managers with the screens' intents against a podcast feed served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every extra key is built from this prefix plus a name, e.g. EXTRA + "STATUS"; the intent
     * builders and received() all use it.
     */
    private static final String EXTRA = "com.almevio.straykids.PlaylistManager.extra.";
    /**
     * There are three items, but only the two with an enclosure are expected to become tracks,
     * giving 3 array tracks + 2 episodes = 5. The CDATA description keeps its markup and the
     * pubDate supplies the year 2026 asserted below.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Show</title><description>About the show</description>"
            + "<item><title>Episode 1</title><description><![CDATA[First <b>one</b>]]></description><itunes:author>Host</itunes:author>"
            + "<pubDate>Wed, 02 Dec 2026 10:00:00 GMT</pubDate><enclosure url=\"http://localhost:18080/ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://localhost:18080/ep2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>No audio</title></item></channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver when the main looper is idled; drained and cleared by received().
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads them. While feedReleased is null the feed
     * is served at once, so only the cancel step, which sets both latches, holds a request.
     */
    private volatile CountDownLatch feedRequested, feedReleased;

    @Before
    public void serveFeeds() throws Exception {
        // ScreenHarness.bind retries while another run holds localhost:18080.
        server = HttpServer.create();
        ScreenHarness.bind(server);
        server.createContext("/507996/feed.xml", exchange -> {
            try {
                // feedRequested is counted down first so the test knows the request has arrived;
                // the wait on feedReleased is capped at 10 s so an unreleased latch cannot hang
                // the server thread forever.
                if (feedReleased != null) {
                    feedRequested.countDown();
                    feedReleased.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still serves the feed.
                Thread.currentThread().interrupt();
            }
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/508002/feed.xml", exchange -> {
            // A length of -1 tells HttpServer there is no body, so the 508002 feed fails with a
            // bare 500.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServing() {
        // Stopping with no delay frees the port for the next test.
        server.stop(0);
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The broadcasts sent since the last call, as "NAME" or "NAME STATUS". */
    private List<String> received() {
        // Local broadcasts are handed out through the main looper, so idling it first moves every
        // pending one into broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Example: action "….broadcast.PLAYLIST_NOT_LOADED" with status "STALE" becomes
            // "PLAYLIST_NOT_LOADED STALE". The greedy regex drops everything up to the last dot.
            names.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
        }
        // Clearing the list makes each call report only what arrived since the previous call.
        broadcasts.clear();
        return names;
    }

    private static Intent load(String prefix, long maxAge) {
        // Field 3 of a prefix such as "com.almevio.straykids.Audio507996.PlaylistManager." is the
        // screen name. That gives "Audio507996_playlist.json", the same file expand() saves to.
        return new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", prefix.split("\\.")[3] + "_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** What a screen's expandPlaylist sends, after handing the manager an empty template. */
    private static Intent expand(String prefix, String screen) {
        return new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", resource(screen + "_track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", resource(screen + "_track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", resource(screen + "_track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", resource(screen + "_track_types"))
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static int resource(String name) {
        // getIdentifier gives 0 when no array has that name.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "array", "com.almevio.straykids");
    }

    private static Playlist template(String screen) {
        // The folder becomes e.g. "Audio507996/playlist_948402_495624_507996", using the digits
        // after "Audio". SHUFFLE is set so the test can check that expansion keeps the template's
        // mode.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.almevio.straykids." + screen, screen + "/playlist_948402_495624_" + screen.substring(5));
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        return expander.build();
    }

    @Test
    public void expandsFromTheFeedSavesLoadsFreshRefusesStaleAndCancels() throws Exception {
        String prefix = Audio507996_PlaylistManager.getActionPrefix();
        listen(prefix);
        // The service is only created, never started, and each onHandleIntent call runs on the
        // test thread, so every step has finished before its assertions.
        Audio507996_PlaylistManager manager = Robolectric.buildIntentService(Audio507996_PlaylistManager.class).create().get();

        // Expansion works on the static current playlist, so the template must be in place before
        // the EXPAND intent.
        Audio507996_PlaylistManager.setCurrentPlaylist(template("Audio507996"));
        manager.onHandleIntent(expand(prefix, "Audio507996"));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        assertEquals(PlaylistStatus.SAVED, Audio507996_PlaylistManager.readStatus(app));
        Playlist expanded = Audio507996_PlaylistManager.getCurrentPlaylist();
        assertEquals("com.almevio.straykids.Audio507996", expanded.id);
        assertEquals("Audio507996/playlist_948402_495624_507996", expanded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        assertEquals(5, expanded.size()); // asset, remote, live stream, then the feed's two episodes
        // Index 3 is the first feed episode, after the three array tracks.
        AudioItem episode = expanded.getItem(3);
        assertEquals("http://localhost:18080/ep1.mp3", episode.uri);
        assertEquals("Episode 1", episode.title);
        assertEquals("First <b>one</b>", episode.description);
        assertEquals("Host", episode.artist);
        assertEquals("Show", episode.album);
        assertEquals("2026", episode.year);
        assertTrue(episode.isDownloadable());
        assertEquals("Episode 2", expanded.getItem(4).title);

        // Loaded back fresh: a new playlist with the same identity and tracks.
        Audio507996_PlaylistManager.setCurrentPlaylist(null);
        // A one-day max age (86400000 ms) far exceeds the time since the save, so the file loads
        // as FRESH.
        manager.onHandleIntent(load(prefix, 86400000L));
        assertEquals(List.of("PLAYLIST_LOADED"), received());
        assertEquals(PlaylistStatus.FRESH, Audio507996_PlaylistManager.readStatus(app));
        Playlist loaded = Audio507996_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded != expanded && loaded.isSameAs(expanded));
        assertEquals(expanded.folder, loaded.folder);
        assertEquals(5, loaded.size());
        assertTrue(AudioItem.areSame(episode, loaded.getItem(3)));
        assertEquals("2026", loaded.getItem(3).year);
        // The timestamp survives the round trip; the stale check below depends on this, since the
        // age is measured from it.
        assertEquals(expanded.timestamp, loaded.timestamp);

        // Past its age it is refused as stale, even after saving it again, which keeps its age.
        manager.onHandleIntent(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "Audio507996_playlist.json"));
        assertEquals(List.of("PLAYLIST_SAVED"), received());
        // Sleeping 20 ms makes the playlist older than the 10 ms max age used next, so the load is
        // refused.
        Thread.sleep(20);
        manager.onHandleIntent(load(prefix, 10L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), received());
        // A refused load leaves the current playlist object untouched.
        assertSame(loaded, Audio507996_PlaylistManager.getCurrentPlaylist());

        // CANCEL while the feed is being fetched stops the expansion.
        Audio507996_PlaylistManager other = Robolectric.buildIntentService(Audio507996_PlaylistManager.class).create().get();
        // Fresh latches are set before the worker starts, so the server holds this feed request
        // until the test releases it.
        feedRequested = new CountDownLatch(1);
        feedReleased = new CountDownLatch(1);
        // Expansion blocks inside the feed fetch, so it runs on its own thread and the test thread
        // stays free to send CANCEL.
        Thread worker = new Thread(() -> other.onHandleIntent(expand(prefix, "Audio507996")));
        worker.start();
        // Waiting until the request has arrived makes CANCEL land mid-fetch, neither before the
        // expansion starts nor after it ends.
        assertTrue(feedRequested.await(10, TimeUnit.SECONDS));
        // CANCEL is passed to onStartCommand on the test thread while the worker is still blocked
        // inside onHandleIntent.
        other.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        // Releasing the feed lets the fetch return so the worker can finish; the join is capped at
        // 10 s.
        feedReleased.countDown();
        worker.join(10000);
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), received());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio507996_PlaylistManager.readStatus(app));
        // The cancelled expansion leaves the playlist loaded earlier as current.
        assertSame(loaded, Audio507996_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void reportsMissingAndUnusableFilesAndAFailedFeed() throws Exception {
        String prefix = Audio508002_PlaylistManager.getActionPrefix();
        listen(prefix);
        Audio508002_PlaylistManager manager = Robolectric.buildIntentService(Audio508002_PlaylistManager.class).create().get();

        // Nothing has saved Audio508002_playlist.json in this test, so the load reports NOT_FOUND.
        manager.onHandleIntent(load(prefix, 86400000L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), received());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio508002_PlaylistManager.readStatus(app));

        try (FileOutputStream out = app.openFileOutput("Audio508002_playlist.json", Context.MODE_PRIVATE)) {
            // The file parses as JSON, but the next load is expected to fail with ERROR_LOADING.
            out.write("{\"tracks\": 3}".getBytes(StandardCharsets.UTF_8));
        }
        manager.onHandleIntent(load(prefix, 0L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), received());

        Playlist template = template("Audio508002");
        Audio508002_PlaylistManager.setCurrentPlaylist(template);
        // The 508002 feed path answers 500, so the expansion is expected to end in
        // ERROR_EXPANDING.
        manager.onHandleIntent(expand(prefix, "Audio508002"));
        // The looper is idled by hand because the next line reads broadcasts before received()
        // clears it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(template.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(List.of("ERROR ERROR_EXPANDING"), received());
        // The failed expansion keeps the template object itself as current.
        assertSame(template, Audio508002_PlaylistManager.getCurrentPlaylist());
    }
}
