package com.almevio.straykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio508000Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> started = new ArrayList<>();
    private AudioService player;
    private AudioCacheService cache;
    private HttpServer server;
    private final AtomicInteger statusRequests = new AtomicInteger();
    private volatile boolean noStatusPage;
    private ActivityController<Audio508000> controller;
    private Audio508000 screen;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        for (String name : new String[] {"audio_cache.dat", "Audio508000_cache.dat"})
            AudioCacheService.registerCache(name, null);
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(AudioService.ACTION_START, null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        // Other test runs may hold port 18080: the tracks are pointed at this server's port
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            if (status && statusRequests.incrementAndGet() > 0 && noStatusPage) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = status ? "<html><body>7,1,9,50,5,128,Band - Song</body></html>".getBytes() : new byte[4096];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        cache.onDestroy();
        player.onDestroy();
    }

    private Audio508000 launch(Intent extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio508000.class);
        if (extras != null) intent.putExtras(extras);
        return open(intent);
    }

    private Audio508000 open(Intent intent) {
        controller = Robolectric.buildActivity(Audio508000.class, intent).setup();
        screen = controller.get();
        pump();
        return screen;
    }

    /** Hands the started service intents to the running services, until none is left. */
    private void pump() {
        for (boolean more = true; more; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            more = intent != null;
            if (!more) break;
            String name = intent.getAction() == null || intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) player.onStartCommand(intent, 0, 1);
            else if (name.equals(AudioCacheService.class.getName())) cache.onStartCommand(intent, 0, 1);
            else started.add(intent);
        }
    }

    private void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            pump();
        }
        assertTrue(done.call());
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's track, its address moved to the loopback server's port. */
    private AudioItem served(int position) {
        AudioItem item = (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
        item.uri = item.uri.replace(":18080/", ":" + server.getAddress().getPort() + "/");
        return item;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and returns its context menu. */
    private ContextMenu menuOf(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    private MenuItem entry(int position, int group) {
        ContextMenu menu = menuOf(position);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        return null;
    }

    private boolean choose(int position, int group) {
        MenuItem item = entry(position, group);
        if (item == null) return false;
        screen.onContextItemSelected(item);
        pump();
        return true;
    }

    /** Turns the screen: it is recreated from its saved state, with the dialogs that were up. */
    private void rotate() {
        List<Integer> shown = new ArrayList<>();
        for (int id = 2; id <= 3; id++) {
            Dialog dialog = shadowOf(screen).getDialogById(id);
            if (dialog != null && dialog.isShowing()) shown.add(id);
        }
        controller.recreate();
        screen = controller.get();
        // Robolectric keeps managed dialogs out of the saved state; Android shows them again.
        for (int id : shown) screen.showDialog(id);
        pump();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        pump();
    }

    @Test
    public void showsItsTitleAndTheTracksOfItsArrays() {
        launch(null);
        assertEquals("Playlist 5", screen.getSupportActionBar().getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Track 5.1", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Live 5", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void playsATappedRowAndDrivesItWithTheControls() {
        launch(null);
        row(1).performClick();
        pump();
        assertTrue(player.isPlaying());
        assertEquals("Track 5.2", player.getCurrentItem().title);
        assertEquals("Track 5.2", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        pump();
        assertEquals(3000, player.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.next);
        assertEquals("Live 5", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 5.2", player.getCurrentItem().title);
        menu(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("", text(R.id.track_title));
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    /** The options menu as the screen prepares it when it is opened. */
    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void keepsShuffleAndRepeatFromTheMenuAndTheIndicators() {
        launch(null);
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());

        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        click(R.id.indicator_shuffle);

        controller.pause().stop().destroy();
        launch(null);
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    /** Opens the row's track info and returns the text of the info dialog's field once it shows. */
    private String trackInfo(int position, int field) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it; Android does on every show.
        screen.removeDialog(2);
        ShadowDialog.reset();
        assertTrue(choose(position, 6));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        TextView view = ShadowDialog.getLatestDialog().findViewById(field);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void showsTrackInfoOfAStreamAFileAndAnAssetOrToastsWhenThereIsNone() throws Exception {
        launch(null);
        assertEquals("Track 5.1", trackInfo(0, R.id.title_text));
        assertEquals("Asset track", trackInfo(0, R.id.description_text));
        ShadowMediaMetadataRetriever.addMetadata(served(1).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        assertEquals("Band", trackInfo(1, R.id.artist_text));
        served(2);
        assertEquals("Live 5\n\nBand - Song", trackInfo(2, R.id.title_text));
        assertEquals("Online\nListeners: 7 (5 unique)\nPeak listeners: 9\nMax listeners: 50\nBitrate: 128 kbps",
                trackInfo(2, R.id.shoutcast_text));

        // Turned while the result is on its way: the restored progress dialog has no track left.
        ShadowDialog.reset();
        screen.onContextItemSelected(entry(2, 6));
        for (int i = 0; i < 500 && screen.pendingTrackInfoItem != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        rotate();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The last request the screen sent to SetRingtoneService, taken off the list. */
    private Intent ringtoneRequest() {
        for (int i = started.size() - 1; i >= 0; i--)
            if (started.get(i).getComponent().getClassName().equals(SetRingtoneService.class.getName()))
                return started.remove(i);
        return null;
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAfterAskingButNoLiveStream() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        launch(null);
        assertTrue(choose(1, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        pump();
        Intent request = ringtoneRequest();
        assertEquals("Track 5.2", ((AudioItem) request.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
        assertEquals(RingtoneManager.TYPE_RINGTONE, request.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));

        assertTrue(choose(0, 2));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtoneRequest().getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertTrue(choose(0, 3));
        assertEquals(RingtoneManager.TYPE_ALARM, ringtoneRequest().getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertTrue(choose(2, 3));
        assertNull(ringtoneRequest());
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    private String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesARowOrThePlayingTrack() {
        launch(null);
        assertTrue(choose(0, 4));
        assertEquals("Listening to Track 5.1", shared());
        row(1).performClick();
        pump();
        menu(R.id.share);
        assertEquals("Listening to Track 5.2 http://localhost:18080/508000/track2.wav", shared());
    }

    private AudioItem shownItem(int position) {
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    @Test
    public void keepsPlaybackAndDialogsWhenTurnedAndAdoptsThePlayingListWhenReopened() throws Exception {
        launch(null);
        row(1).performClick();
        pump();
        Intent fromNotification = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        click(R.id.pause);
        assertEquals("Track 5.1", trackInfo(0, R.id.title_text));

        rotate();
        assertTrue(player.isPaused());
        assertEquals("Track 5.2", text(R.id.track_title));
        assertSame(player.getPlaylist().getItem(1), shownItem(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Track 5.1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());

        controller.pause().stop().destroy();
        open(fromNotification);
        assertSame(player.getPlaylist().getItem(1), shownItem(1));
        assertEquals("Track 5.2", text(R.id.track_title));

        menu(R.id.stop);
        controller.pause().stop().destroy();
        launch(new Intent().putExtra("AutoPlayTrack", 0));
        assertTrue(player.isPlaying());
        assertEquals("Track 5.1", player.getCurrentItem().title);
        assertSame(player.getPlaylist().getItem(0), shownItem(0));
    }

    private List<Integer> groups(int position) {
        List<Integer> groups = new ArrayList<>();
        ContextMenu menu = menuOf(position);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() > 10) groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    /** Takes the screen's next request for the downloader off the list. */
    private Intent downloaderRequest() {
        for (int i = 0; i < started.size(); i++)
            if (started.get(i).getComponent().getClassName().equals(FileDownloader.class.getName()))
                return started.remove(i);
        return null;
    }

    private FileDownloader runDownloader(Intent request, Intent cancel) {
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        if (cancel != null) downloader.onStartCommand(cancel, 0, 2);
        downloader.onHandleIntent(request);
        pump();
        return downloader;
    }

    @Test
    public void downloadsCancelsDeletesAndRestartsARowFromItsMenu() throws Exception {
        launch(null);
        String uri = served(1).uri;
        assertEquals("[]", groups(0).toString());
        assertEquals("[]", groups(2).toString());
        assertEquals("[11, 12]", groups(1).toString());

        assertTrue(choose(1, 12));
        Intent download = downloaderRequest();
        assertEquals("[13]", groups(1).toString());
        assertTrue(choose(1, 13));
        runDownloader(download, downloaderRequest());
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(uri).status);

        assertTrue(choose(1, 12));
        runDownloader(downloaderRequest(), null);
        assertTrue(cache.isCached(uri));
        assertEquals("[18, 19]", groups(1).toString());
        cache.setCacheProgress(uri, 5000);
        assertTrue(choose(1, 18));
        assertEquals(0, cache.getCacheItem(uri).progress);
        File file = new File(cache.getCachePath(uri));
        assertTrue(file.exists());
        assertTrue(choose(1, 19));
        waitFor(() -> !cache.isCached(uri));
        assertFalse(file.exists());

        assertTrue(choose(1, 11));
        runDownloader(downloaderRequest(), null);
        assertTrue(player.isPlaying());
        assertEquals("Track 5.2", player.getCurrentItem().title);
        assertFalse(player.isStreaming());
    }

    @Test
    public void aStreamWithoutStatusPageShowsItsOwnInfoAndIsNotAskedAgain() throws Exception {
        noStatusPage = true;
        launch(null);
        served(2);
        assertEquals("Live 5", trackInfo(2, R.id.title_text));
        assertNull(trackInfo(2, R.id.shoutcast_text));
        assertEquals("Live stream", trackInfo(2, R.id.description_text));
        rotate();
        served(2);
        assertEquals("Live 5", trackInfo(2, R.id.title_text));
        assertEquals(1, statusRequests.get());
    }
}
