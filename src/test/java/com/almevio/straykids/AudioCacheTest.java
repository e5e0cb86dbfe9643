/*
 * Exercises AudioCacheService and its worker services under Robolectric, with each worker run by
 * hand on the test thread. A local HTTP server plays every download source, and the request path
 * picks its behaviour. Each test calls the service, then pulls the worker intent the service
 * started with next(), then runs that worker with onHandleIntent and idles the main looper so that
 * the local broadcasts are delivered. A receiver registered in setUp records each broadcast in
 * order, and received() filters them by action for the assertions. The shared fields let the
 * server's handler thread reach the downloader that is running and deliver a cancel to it in the
 * middle of a transfer.
 */
package com.almevio.straykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The prefix of every action and extra name the service uses; received() and the extra lookups
     * put it in front of the short names.
     */
    private static final String P = "com.almevio.straykids.";
    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes, which the handler sends as 48 writes of 65,536 bytes.
     */
    private static final int SIZE = 3 * 1024 * 1024;

    private HttpServer server;
    private String base;
    private AudioCacheService acs;
    /**
     * Volatile because the HTTP handler thread reads it in the middle of a "/slow" transfer, while
     * the test thread sets it in runDownloader.
     */
    private volatile FileDownloader runningDownloader;
    /**
     * Set by the cancel test before the download runs; the "/slow" handler delivers it from the
     * server thread.
     */
    private volatile Intent cancelIntent;
    /**
     * The loader intent that switchFile starts in setUp; it must be pulled here, because next()
     * would otherwise skip past it in a later test.
     */
    private Intent firstLoad;
    private BroadcastReceiver receiver;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Paths that start with "/missing" get a 404 with no body, paths that end in ".html" are
        // labelled text/html, and every other path gets audio/mpeg; every path that is not missing
        // gets all SIZE bytes.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/missing") ? -1 : SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < SIZE / 65536 && !path.startsWith("/missing"); i++) {
                    out.write(new byte[65536]);
                    // At i == 16, seventeen chunks have been written, which is 17 * 65,536 =
                    // 1,114,112 bytes; flushing first lets the client see that data before the
                    // cancel.
                    if (i == 16 && path.startsWith("/slow")) {
                        // One MB in, the cancel arrives the way the service sends it
                        out.flush();
                        // Calls onStartCommand directly on the downloader with startId 2, and from
                        // the server thread, while onHandleIntent is still reading on the test
                        // thread.
                        runningDownloader.onStartCommand(cancelIntent, 0, 2);
                    }
                }
            } catch (IOException ignored) {
                // the cancelled client hung up
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        // Both file names these tests use get a null registration before the service is built;
        // AudioServiceTest likewise puts null back after it registers a real map.
        for (String name : new String[] {"audio_cache.dat", "Audio507996_cache.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        acs = Robolectric.buildService(AudioCacheService.class).create().get();
        acs.switchFile("audio_cache.dat");
        // next() throws away any earlier service intents for other classes, so the intent queue is
        // empty up to this loader when the tests begin.
        firstLoad = next(AudioCacheLoader.class);
        IntentFilter filter = new IntentFilter();
        // Added so that broadcasts which carry the default category still match, since an intent
        // matches a filter only if the filter holds every category the intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] {"FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED",
                "FileDownloader.broadcast.ERROR", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED"}) {
            filter.addAction(P + a);
        }
        // Registered after the service's receivers, so it sees each event after the service did
        LocalBroadcastManager.getInstance(acs).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("PROGRESS")) {
                    // Reads the progress notification at the moment of the broadcast, and stores
                    // its maximum in a "max" extra for the assertion later.
                    Notification n = shadowOf((NotificationManager) acs.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    intent.putExtra("max", n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                }
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test
        LocalBroadcastManager.getInstance(acs).unregisterReceiver(receiver);
        acs.onDestroy();
        server.stop(0);
    }

    /**
     * Pops started service intents until one targets cls and returns it, or returns null when the
     * queue runs out; any intent skipped on the way is lost for later calls.
     */
    private static Intent next(Class<?> cls) {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    private List<Intent> received(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent i : broadcasts) if (i.getAction().equals(P + action)) list.add(i);
        return list;
    }

    /**
     * Polls for up to 500 rounds, each a 10 ms sleep followed by an idle of the main looper, so
     * about 5 seconds, then asserts that the condition holds.
     */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private FileDownloader runDownloader(Intent intent) {
        // Stored before onHandleIntent, so the "/slow" handler can find this instance while the
        // download is still reading.
        runningDownloader = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
        // Runs the download synchronously on the test thread, and it returns only when the
        // transfer ends or is cancelled.
        runningDownloader.onHandleIntent(intent);
        // Delivers the broadcasts and callbacks that the worker posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return runningDownloader;
    }

    @Test
    public void downloadsIntoTheCacheWithProgressAndSavesTheMap() throws Exception {
        String uri = base + "track.mp3";
        // The service accepts the request and marks the item QUEUED, and it raises the download
        // notification in the foreground.
        assertTrue(acs.download(uri, false, false, null));
        assertEquals(CacheItem.CacheStatus.QUEUED, acs.getCacheItem(uri).status);
        assertEquals(R.id.audio_download_notification, shadowOf(acs).getLastForegroundNotificationId());

        runDownloader(next(FileDownloader.class));

        List<Intent> progress = received("FileDownloader.broadcast.PROGRESS");
        // Exactly one progress broadcast for the 3 MB file, and both its TOTAL_BYTES extra and the
        // notification maximum equal SIZE.
        assertEquals(1, progress.size());
        assertEquals(SIZE, progress.get(0).getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(SIZE, progress.get(0).getIntExtra("max", 0));
        CacheItem item = acs.getCacheItem(uri);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.cached);
        File file = new File(acs.getCachePath(item.fileName));
        assertEquals(SIZE, file.length());
        // A lookup by URI resolves to the same cached file as a lookup by the stored file name.
        assertEquals(file.getPath(), acs.getCachePath(uri));
        assertTrue(shadowOf(acs).isForegroundStopped());

        // Asking again finds it in the cache without raising the foreground notification
        assertTrue(acs.download(uri, false, false, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received("AudioCache.broadcast.ALREADY_IN_CACHE").size());
        assertTrue(shadowOf(acs).isForegroundStopped());

        // The finished download saved the changed cache
        Intent save = next(AudioCacheSaver.class);
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received("AudioCache.broadcast.SAVED").size());
        assertTrue(acs.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void cancelsTheRunningDownloadOnceAndAQueuedOneBeforeItStarts() throws Exception {
        // The "/slow" path makes the server send the cancel after 1,114,112 bytes.
        String uri = base + "slow.mp3";
        acs.download(uri, false, false, null);
        Intent download = next(FileDownloader.class);
        // Marking the item DOWNLOADING before cancelDownload makes it count as the running
        // download; the cancel then goes out as a second FileDownloader intent.
        acs.setCacheStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
        acs.cancelDownload(uri);
        cancelIntent = next(FileDownloader.class);

        FileDownloader fd = runDownloader(download);
        // One CANCELLED broadcast; the item ends CANCELLED and leaves no partial file behind.
        assertEquals(1, received("FileDownloader.broadcast.CANCELLED").size());
        assertEquals(CacheItem.CacheStatus.CANCELLED, acs.getCacheItem(uri).status);
        assertFalse(new File(acs.getCachePath(uri)).exists());
        assertTrue(shadowOf(acs).isForegroundStopped());

        // A queued download cancelled before the worker reaches it is not fetched
        String queued = base + "queued.mp3";
        acs.download(queued, false, false, null);
        Intent second = next(FileDownloader.class);
        acs.cancelDownload(queued);
        // The cancel for the queued item reaches the worker with startId 3 before its download
        // intent is handled, so that download is not fetched.
        fd.onStartCommand(next(FileDownloader.class), 0, 3);
        fd.onHandleIntent(second);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received("FileDownloader.broadcast.CANCELLED").size());
        assertEquals(CacheItem.CacheStatus.CANCELLED, acs.getCacheItem(queued).status);
        assertFalse(new File(acs.getCachePath(queued)).exists());
        assertTrue(shadowOf(acs).isForegroundStopped());
        // Neither cancel is reported as an error.
        assertEquals(0, received("FileDownloader.broadcast.ERROR").size());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        // Two kinds of failure: a 404 status, and a successful response whose content type is
        // text/html.
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            String uri = base + name;
            acs.download(uri, false, false, null);
            runDownloader(next(FileDownloader.class));
            assertEquals(CacheItem.CacheStatus.ERROR, acs.getCacheItem(uri).status);
            assertFalse(acs.isCached(uri));
            assertFalse(new File(acs.getCachePath(uri)).exists());
            assertTrue(shadowOf(acs).isForegroundStopped());
        }
        List<Intent> errors = received("AudioCache.broadcast.ERROR");
        assertEquals(2, errors.size());
        assertEquals(base + "missing.mp3", errors.get(0).getStringExtra(P + "extra.FILE"));
        // The error message carries the status code, "404", for the first failure and the content
        // type, "text/html", for the second.
        assertTrue(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertTrue(errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void deletesACachedFile() throws Exception {
        String uri = base + "track.mp3";
        // Seeds the map directly and creates an empty file, so that the delete has a cached entry
        // and a real file to remove.
        acs.cacheMap.setTempFileName(uri, "kept.mp3");
        acs.cacheMap.setCached(uri, true);
        File file = new File(acs.getCachePath("kept.mp3"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());

        assertTrue(acs.deleteDownload(uri));
        // The DELETED broadcast comes asynchronously, so the test waits for it before it checks
        // the file and the status.
        idleUntil(() -> received("AudioCache.broadcast.DELETED").size() == 1);
        assertFalse(file.exists());
        assertFalse(acs.isCached(uri));
        // After the delete, the item is READY and no longer cached.
        assertEquals(CacheItem.CacheStatus.READY, acs.getCacheItem(uri).status);
    }

    @Test
    public void loadsTheSavedMapAndMergesAnOldScreenFileOnce() throws Exception {
        // The maps are written straight to the two files, so the loader has a main cache and an
        // old screen cache to read.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setTempFileName("a", "a.mp3");
        saved.setCached("a", true);
        AudioCacheSaver.write(acs, "audio_cache.dat", saved);
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("b", CacheItem.CacheStatus.QUEUED);
        AudioCacheSaver.write(acs, "Audio507996_cache.dat", old);

        // Handles the loader intent captured in setUp, which loads the main file and broadcasts
        // LOADED once.
        Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(firstLoad);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received("AudioCache.broadcast.LOADED").size());
        assertTrue(acs.isCached("a"));
        assertEquals("a.mp3", acs.getCacheItem("a").fileName);

        // Asking about the old screen file starts one more loader intent, pulled on the next line.
        acs.checkCache("Audio507996_cache.dat");
        Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(next(AudioCacheLoader.class));
        // The merge deletes the old file, and the test waits for that on disk.
        idleUntil(() -> !acs.getFileStreamPath("Audio507996_cache.dat").exists());
        // The old map's QUEUED entry has been merged in, and the main map's cached entry is still
        // there.
        assertEquals(CacheItem.CacheStatus.QUEUED, acs.getCacheItem("b").status);
        assertTrue(acs.isCached("a"));
        acs.checkCache("Audio507996_cache.dat");
        // Once the file is gone, checking it again starts no loader.
        assertNull(next(AudioCacheLoader.class));
    }
}
