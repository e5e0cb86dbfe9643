/*
 * Drives AudioService, SetRingtoneService and BlinkTimer under Robolectric. It builds the service,
 * reaches it through the binder, and sends playback commands to onStartCommand. Playlists come
 * from a helper that sets up asset or remote tracks, and every MediaPlayer reports a duration of
 * 10,000 ms. A local broadcast receiver turns each broadcast into a short "ACTION:value" string in
 * heard, so the tests can compare whole sequences of events. lastPlayer follows the most recently
 * created player shadow, and the tests use it to fire completion and error callbacks.
 */
package com.almevio.straykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The asset folder passed to every playlist built here; the asset tracks open from track1.wav
     * inside it.
     */
    private static final String FOLDER = "Audio507996/playlist_948402_495624_507996";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is the last segment of the action, with ":" and the first value found added when
     * there is one, such as "STATE_CHANGED:Playing" or "POSITION_CHANGED:3000".
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Replaced each time the service creates a new MediaPlayer, so a test can check whether
     * resuming reused the same player.
     */
    private ShadowMediaPlayer lastPlayer;
    private AudioService service;

    @Before
    public void setUp() {
        // Every data source is given a duration of 10,000 ms and a preparation delay of 0, so
        // getDuration() returns 10000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction("com.almevio.straykids.broadcast." + action);
        filter.addAction(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so
                // "com.almevio.straykids.broadcast.TRACK_CHANGED" becomes "TRACK_CHANGED".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String value = intent.getStringExtra(AudioService.EXTRA_STATE);
                if (value == null) value = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                if (value == null) value = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                // A seek position takes the place of any string value found first, and it is
                // written out as decimal text.
                if (intent.hasExtra(AudioService.EXTRA_SEEK_POSITION))
                    value = "" + intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0);
                heard.add(value == null ? action : action + ":" + value);
            }
        }, filter);
        // A screen binds with START and reads the service through the binder.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        // The test calls the service through the instance held by the binder's reference, and not
        // through a context binding.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent("com.almevio.straykids.audio.action.START", null, app, AudioService.class))).serviceReference.get();
    }

    /**
     * An "asset" type gets track1.wav, and any other type gets a URL on port 18080 named by its
     * index; titles run T0, T1 and so on, and the same array is passed to expand twice.
     */
    private static Playlist playlist(String id, String... types) {
        String[] files = new String[types.length], titles = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            files[i] = "asset".equals(types[i]) ? "track1.wav" : "http://localhost:18080/" + i + ".wav";
            titles[i] = "T" + i;
        }
        return new Playlist.PlaylistExpander(id, FOLDER).expand(files, titles, titles, types).build();
    }

    /**
     * Passing -2 leaves out the track index extra; the idle afterwards delivers the broadcasts
     * that the command caused.
     */
    private void command(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index != -2)
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesResumesSeeksAndStopsATrackOfThePlaylist() {
        Playlist list = playlist("com.almevio.straykids.Audio507996", "asset", "remote");
        service.setPlaylist(list);
        assertTrue(service.isStopped());
        assertTrue(heard.isEmpty());

        command(AudioService.ACTION_PLAY, 1);
        // Playing index 1 reports the track change, then the now playing title, then Preparing and
        // then Playing, in that order.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:T1", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), heard);
        assertTrue(service.isPlaying() && service.hasTrack() && service.isStreaming());
        assertEquals(10000, service.getDuration());
        assertSame(list.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, list.playerState);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification opens the screen whose class name is the playlist id, and it marks the
        // intent as coming from the notification.
        assertEquals("com.almevio.straykids.Audio507996", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        heard.clear();
        command(AudioService.ACTION_PAUSE, -2);
        ShadowMediaPlayer player = lastPlayer;
        // Sought while paused: a playing ShadowMediaPlayer's position runs with the fake clock, which
        // a frame drawn meanwhile (another test's leftover work) moves on by Robolectric's 15 ms.
        service.seekTo(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, service.getCurrentPosition());
        command(AudioService.ACTION_PLAY, 1);
        // Resuming after a pause reuses the paused player instead of creating a new one.
        assertSame(player, lastPlayer);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(Arrays.asList("STATE_CHANGED:Paused", "POSITION_CHANGED:3000", "STATE_CHANGED:Playing"), heard);

        heard.clear();
        command(AudioService.ACTION_STOP, -2);
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), heard);
        // After a stop, the position reads -1 and no current item is left.
        assertEquals(-1, service.getCurrentPosition());
        assertNull(service.getCurrentItem());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The asset track opens under the playlist's folder.
        command(AudioService.ACTION_PLAY, 0);
        assertTrue(service.isPlaying() && !service.isStreaming());
    }

    @Test
    public void movesOnByTheRepeatModeWhenATrackEnds() {
        // Three remote tracks; finishing track 1 moves on to track 2, and playback continues.
        Playlist list = playlist("p", "remote", "remote", "remote");
        service.setPlaylist(list);
        command(AudioService.ACTION_PLAY, 1);
        lastPlayer.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With ALL_TRACKS, finishing the last track, index 2, wraps around to index 0.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        lastPlayer.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getCurrentIndex());

        // With ONE_TRACK, a finished track plays again and the index stays at 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        lastPlayer.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        // NEXT and PREVIOUS still move by one track while ONE_TRACK is set.
        command(AudioService.ACTION_NEXT, -2);
        assertEquals(1, list.getCurrentIndex());
        command(AudioService.ACTION_PREVIOUS, -2);
        assertEquals(0, list.getCurrentIndex());

        // With OFF, finishing the last track stops playback and sends only a Stopped state.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command(AudioService.ACTION_PLAY, 2);
        heard.clear();
        lastPlayer.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), heard);
    }

    @Test
    public void aPlayerErrorOrAnUnreadableAssetStopsWithAnError() {
        Playlist list = playlist("p", "remote");
        service.setPlaylist(list);
        command(AudioService.ACTION_PLAY, 0);
        heard.clear();
        // The numbers are MediaPlayer's MEDIA_ERROR_UNKNOWN (1) and MEDIA_ERROR_IO (-1004); the
        // service stops and builds its message from the track title.
        lastPlayer.invokeErrorListener(1, -1004);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR:Unable to play T0"), heard);
        assertFalse(service.hasTrack());

        service.setPlaylist(playlist("q", "asset"));
        // Pointing the folder at a name that does not exist makes the asset track unreadable.
        service.getPlaylist().folder = "missing";
        heard.clear();
        command(AudioService.ACTION_PLAY, 0);
        assertTrue(service.isStopped());
        assertEquals("ERROR:Unable to play T0", heard.get(heard.size() - 1));
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItFirstAndPlaysTheCachedCopy() throws Exception {
        service.setPlaylist(playlist("p", "remote"));
        Intent load = new Intent("load").setPackage(app.getPackageName());
        // A PLAY for a playlist that is not the current one carries a PendingIntent to load that
        // playlist and the index to play once it arrives.
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "saved")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 7, load, 0));
        service.onStartCommand(play, 0, 1);
        // The service fires the load intent and stays stopped until the playlist arrives.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // A loaded playlist with a different id does not start the pending PLAY.
        AudioService.onPlaylistLoaded(playlist("other", "remote"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());

        // The download has put the track into the cache, so its cached copy plays.
        Playlist saved = playlist("saved", "remote", "remote");
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setTempFileName(saved.getItemUri(1), "b.wav");
        cache.setCached(saved.getItemUri(1), true);
        File copy = new File(cache.getPath(saved.getItemUri(1)));
        copy.getParentFile().mkdirs();
        copy.createNewFile();
        // Registered under the service's cache file name, so the service finds the cached copy for
        // track 1.
        AudioCacheService.registerCache(AudioService.CACHE_FILE, cache);
        AudioService.onPlaylistLoaded(saved);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(saved, service.getPlaylist());
        assertEquals(1, saved.getCurrentIndex());
        assertTrue(service.isPlaying() && !service.isStreaming());
        // The player was given the cached file's path and not the remote URL.
        assertEquals(DataSource.toDataSource(copy.getPath()), lastPlayer.getDataSource());
        // Resets the registration so that later tests do not see this map.
        AudioCacheService.registerCache(AudioService.CACHE_FILE, null);
    }

    @Test
    public void setsARingtoneFromAnAssetTrackAndAnswersErrorForAnUnreadableOne() {
        Playlist list = playlist("p", "asset");
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, list.getItem(0))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        // Puts the Media class in the place of the content provider for the "media" authority, so
        // the service's insert ends up in Media.values.
        Robolectric.setupContentProvider(Media.class, "media");
        SetRingtoneService ringtones = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        ringtones.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("RINGTONE_SET"), heard);
        // The alarm setting holds the URI that Media.insert returned: the external audio media URI
        // with "1" appended.
        assertEquals("content://media/external/audio/media/1", Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
        assertEquals(Boolean.TRUE, Media.values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The file named by the DATA column holds 8044 bytes.
        assertEquals(8044, new File(Media.values.getAsString(MediaStore.MediaColumns.DATA)).length());

        heard.clear();
        // Using the same intent with a missing folder produces only an ERROR broadcast, and no
        // RINGTONE_SET.
        ringtones.onHandleIntent(intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "missing"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR"), heard);
    }

    /** Stands for the system's media provider: keeps the values of the last insert. */
    public static class Media extends ContentProvider {
        /**
         * Static, so the test can read what the instance built by Robolectric stored.
         */
        static ContentValues values;
        @Override public boolean onCreate() { return true; }
        /**
         * Returns the given URI with "1" appended as a path segment, so the ID of every insert
         * reads as 1.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { values = v; return Uri.withAppendedPath(uri, "1"); }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void theBlinkTimerTicksOnTheMainThreadUntilStopped() {
        // An array, so that the lambda can change the count.
        int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
        // A stop before any start and a second start are both part of the sequence that the count
        // of 3 ticks in 1600 ms of fake time has to match.
        timer.stop();
        timer.start();
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600));
        assertEquals(3, ticks[0]);
        timer.stop();
        // 2000 ms more of fake time after stop() adds no ticks.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
        assertEquals(3, ticks[0]);
    }
}
