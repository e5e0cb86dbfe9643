package com.almevio.straykids;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Runs a playlist screen under Robolectric the way a device would: started through the manifest's
 * launcher intent, with AudioService and AudioCacheService bound for real, every service the app
 * starts run, and the screen's remote track, live stream status page and podcast feed served on
 * loopback (localhost:18080).
 */
public abstract class ScreenHarness {
    /** Length of every track the player prepares, in ms. */
    protected static final int DURATION = 60000;
    /** The live stream's Shoutcast status page: listeners 12, online, peak 30, max 100, unique 9, 128 kbps. */
    protected static final String STATUS_PAGE = "<html><body>12,1,30,100,9,128,Live Song</body></html>";

    protected final Application app = RuntimeEnvironment.getApplication();
    protected AudioService audio;
    protected AudioCacheService cache;
    protected ActivityController<? extends Activity> controller;
    protected Activity activity;
    /** Intents the app started services with, in order. */
    protected final List<Intent> started = new ArrayList<>();
    /** Local broadcasts the app sent, in order. */
    protected final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    protected final AtomicInteger feedRequests = new AtomicInteger();
    /** While set, the feed, the status page and the remote files are served only once it is counted down. */
    protected volatile CountDownLatch gate;
    private HttpServer server;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private final Map<Class<?>, Service> running = new HashMap<>();
    private int startId;

    /** The screen under test. */
    protected abstract Class<? extends Activity> screen();

    /** The screen's number, e.g. 507996 for Audio507996. */
    protected String number() {
        return screen().getSimpleName().substring(5);
    }

    @Before
    public void startDevice() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCache("audio_cache.dat", null);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

        // The remote track is the asset track padded to 2.5 MB, so its download reports progress.
        byte[] track = Arrays.copyOf(asset("track1.wav"), 2500000);
        server = HttpServer.create();
        bind(server);
        server.createContext("/" + number() + "/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hold();
            if (path.endsWith("/feed.xml")) {
                feedRequests.incrementAndGet();
                respond(exchange, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/live")) {
                respond(exchange, "text/html", STATUS_PAGE.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                respond(exchange, "audio/wav", track);
            }
        });
        // Shoutcast servers keep the status page at /7.html.
        server.createContext("/7.html", exchange -> {
            hold();
            respond(exchange, "text/html", STATUS_PAGE.getBytes(StandardCharsets.ISO_8859_1));
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        running.put(AudioCacheService.class, cache);
        running.put(AudioService.class, audio);

        IntentFilter filter = new IntentFilter();
        String manager = "com.almevio.straykids." + screen().getSimpleName() + ".PlaylistManager.broadcast.";
        for (String action : new String[] {"com.almevio.straykids.broadcast.STATE_CHANGED", "com.almevio.straykids.broadcast.ERROR",
                "com.almevio.straykids.FileDownloader.broadcast.PROGRESS", "com.almevio.straykids.AudioCache.broadcast.DOWNLOADED",
                "com.almevio.straykids.AudioCache.broadcast.DELETED", "com.almevio.straykids.AudioCache.broadcast.ERROR",
                "com.almevio.straykids.AudioCache.broadcast.STATUS_CHANGE",
                "com.almevio.straykids.SetRingtoneService.RINGTONE_SET", "com.almevio.straykids.SetRingtoneService.ERROR",
                manager + "PLAYLIST_LOADED", manager + "PLAYLIST_NOT_LOADED", manager + "PLAYLIST_EXPANDED", manager + "PLAYLIST_SAVED"})
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopDevice() {
        if (controller != null && !activity.isDestroyed())
            controller.pause().stop().destroy();
        // Services and receivers would outlive the test in the shared LocalBroadcastManager.
        for (Service service : running.values())
            service.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (server != null)
            server.stop(0);
    }

    /** Binds localhost:18080, waiting while another test run on this machine holds it. */
    static void bind(HttpServer server) throws IOException {
        for (long end = System.currentTimeMillis() + 300000; ; sleep(200)) {
            try {
                server.bind(new InetSocketAddress("localhost", 18080), 0);
                return;
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
            }
        }
    }

    /** The device's media store, which takes the sounds set as ringtones. */
    public static class MediaStoreProvider extends ContentProvider {
        private int rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, ++rows);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The podcast feed of the screen's playlist: two episodes with enclosures on loopback. */
    protected String feed() {
        String base = "http://localhost:18080/" + number() + "/";
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
                + "<item><title>Episode 1</title><enclosure url=\"" + base + "ep1.wav\" type=\"audio/wav\" length=\"1\"/></item>"
                + "<item><title>Episode 2</title><enclosure url=\"" + base + "ep2.wav\" type=\"audio/wav\" length=\"1\"/></item>"
                + "</channel></rss>";
    }

    private void hold() {
        CountDownLatch hold = gate;
        try {
            if (hold != null)
                hold.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** A file of the screen's asset folder. */
    protected byte[] asset(String name) throws IOException {
        try (InputStream in = app.getAssets().open(screen().getSimpleName() + "/playlist_948402_495624_" + number() + "/" + name)) {
            return in.readAllBytes();
        }
    }

    /** The intent the launcher sends: the manifest's MAIN/LAUNCHER entry of the screen. */
    protected Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0))
            if (entry.activityInfo.name.equals(screen().getName()))
                return new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        throw new AssertionError(screen().getSimpleName() + " has no launcher entry");
    }

    /** Starts the screen with the intent and waits until it shows its rows. */
    protected Activity launch(Intent intent) {
        controller = Robolectric.buildActivity(screen(), intent).setup();
        activity = controller.get();
        waitFor("the rows", () -> !rows().isEmpty());
        return activity;
    }

    /** Closes the screen as Back does. */
    protected void close() {
        activity.finish();
        controller.pause().stop().destroy();
        settle();
    }

    /** Recreates the screen as a rotation does and waits until it shows its rows again. */
    protected void rotate() {
        Activity old = activity;
        List<Integer> saved = new ArrayList<>();
        Application.ActivityLifecycleCallbacks saving = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivitySaveInstanceState(Activity screen, Bundle state) {
                for (int id = 0; id < 10; id++) {
                    android.app.Dialog dialog = shadowOf(screen).getDialogById(id);
                    if (dialog != null && dialog.isShowing())
                        saved.add(id);
                }
            }

            public void onActivityCreated(Activity screen, Bundle state) { }
            public void onActivityStarted(Activity screen) { }
            public void onActivityResumed(Activity screen) { }
            public void onActivityPaused(Activity screen) { }
            public void onActivityStopped(Activity screen) { }
            public void onActivityDestroyed(Activity screen) { }
        };
        app.registerActivityLifecycleCallbacks(saving);
        controller.recreate();
        app.unregisterActivityLifecycleCallbacks(saving);
        activity = controller.get();
        // Android saves the managed dialogs that are showing and shows them again, prepared by the
        // new screen. Robolectric's showDialog keeps them out of the saved state, so that is done here.
        for (int id : saved) {
            android.app.Dialog dialog = shadowOf(old).getDialogById(id);
            if (dialog != null)
                dialog.dismiss();
            activity.showDialog(id);
        }
        waitFor("the rows", () -> !rows().isEmpty());
    }

    /** Lets the device run until the condition holds: the main looper, the started services, background work. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runServices();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            sleep(10);
        }
    }

    /** Lets the device run until nothing more happens for a moment. */
    protected void settle() {
        for (int quiet = 0; quiet < 10; quiet++) {
            if (runServices())
                quiet = 0;
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the main looper and delivers every intent the app started to its service; true if any was. */
    private boolean runServices() {
        boolean any = false;
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            any = true;
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                // Robolectric lists bound intents with the started ones; the cache is only bound without an action.
                if (type == AudioCacheService.class && intent.getAction() == null)
                    continue;
                Service service = running.get(type);
                if (service == null) {
                    service = IntentService.class.isAssignableFrom(type)
                            ? Robolectric.buildIntentService(type.asSubclass(IntentService.class)).create().get()
                            : Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                    running.put(type, service);
                }
                started.add(intent);
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return any;
    }

    /** The titles of the rows the screen shows. */
    protected List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    /** The view of row i. */
    protected View row(int i) {
        rows();
        RecyclerView.ViewHolder holder = ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(i);
        assertNotNull("row " + i, holder);
        return holder.itemView;
    }

    protected Toolbar toolbar() {
        return activity.findViewById(R.id.toolbar);
    }

    /** The text of a view of the screen. */
    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected String string(int id, Object... args) {
        return app.getString(id, args);
    }

    /** The screen's own resource, e.g. array "track_titles" of Audio507996 is R.array.Audio507996_track_titles. */
    protected int resource(String type, String name) {
        return app.getResources().getIdentifier(screen().getSimpleName() + "_" + name, type, app.getPackageName());
    }

    /** Prints what the screen shows: its title, its rows and the now-playing text. */
    protected String describe() {
        StringBuilder out = new StringBuilder(String.valueOf(toolbar().getTitle())).append('\n');
        for (String row : rows())
            out.append("  ").append(row).append('\n');
        return out.append("Now playing: ").append(text(R.id.track_title)).toString();
    }
}
