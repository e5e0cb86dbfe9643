/*
 * Screens start it with command intents handled in onStartCommand. Playlist managers call its
 * static hooks from worker threads through the volatile instance, and those hooks move to the main
 * looper before touching any state. A PLAY for a playlist it does not hold waits in pendingPlay
 * until onPlaylistLoaded delivers the playlist with the matching id. Each track gets a fresh
 * MediaPlayer in play, and the prepared, completion and error callbacks drive the state that
 * setState copies into the playlist, the local broadcasts and the foreground notification. Whether
 * a pause can be resumed at once depends on the prepared flag.
 */
package com.almevio.straykids;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the Playlist it shares with a screen through MediaPlayer. Screens bind it (binding never
 * starts playback) and send it the PLAY, PAUSE, STOP, PREVIOUS and NEXT commands; it answers with
 * local broadcasts. While a track is preparing or playing it runs in the foreground, and its
 * notification reopens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Paused can follow Preparing as well as Playing, so a paused track may not be prepared yet;
     * resume checks the prepared flag for this reason.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public static final String ACTION_PLAY = "com.almevio.straykids.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.almevio.straykids.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.almevio.straykids.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.almevio.straykids.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.almevio.straykids.audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = "com.almevio.straykids.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.almevio.straykids.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.almevio.straykids.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.almevio.straykids.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.almevio.straykids.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.almevio.straykids.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.almevio.straykids.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.almevio.straykids.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.almevio.straykids.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.almevio.straykids.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.almevio.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.almevio.straykids.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.almevio.straykids.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_service";
    /**
     * One id for the foreground notification, so each move to Preparing or Playing replaces the
     * same notification.
     */
    private static final int NOTIFICATION_ID = 1;
    // The cache every screen switches AudioCacheService to; its map stays registered by this name.
    static final String CACHE_FILE = "audio_cache.dat";

    // The running instance, for the playlist managers' static calls.
    private static volatile AudioService instance;

    /** Position (ms) the next prepared track starts at while resume is on; 0 = its beginning. */
    public int pendingSeekPosition;
    /**
     * Set by setResumePlayback; while it is off, onPrepared ignores pendingSeekPosition.
     */
    private boolean resumePlayback;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True from onPrepared until the next releasePlayer; the getters and seekTo check it so they
     * never query a MediaPlayer that is still preparing or already released.
     */
    private boolean prepared;
    /**
     * True when the current remote track has no cached file and plays from its network address.
     */
    private boolean streaming;
    private String nowPlayingText;
    /**
     * Taken from the last PLAY (0 when absent) and sent with every state broadcast.
     */
    private int playerType;
    // A PLAY that waits for its playlist to be loaded by the playlist's manager.
    private Intent pendingPlay;

    /**
     * Main-looper handler; the static hooks post their work here instead of running it on the
     * managers' worker threads.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist from Android 8.0, where the notification for startForeground needs one;
        // low importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Set last, after handler and broadcastManager, because the static hooks read both through
        // it.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so manager calls that arrive during teardown find no service.
        instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action and matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Each PLAY drops an earlier wait, so only the newest request is played once its
            // playlist loads.
            pendingPlay = null;
            // A load happens only when both the id and the load intent are given and the id
            // differs from the held playlist; otherwise the request is served from the current
            // playlist.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: its manager loads it first and onPlaylistLoaded plays it.
                pendingPlay = intent;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The manager can no longer be reached, so nothing is left waiting.
                    pendingPlay = null;
                }
            } else {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                AudioItem item = playlist != null ? playlist.getItem(index) : null;
                // Paused on index 3, a PLAY with index 3 or with no index resumes, and a PLAY with
                // index 5 starts track 5 from its beginning; when not paused, a PLAY without an
                // index starts index 0.
                if (state == PlaybackState.Paused && currentItem != null && (index == -1 || (item != null && currentItem.uri.equals(item.uri)))) {
                    resume();
                } else {
                    play(index == -1 ? 0 : index);
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing MediaPlayer is paused; while preparing, the Paused state alone keeps
            // onPrepared from starting it.
            if (state == PlaybackState.Playing)
                player.pause();
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing)
                setState(PlaybackState.Paused);
        } else if (ACTION_STOP.equals(action)) {
            pendingPlay = null;
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // A manual advance wraps even under repeat OFF: with three tracks in sequence and
                // index 2 current, NEXT plays index 0.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // previous wraps the other way, so PREVIOUS on the first track plays the last.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it; a screen's next command
        // starts it again.
        return START_NOT_STICKY;
    }

    /** Called by a playlist manager on its worker thread once it has loaded a playlist. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once, so the posted Runnable keeps this instance even if onDestroy clears the field
        // meanwhile.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent play = service.pendingPlay;
                    // A loaded playlist whose id differs from the waiting PLAY's, or one that
                    // arrives while no PLAY waits, is ignored.
                    if (play != null && loaded.id != null && loaded.id.equals(play.getStringExtra(EXTRA_PLAYLIST_ID))) {
                        service.pendingPlay = null;
                        service.setPlaylist(loaded);
                        // The index defaults to 0 here, so a PLAY without an index starts the
                        // first track.
                        service.play(play.getIntExtra(EXTRA_TRACK_INDEX, 0));
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager on its worker thread once it has rebuilt a playlist; the
     * argument is the playlist as it was before. A stopped service lets go of its copy of that
     * playlist, so a screen that binds later hands over the rebuilt one instead of adopting it.
     */
    public static void onPlaylistExpanded(final Playlist old) {
        final AudioService service = instance;
        if (service != null && old != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a stopped service holding a playlist with that id drops it; while a
                    // track is preparing, playing or paused, the old copy stays in use.
                    if (service.state == PlaybackState.Stopped && service.playlist != null && old.id != null && old.id.equals(service.playlist.id))
                        service.playlist = null;
                }
            });
        }
    }

    private void play(int index) {
        // The previous player is released first, so at most one MediaPlayer exists and prepared
        // and streaming start out false for the new track.
        releasePlayer();
        // An invalid index includes the -1 that Playlist.advance leaves after the last track under
        // repeat OFF, which is how completion ends playback.
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // An item without a title shows its URI instead.
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        // The track and text broadcasts go out before the Preparing state, so receivers already
        // know which track is being prepared.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        // The stream type is set before preparing, since MediaPlayer takes it only before prepare.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Assets are opened relative to the playlist folder when it is set.
                String path = currentItem.uri;
                // Folder "tracks" with URI "intro.mp3" opens "tracks/intro.mp3"; without a folder
                // the URI itself is the asset path.
                if (playlist.folder != null && playlist.folder.length() > 0)
                    path = playlist.folder + "/" + path;
                // The offset and length select the track inside the asset file; the descriptor is
                // closed once setDataSource returns.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                String cachedPath = getCachedPath(currentItem.uri);
                streaming = cachedPath == null;
                player.setDataSource(streaming ? currentItem.uri : cachedPath);
            }
            // Preparation runs asynchronously; onPrepared or onError carries on from here.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** The path of the cached copy of a remote file, or null when AudioCacheService holds none. */
    static String getCachedPath(String uri) {
        // Returns null when AudioCacheService has no map registered under CACHE_FILE.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        String path = cache != null && cache.isCached(uri) ? cache.getPath(uri) : null;
        // A map entry whose file is gone counts as not cached, so the track is streamed instead.
        return path != null && new File(path).exists() ? path : null;
    }

    private void resume() {
        // If the track is not yet prepared, the state goes back to Preparing so that onPrepared
        // starts it when preparation ends.
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    private void stop() {
        releasePlayer();
        // nowPlayingText is kept, so fail can still name the track after stopping.
        currentItem = null;
        if (state != PlaybackState.Stopped)
            setState(PlaybackState.Stopped);
        // Ends the started service; it keeps running while screens are bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Both flags are reset even when there is no player, so a stop or a failed play never
        // leaves stale flags behind.
        prepared = false;
        streaming = false;
    }

    private void fail() {
        // The message is built before stop, and the error is sent after stop's broadcast, so
        // receivers see Stopped first and then the error.
        String message = getString(R.string.audio_service_error, nowPlayingText);
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The seek happens only with resume on and a positive position; the reset below makes the
        // position apply to this one track.
        if (resumePlayback && pendingSeekPosition > 0)
            mp.seekTo(pendingSeekPosition);
        pendingSeekPosition = 0;
        // A pause that came while preparing keeps the track paused.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist moves on by its repeat mode and play order; past the end nothing plays.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        play(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist keeps its own copy of the state, so anyone holding that playlist object
        // sees it too.
        if (playlist != null)
            playlist.playerState = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            // Paused drops foreground status but leaves the notification on screen.
            stopForeground(false);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        // The playlist's id is the class name of its screen.
        Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Only stores the playlist; playback neither starts nor stops. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getCurrentPosition() {
        // -1 while nothing is prepared, as with getDuration below.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean hasTrack() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // Also needs a live player, so it reports false after a stop.
        return player != null && streaming;
    }

    public void seekTo(int position) {
        // On a player that is not prepared the call does nothing and no position is broadcast.
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** When on, the next prepared track starts at pendingSeekPosition instead of its beginning. */
    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
