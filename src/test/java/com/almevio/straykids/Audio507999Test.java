package com.almevio.straykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class Audio507999Test {
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
            + "<item><title>Episode 1</title><enclosure url=\"http://localhost:18080/507999/ep1.wav\" type=\"audio/wav\" length=\"1\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> started = new ArrayList<>();
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private HttpServer server;
    private AudioService audio;
    private ActivityController<Audio507999> controller;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The tracks' addresses name port 18080; another test run may hold it for a moment.
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
            } catch (BindException e) {
                if (i == 300) throw e;
                Thread.sleep(200);
            }
        }
        serve("/507999/feed.xml", FEED);
        serve("/7.html", "<html><body>3,1,9,100,2,128,Band - Song</body></html>");
        serve("/507999/track2.wav", "RIFF....WAVE");
        serve("/507999/ep1.wav", "RIFF....WAVE");
        server.start();
        audio = service(AudioService.class);
        AudioCacheService cache = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null && !controller.get().isDestroyed())
            controller.pause().stop().destroy();
        for (Service service : services.values())
            service.onDestroy();
        server.stop(0);
        // Statics outlive the test: the manager's playlist and the broadcast manager's receivers.
        Audio507999_PlaylistManager.setCurrentPlaylist(null);
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            requests.merge(path, 1, Integer::sum);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            services.put(type.getName(), service = IntentService.class.isAssignableFrom(type)
                    ? Robolectric.buildIntentService((Class<? extends IntentService>) type).create().get()
                    : Robolectric.buildService(type).create().get());
        }
        return (T) service;
    }

    /**
     * Runs every started service command and every posted message until nothing is left. A
     * service hears each start at once; an IntentService handles them one by one afterwards, so a
     * cancel reaches it before the commands queued ahead of it.
     */
    private void pump() throws Exception {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> batch = new ArrayList<>();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Robolectric lists the bind intents too; binding runs no command.
                if (!intent.filterEquals(new Intent(app, AudioCacheService.class)) && !"com.almevio.straykids.audio.action.START".equals(intent.getAction()))
                    batch.add(intent);
            }
            if (batch.isEmpty())
                return;
            started.addAll(batch);
            for (Intent intent : batch) {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                if (service instanceof IntentService && String.valueOf(intent.getAction()).endsWith("action.CANCEL"))
                    service.onStartCommand(intent, 0, 1);
            }
            for (Intent intent : batch) {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                if (!(service instanceof IntentService)) {
                    service.onStartCommand(intent, 0, 1);
                } else if (!String.valueOf(intent.getAction()).endsWith("action.CANCEL")) {
                    Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private Audio507999 launch(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Audio507999.class, intent).setup();
        pump();
        return controller.get();
    }

    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).setClass(app, Audio507999.class).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static String rowTitle(Audio507999 activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return ((TextView) list.getLayoutManager().findViewByPosition(row).findViewById(R.id.row_title)).getText().toString();
    }

    private static android.view.Menu toolbarMenu(Audio507999 activity) {
        return ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void showsTitleAndTracksExpandedThenLoadsTheSavedPlaylistBack() throws Exception {
        Audio507999 activity = launch(launcher());
        assertEquals("Playlist 4", activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Track 4.1", rowTitle(activity, 0));
        assertEquals("Episode 1", rowTitle(activity, 3));
        assertEquals(1, (int) requests.get("/507999/feed.xml"));
        controller.pause().stop().destroy();

        // Opened again: the saved playlist is loaded back, the feed is not fetched again.
        Audio507999_PlaylistManager.setCurrentPlaylist(null);
        activity = launch(launcher());
        assertEquals("Episode 1", rowTitle(activity, 3));
        assertEquals(1, (int) requests.get("/507999/feed.xml"));

        // Refresh expands the feed again, with its progress shown until the playlist is back.
        MenuItem refresh = toolbarMenu(activity).findItem(R.id.refresh);
        toolbarMenu(activity).performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(2, (int) requests.get("/507999/feed.xml"));
    }

    private String text(Audio507999 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(Audio507999 activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        pump();
    }

    private void tapRow(Audio507999 activity, int row) throws Exception {
        rowTitle(activity, row);
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        pump();
    }

    @Test
    public void playsATappedRowAndControlsPlayback() throws Exception {
        Audio507999 activity = launch(launcher());
        tapRow(activity, 1);
        assertTrue(audio.isPlaying());
        assertEquals("http://localhost:18080/507999/track2.wav", audio.getCurrentItem().uri);
        assertEquals("Track 4.2", text(activity, R.id.track_title));
        assertEquals("0:10", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        pump();
        assertEquals(3000, audio.getCurrentPosition());
        assertEquals("0:03", text(activity, R.id.time_current));

        // Paused, the time blinks; played again, it stays.
        click(activity, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(activity, R.id.play);
        assertTrue(audio.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(activity, R.id.next);
        assertEquals("Live 4", text(activity, R.id.track_title));
        click(activity, R.id.prev);
        assertEquals("Track 4.2", text(activity, R.id.track_title));
        assertTrue(audio.isPlaying());

        toolbarMenu(activity).performIdentifierAction(R.id.stop, 0);
        pump();
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(activity, R.id.time_current));

        toolbarMenu(activity).performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepsShuffleAndRepeatFromTheMenuAndTheIndicators() throws Exception {
        Audio507999 activity = launch(launcher());
        toolbarMenu(activity).performIdentifierAction(R.id.shuffle_mode_on, 0);
        toolbarMenu(activity).performIdentifierAction(R.id.repeat_mode_single, 0);
        Playlist before = audio.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, before.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, before.repeatMode);
        click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, before.repeatMode);
        controller.pause().stop().destroy();

        Audio507999_PlaylistManager.setCurrentPlaylist(null);
        launch(launcher());
        Playlist after = audio.getPlaylist();
        assertTrue(after != before);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, after.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, after.repeatMode);
    }

    /** Opens the row's context menu and picks the entry with the given title, as a long press does. */
    private boolean pick(Audio507999 activity, int row, int titleRes) throws Exception {
        return pick(activity, row, titleRes, true);
    }

    private boolean pick(Audio507999 activity, int row, int titleRes, boolean run) throws Exception {
        rowTitle(activity, row);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleRes))) {
                activity.onContextItemSelected(menu.getItem(i));
                if (run)
                    pump();
                return true;
            }
        }
        return false;
    }

    /** Robolectric prepares a managed dialog only when it creates it, so the texts are read where onPrepareDialog takes them. */
    private static String shown(Audio507999 activity, String text) {
        assertTrue(ShadowDialog.getLatestDialog().isShowing() && activity.showingTrackInfo);
        ShadowDialog.getLatestDialog().dismiss();
        return text;
    }

    @Test
    public void showsTrackInfoOfAStreamAFileAndAnAsset() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:18080/507999/track2.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist 2");
        Audio507999 activity = launch(launcher());
        assertTrue(pick(activity, 2, R.string.audio_context_menu_track_info));
        String sep = System.getProperty("line.separator");
        assertEquals("Live 4" + sep + sep + "Band - Song", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        assertTrue(shown(activity, activity.trackInfoShoutcast).contains(activity.getString(R.string.metadata_bitrate, 128)));

        assertTrue(pick(activity, 1, R.string.audio_context_menu_track_info));
        assertEquals("Track 4.2", activity.trackInfoTitle);
        assertEquals("Artist 2", shown(activity, activity.trackInfoArtist));

        assertTrue(pick(activity, 0, R.string.audio_context_menu_track_info));
        assertEquals("Track 4.1", activity.trackInfoTitle);
        assertEquals("Asset track", shown(activity, activity.trackInfoDescription));

        // A status page that is none marks the stream, which then gets no lookup.
        server.removeContext("/7.html");
        serve("/7.html", "<html><body>Welcome</body></html>");
        assertTrue(pick(activity, 2, R.string.audio_context_menu_track_info));
        assertEquals("Live 4", shown(activity, activity.trackInfoTitle));
        assertTrue(pick(activity, 2, R.string.audio_context_menu_track_info));
        assertEquals(2, (int) requests.get("/7.html"));

        // The progress dialog brought back with nothing left to look up closes with a toast.
        activity.showDialog(3);
        pump();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private Intent lastStarted(Class<?> type) {
        for (int i = started.size() - 1; i >= 0; i--)
            if (started.get(i).getComponent().getClassName().equals(type.getName()))
                return started.get(i);
        return null;
    }

    private void writeSettings(int mode) {
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionStepsButNoLiveStream() throws Exception {
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio507999 activity = launch(launcher());
        assertTrue(pick(activity, 0, R.string.audio_context_menu_ringtone));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertNull(lastStarted(SetRingtoneService.class));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        pump();
        Intent set = lastStarted(SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertEquals("track1.wav", ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).uri);
        assertEquals("Audio507999/playlist_948402_495624_507999", set.getStringExtra(SetRingtoneService.AUDIO_FOLDER));

        assertTrue(pick(activity, 1, R.string.audio_context_menu_notification_sound));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, lastStarted(SetRingtoneService.class).getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertTrue(pick(activity, 1, R.string.audio_context_menu_alarm_sound));
        assertEquals(RingtoneManager.TYPE_ALARM, lastStarted(SetRingtoneService.class).getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));

        started.clear();
        assertTrue(pick(activity, 2, R.string.audio_context_menu_ringtone));
        assertNull(lastStarted(SetRingtoneService.class));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrack() throws Exception {
        Audio507999 activity = launch(launcher());
        assertTrue(pick(activity, 3, R.string.audio_context_menu_share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Episode 1 (Show) http://localhost:18080/507999/ep1.wav"), share.getStringExtra(Intent.EXTRA_TEXT));

        tapRow(activity, 1);
        toolbarMenu(activity).performIdentifierAction(R.id.share, 0);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, "Track 4.2") + " http://localhost:18080/507999/track2.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private boolean sharesServicePlaylist(Audio507999 activity) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        return adapter.getItem(1) == audio.getPlaylist().getItem(1);
    }

    @Test
    public void keepsPlaybackAndDialogsWhenRecreatedAndReopened() throws Exception {
        Audio507999 activity = launch(launcher());
        tapRow(activity, 1);
        assertTrue(pick(activity, 0, R.string.audio_context_menu_track_info));
        controller.recreate();
        pump();
        activity = controller.get();
        assertTrue(audio.isPlaying());
        assertEquals("Track 4.2", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(activity.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Track 4.1", activity.trackInfoTitle);
        assertTrue(sharesServicePlaylist(activity));
        controller.pause().stop().destroy();

        // The playback notification opens the screen on the playing track.
        Intent open = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        activity = launch(open);
        assertEquals("Track 4.2", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(sharesServicePlaylist(activity));
        toolbarMenu(activity).performIdentifierAction(R.id.stop, 0);
        pump();
        controller.pause().stop().destroy();

        launch(launcher().putExtra("AutoPlayTrack", 0));
        assertTrue(audio.isPlaying());
        assertEquals("track1.wav", audio.getCurrentItem().uri);
    }

    @Test
    public void downloadsRestartsDeletesDownloadsAndPlaysAndCancelsFromTheContextMenu() throws Exception {
        Audio507999 activity = launch(launcher());
        AudioCacheService cache = service(AudioCacheService.class);
        String uri = "http://localhost:18080/507999/track2.wav";
        assertFalse(pick(activity, 2, R.string.audio_context_menu_download));
        assertTrue(pick(activity, 1, R.string.audio_context_menu_download));
        assertTrue(cache.isCached(uri));
        cache.setCacheProgress(uri, 5000);
        assertTrue(pick(activity, 1, R.string.audio_context_menu_restart));
        assertEquals(0, cache.getCacheItem(uri).progress);
        assertTrue(pick(activity, 1, R.string.audio_context_menu_delete));
        assertFalse(cache.isCached(uri));

        assertTrue(pick(activity, 1, R.string.audio_context_menu_download_and_play));
        assertTrue(cache.isCached(uri));
        assertTrue(audio.isPlaying() && !audio.isStreaming());
        assertEquals(uri, audio.getCurrentItem().uri);
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getCacheItem(uri).status);

        String episode = "http://localhost:18080/507999/ep1.wav";
        assertTrue(pick(activity, 3, R.string.audio_context_menu_download, false));
        assertTrue(pick(activity, 3, R.string.audio_context_menu_cancel_download));
        assertFalse(cache.isCached(episode));
        assertNull(requests.get("/507999/ep1.wav"));
    }
}
