/*
 * Runs one screen that lists a fixed audio playlist with play, pause, skip, seek, shuffle and
 * repeat controls, and drives a bound playback service, a bound download cache service and a
 * started playlist manager service. onCreate either builds the playlist straight from resource
 * arrays or asks the manager to load or expand it, and that answer comes back as a local broadcast
 * that replaces the playlist field and hands it to the playback service. onStart binds both
 * services and registers four local broadcast receivers, and onStop saves, unbinds and unregisters
 * them, so the views follow the services only while the screen is started. Button clicks and
 * context menu choices become intents or calls to the services, while a background sync task keeps
 * each row's cache status in step with the cache policy and the player. A track info dialog is
 * filled by loader tasks, and its texts survive recreation through the saved instance state.
 */
package com.almevio.straykids;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the six control buttons wired in onCreate, and as the playlist
 * adapter's item click and row context menu listener, so row taps reach onItemClick and row menus
 * reach onCreateContextMenu.
 */
public class Audio507999 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last swatch color, applied as the control bar background by onToolbarSwatchReady; it stays 0
     * until a swatch arrives.
     */
    private int toolbarColor;
    /**
     * Text last shown in the track title view through setTrackTitle. Other code compares it with
     * the no_track string to decide whether a new title may replace it, and it is saved and
     * restored with the instance state.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected. It stays set after a
     * disconnect and is cleared only in onDestroy, so callers test it for null rather than relying
     * on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the bindService result in onStart, not only once connected, so onStop also unbinds
     * a binding that has not connected yet.
     */
    private boolean cacheBound;
    /**
     * Null until the cache connection completes and again after onStop; while it is null the sync
     * task changes nothing, and the download entries fall back to intents or do nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Delivers and receives broadcasts inside this app only; all four receivers are registered on
     * it in onStart and removed in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is kept: startCacheSync cancels the previous one before starting the
     * next, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and filled by
     * onPrepareDialog each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is captured when the state is saved while the
     * dialog is up, applied after the description is filled in, and reset to 0 whenever new text
     * is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts of the info dialog sections. showTrackInfo sets them, onPrepareDialog shows each
     * section only when its text is non-empty, and all of them round-trip through the saved
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog. Non-null means a lookup is
     * pending; it is saved in the bundle, and onCreate treats a restored value like a showing info
     * dialog.
     */
    AudioItem gettingTrackItem;
    /**
     * Loader started for the pending lookup. Cancelling the progress dialog or destroying the
     * activity cancels it, while resetTrackInfo and showTrackInfo only drop the reference.
     */
    LoadTask trackInfoTask;
    /**
     * Stream URL whose info page lookup last failed. While a live stream's URL equals it,
     * onPrepareDialog skips the page lookup and shows empty stream info at once.
     */
    volatile String lastFailedUrl;
    /**
     * True when Playlist.isExpandable says the track list is built by the playlist manager; then
     * the list goes through the saved playlist file, the refresh action is shown, and onStop saves
     * the list.
     */
    private boolean playlistExpandable;
    /**
     * When true and no auto-play track is pending, the next point that has both a playlist and a
     * service starts track 0 and clears it; onCreate sets it false.
     */
    private boolean resumePending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null before the menu exists or after the refresh
     * item is removed; the refresh animation expands and collapses its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested while refreshItem was null, so onCreateOptionsMenu can
     * start it once the item exists. It is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and restored from
     * the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be on screen; the dialog's OK and cancel clear it,
     * and onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * This screen's list. Once onServiceConnected finds the service holding a matching list, this
     * field points at the service's object, so index and state changes are seen by both sides.
     */
    private Playlist playlist;
    private AudioCacheListener pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Argument passed to ColorNames.getName for the generic share text; -1 until onCreate sets it
     * from ColorNames.getDefault.
     */
    int appNameResId = -1;
    /**
     * Sound type code (1 ringtone, 2 notification, 3 alarm) and track index carried across the
     * permission dialogs, the system settings screen and the permission callback. -1 in either
     * means nothing is pending, and the paths that finish or drop a request reset both.
     */
    private int pendingPermissionCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast and created on first use; each mode message updates its text
     * instead of building a new toast.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, skip, time and title views, and for the shuffle and repeat icons
     * when their mode is on; applyToolbarTheme replaces this starting value during onCreate.
     */
    private int textColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons when their mode is off, derived from textColor by
     * applyToolbarTheme.
     */
    private int accentColor = -536870913;
    /**
     * serviceBound holds between onServiceConnected and a disconnect or onStop; serviceBinding
     * marks a bind that was started. onStart binds only when both are false and onStop unbinds
     * when either is true, so each bindService is matched by one unbindService.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu entries and the share action; each starts true, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the next blink tick shows the time label; flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch the views on
     * that thread; the track info results are delivered through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is consumed once, by
     * onServiceConnected or refreshPlaylistAdapter, whichever first runs with both a playlist and
     * a service present.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles this screen with the playback service on each bind. A non-empty service list that
     * matches this one is adopted, an empty or missing one receives this list, and a different
     * non-empty one is left playing untouched.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder is cast to ServiceBinder and the service is read from its
            // serviceReference; a null result leaves the later steps skipped by their audioService
            // checks.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes the controls from the service state found at bind time, before the
            // playlists are reconciled below.
            updatePlayerControls();
            // A paused service on this list restarts the blinking time label, since the Paused
            // broadcast that normally starts it can be missed while the receivers are
            // unregistered.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a list matching this one, the service's
                    // object replaces this.playlist, so both sides share one current index and
                    // state, and the adapter is pointed at that object too.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resets the service's pending seek and resume flag, the same two resets
                        // playTrack makes before starting a track.
                        audioService.pendingSeekPosition = 0;
                        audioService.setResumePlayback(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no list or an empty one, so it takes this screen's list with
                    // the same two resets.
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // Same rule as in refreshPlaylistAdapter: auto-play starts only on a stopped
                // service, or a paused one on another list, and the request is cleared either way.
                // Example: AutoPlayTrack 3 with a stopped service plays index 3, then
                // autoPlayTrack becomes -1 so a later adapter refresh does not play it again.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    resumePending = false;
                }
                else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
            // The indicators read the saved modes, so they show the right state even when the
            // service holds no list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Bound in onStart and unbound in onStop. On connect the cache service is pointed at its data
     * files and a sync runs, so the rows show current download states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // switchFile comes before checkCache, and the sync runs last; the sync task changes
            // nothing while audioCacheService is null, so it has to follow the assignment above.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.checkCache("Audio507999_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the binding state is cleared here; audioCacheService keeps its value until
            // onStop sets it to null.
            cacheBound = false;
            pendingTask = null;
        }
    };

    // Toggles the current time label to make it blink while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio507999.this.currentTimeView != null) {
                TextView textView;
                int visibility;
                // Shows the label with VISIBLE (0) or hides it with INVISIBLE (4); INVISIBLE keeps
                // the label's space, so the views beside it do not shift while it blinks.
                if (Audio507999.this.blinkVisible) {
                    textView = Audio507999.this.currentTimeView;
                    visibility = 0;
                }
                else {
                    textView = Audio507999.this.currentTimeView;
                    visibility = 4;
                }
                textView.setVisibility(visibility);
                // Flips after each tick, so the ticks alternate between shown and hidden.
                Audio507999.this.blinkVisible = !Audio507999.this.blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service, then posts itself again one second
     * later on the seek bar's queue while the service is playing. Once playback pauses or stops it
     * is not reposted until updatePlayerControls posts it again.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio507999.this.audioService != null) {
                if (Audio507999.this.seekBar != null) {
                    final int position = Audio507999.this.audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when no position is known. The label then shows 0:00,
                    // and the SeekBar clamps the -1 to its minimum.
                    if (position != -1) {
                        Audio507999.this.seekBar.setProgress(position);
                        Audio507999.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio507999.this.seekBar.setProgress(position);
                        Audio507999.this.setCurrentTimeText("0:00");
                    }
                    if (Audio507999.this.audioService.isPlaying()) {
                        Audio507999.this.seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Shows the current playlist in the list, scrolls back to the saved row, then serves a pending
     * auto-play or resume request. The first call creates the adapter with the row layout; later
     * calls hand the existing adapter the new playlist.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio507999));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // Activity-private preferences (mode 0); listIndex is written by savePlaybackState, and a
        // missing key scrolls to row 0.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // A one-shot auto-play request starts only when the service is stopped, or
                // is paused on a different playlist, so it never interrupts something already
                // playing. The request is cleared either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.resumePending = false;
            }
            else if (this.resumePending) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
                this.resumePending = false;
            }
        }
    }

    /**
     * Runs a fresh CacheSyncTask, cancelling one still running, so the cache entries follow the
     * cache policy and the playback state.
     */
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and both services through this reference when it runs on the
        // background thread.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Writes the first fully visible row, the playlist's player state name and its current index
     * to the activity preferences. It runs in onPause and before a refresh, and does nothing
     * before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 (RecyclerView.NO_POSITION) when no
            // row is fully shown, for example with an empty list, and row 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the caller goes
                    // on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the activity
     * preferences that hold the list row and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.almevio.straykids.AudioActivity", 0);
    }

    /**
     * The saved mode wins. Because getString defaults to OFF's name, the result is non-null
     * whenever the preferences exist, so the playlist, service and OFF fallbacks apply only if
     * getAudioPreferences returns null. A stored name that is no RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(audioPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode under the PLAYLIST_MODE key with SEQUENTIAL as default; for
     * example a stored "SHUFFLE" yields SHUFFLE before the playlist or service is consulted.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(audioPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to this list and to the service's list, updates the icon, saves the mode,
     * and shows text as a toast when it is non-empty; the options menu passes null for no toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String text) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders this list at once; switching to SEQUENTIAL only sets
            // the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only if there is no local list or hasSameOrder
            // reports that its order differs from the local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((this.playlist != null) ? (!servicePlaylist.hasSameOrder(this.playlist)) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    /**
     * Same flow as setPlaylistMode for the repeat mode: the service gets it through setRepeatMode,
     * this list through its field, and the value saved under REPEAT_MODE is what getRepeatMode
     * reads next.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    /**
     * SHUFFLE tints the icon with textColor to mark it on; SEQUENTIAL and any other value reset
     * the icon and tint it with accentColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * OFF and any unlisted value show the plain repeat icon in accentColor; ONE_TRACK swaps in the
     * repeat-one icon and ALL_TRACKS the plain icon, both tinted with textColor to mark them on.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * maxAge is the maximum age in milliseconds passed to the manager for the saved playlist file.
     * Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0.
     */
    private void loadPlaylist(final long maxAge) {
        // Asks the playlist manager service to read the saved playlist file; the answer arrives as
        // a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
        // PlaylistManagerReceiver expand the playlist instead.
        final Intent intent = new Intent("com.almevio.straykids.Audio507999.PlaylistManager.action.LOAD", null, this, Audio507999_PlaylistManager.class);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", "Audio507999_playlist.json");
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * The playlist goes to the manager through its static setCurrentPlaylist, not the intent, so
     * it is set before the service is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.almevio.straykids.Audio507999.PlaylistManager.action.SAVE", null, this, Audio507999_PlaylistManager.class);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", "Audio507999_playlist.json");
        Audio507999_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The test behind most control updates: true only when the service exists and its list matches
     * this screen's by isSameAs. While the service plays a different list, these controls stay
     * idle.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean hasPhoneRadio() {
        // A null TelephonyManager counts as having a radio; only PHONE_TYPE_NONE (0), as on
        // Wi-Fi-only devices, counts as none and hides the ringtone entry.
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; on older releases the write-settings
        // permission is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isCachedFilePresent(final String file) {
        // Reads the field once into a local, so onStop clearing it during a sync on the background
        // thread cannot change it between the null check and the path lookup. A null or empty name
        // or a missing service gives false.
        final AudioCacheService cacheService = this.audioCacheService;
        return cacheService != null && file != null && file.length() > 0 && new File(cacheService.getCachePath(file)).exists();
    }

    /**
     * itemIndex is the track index and ringtoneType the RingtoneManager type: 1 ringtone, 2
     * notification, 4 alarm. The checks run in order: external storage mounted, playlist present,
     * valid item, not a live stream, and a phone radio for type 1.
     */
    private void startSetRingtone(final int itemIndex, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Toast length 1 is LENGTH_LONG; the message names the sound type through
                        // getRingtoneTypeName.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), 1).show();
                    }
                    else if (!this.hasPhoneRadio() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                    else {
                        // The item itself, the playlist folder and the RingtoneManager type go to
                        // SetRingtoneService as intent extras.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.almevio.straykids.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.almevio.straykids.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.almevio.straykids.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), 1).show();
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which: -1 is BUTTON_POSITIVE and -2
     * BUTTON_NEGATIVE. Back or a tap outside calls cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First step when the app may not write system settings: remember the request, explain, and on
     * OK open the system screen for this package with request code 50. onActivityResult then
     * resumes through requestStoragePermissionAndSet; Cancel, Back or a tap outside drop the
     * request.
     */
    private void requestWriteSettingsAndSet(final int permissionCode, final int itemIndex) {
        this.pendingPermissionCode = permissionCode;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.almevio.straykids"));
                        Audio507999.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio507999.this.pendingPermissionCode = -1;
                        Audio507999.this.pendingItemIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio507999.this.pendingPermissionCode = -1;
                Audio507999.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * permissionCode is 1, 2 or 3 and doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound type to set. itemIndex is the track index.
     */
    private void requestStoragePermissionAndSet(final int permissionCode, final int itemIndex) {
        this.pendingPermissionCode = permissionCode;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -1: {
                                // Uses the stored code as the request code; it equals
                                // permissionCode unless another request replaced it meanwhile.
                                ActivityCompat.requestPermissions(Audio507999.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio507999.this.pendingPermissionCode);
                                return;
                            }
                            default: {
                                Audio507999.this.pendingPermissionCode = -1;
                                Audio507999.this.pendingItemIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio507999.this.pendingPermissionCode = -1;
                        Audio507999.this.pendingItemIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionCode);
            }
        }
        else {
            // Maps the menu codes to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2), 3 to TYPE_ALARM (4). Example: code 3 for track 5 calls
            // startSetRingtone with 5 and 4.
            switch (permissionCode) {
                case 1: {
                    this.startSetRingtone(itemIndex, 1);
                    break;
                }
                case 2: {
                    this.startSetRingtone(itemIndex, 2);
                    break;
                }
                case 3: {
                    this.startSetRingtone(itemIndex, 4);
                    break;
                }
            }
            this.pendingPermissionCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. A seed list with the
     * folder, the current modes and this class's name as id becomes the manager's current
     * playlist, the intent names the four arrays and asks for a save afterwards, and the refresh
     * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.almevio.straykids.Audio507999.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio507999_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio507999/playlist_948402_495624_507999";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Audio507999_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILES_RES_ID", R.array.Audio507999_track_files);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio507999_track_titles);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio507999_track_descriptions);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio507999_track_types);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", "Audio507999_playlist.json");
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * When the menu is not built yet the request is only recorded; onCreateOptionsMenu calls this
     * again once refreshItem exists.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
        }
        else {
            this.progressPending = true;
        }
    }

    /**
     * Clears the pending flag in every case, so a stop before the menu exists also cancels a
     * deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * Looks the view up once and caches it; unlike the seek bar and title view, onStop does not
     * clear this cache.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Puts progress back to zero, looking the seek bar up again if onStop dropped it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * The pause button shows only when playing is true and the service is playing this screen's
     * playlist. The buttons use GONE (8), so exactly one of them occupies the slot.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up again on each call
     * since onStop drops it. When this list is active it gets the track length as max, the
     * position, both time labels and, if needed, the title, and the position updater starts while
     * playing; otherwise every control shows the empty state with the no_track title.
     */
    private void updatePlayerControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, no text was set, or
                    // it shows no_track; playTrack drops the cached view so a newly started track
                    // gets its title here.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    String currentTime;
                    // A position of -1 is shown as progress 0 and "0:00", and a duration of -1
                    // also gives "0:00", so -1 never reaches TimeFormatter.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTimeText(currentTime);
                    final int duration = this.audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    else {
                        totalTime = "0:00";
                    }
                    this.setTotalTimeText(totalTime);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.positionUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on every call. Only user drags seek, and only while this
                // list is active, but the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio507999.this.audioService != null) {
                            if (Audio507999.this.isPlaylistActive()) {
                                Audio507999.this.audioService.seekTo(progress);
                            }
                            Audio507999.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                // Redraws the rows so they match the idle state.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the text in statusText before showing it, so later comparisons with no_track see it
     * even while the view cannot be found.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    private void startBlinking() {
        if (this.progressBlinker != null) {
            this.progressBlinker.start();
        }
    }

    /**
     * Skipped when the time label was never looked up; otherwise the blinking stops and the label
     * is made VISIBLE so it is not left hidden mid-blink.
     */
    private void stopBlinking() {
        if (this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list equals this.playlist, only its player state is copied
                // below. When it is some other list that does not match newPlaylist, the service
                // is left untouched.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's track: its list index is kept when that item is the
                    // service's current item; otherwise the current item is looked up in the new
                    // list by item, then by uri. Example: service item at index 4 of the old list,
                    // same uri at index 6 of the new one, so index 6 is set. An invalid index,
                    // such as -1, is not applied.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state in both remaining cases.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no playlist at all. pendingSeekPosition is reset to
            // 0 every time a playlist is handed to the service, as at the other hand-over points in
            // this class.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.pendingSeekPosition = 0;
        }
    }

    /**
     * Handles the control bar buttons by id. Play, pause and stop go to the service; previous and
     * next go to it only when this list is active, and otherwise just move this list's selection
     * and redraw, so a later Play starts from the new row.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.pendingSeekPosition = 0;
                // Play hands over this list and starts at its current index, or 0 without a list;
                // the action strings come from the service itself.
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                }
                else {
                    currentIndex = 0;
                }
                intent.putExtra("com.almevio.straykids.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (this.isPlaylistActive()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlaylistActive()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example a tap in
            // ONE_TRACK selects ALL_TRACKS and shows the repeating-all toast.
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(final int currentIndex) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (currentIndex < 0) {
            return;
        }
        this.playTrack(currentIndex);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Selects and starts a row. It needs both an adapter item at the index and a service; the list
     * is handed over with cleared seek and resume flags, and the play intent carries the index. If
     * the service is not bound, that same intent is used to bind and onServiceConnected refreshes
     * the controls; otherwise they are refreshed at once.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(currentIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.pendingSeekPosition = 0;
            this.audioService.setResumePlayback(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.almevio.straykids.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Dropping the cached title view makes updatePlayerControls write the new track's
            // title.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, 1);
                return;
            }
            this.updatePlayerControls();
        }
    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id carries the row
     * index, which onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share, 11 download and play, 12 download, 13 cancel download, 18 restart, 19 delete.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio; the notification and alarm entries do
            // not.
            if (this.ringtoneEnabled && this.hasPhoneRadio()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
            // Cache entries for a downloadable track: a cached file can be restarted or deleted, a
            // queued or running download cancelled, anything else downloaded.
            if (item != null && item.isDownloadable() && this.audioCacheService != null) {
                final CacheItem cacheItem = this.audioCacheService.getCacheItem(item.uri);
                if (cacheItem.cached) {
                    contextMenu.add(18, n, 0, R.string.audio_context_menu_restart);
                    contextMenu.add(19, n, 0, R.string.audio_context_menu_delete);
                }
                else if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
                    contextMenu.add(13, n, 0, R.string.audio_context_menu_cancel_download);
                }
                else {
                    contextMenu.add(11, n, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, n, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Maps the RingtoneManager types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1: {
                    resId = R.string.ringtone;
                    break;
                }
                case 2: {
                    resId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                }
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Decodes the group and row chosen in onCreateContextMenu. Groups 1 to 4 and 6 are handled in
     * the outer switch and the download and playback groups in the nested one; an item id of -1 or
     * an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Info request: the item is stored and progress dialog 3 shown; onPrepareDialog for that
        // dialog then starts the matching loader.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.gettingTrackItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        boolean changed = false;
        groups:
        switch (groupId) {
            // Each sound type needs write-settings access first, then storage permission; both
            // steps keep the type code and row in the pending fields.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionAndSet(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsAndSet(1, itemId);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionAndSet(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsAndSet(2, itemId);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionAndSet(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsAndSet(3, itemId);
                    }
                    return true;
                }
                break;
            }
            // Shares the row's text through a plain-text SEND intent; an empty text falls back to
            // the generic listening_to message.
            case 4: {
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = this.buildNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, ColorNames.getName(this, this.appNameResId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            default: {
                switch (groupId) {
                    // Download and play: a PendingIntent for the playback service carrying the row
                    // index, playlist id, manager prefix, title and a nested PendingIntent that
                    // reloads the playlist file is handed to the cache service as the autoplay
                    // intent. Without a bound cache service the same request goes out as a
                    // DOWNLOAD intent with AUTOPLAY set.
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                                // Fresh request codes from IdGenerator keep the two PendingIntents
                                // apart; PendingIntent matching ignores extras, so with flags 0 an
                                // equal code could return an earlier intent with its old extras.
                                final int requestCode = IdGenerator.next();
                                final Playlist playlist = this.playlist;
                                final String title = item.title;
                                final Intent playIntent = new Intent("com.almevio.straykids.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.almevio.straykids.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.almevio.straykids.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.almevio.straykids.extra.PLAYLIST_MANAGER_PREFIX", Audio507999_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.almevio.straykids.extra.TITLE", title);
                                }
                                final Intent loadIntent = Audio507999_PlaylistManager.createLoadIntent(this, "Audio507999_playlist.json");
                                playIntent.putExtra("com.almevio.straykids.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(item.uri, false, true, playPendingIntent);
                                        // This break leaves only the inner switch, so the path
                                        // still reaches the analytics calls and returns true.
                                        break;
                                    }
                                    final Intent downloadIntent = new Intent("com.almevio.straykids.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.almevio.straykids.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(downloadIntent);
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                return true;
                            }
                        }
                        break groups;
                    }
                    // Download only; the fallback intent sets AUTOPLAY false.
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadFile(item.uri);
                                    return true;
                                }
                                final Intent downloadIntent = new Intent("com.almevio.straykids.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.almevio.straykids.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                                return true;
                            }
                        }
                        break groups;
                    }
                    // Cancelling goes through the bound cache service; there is no intent fallback
                    // for it.
                    case 13: {
                        if (this.playlist != null && this.audioCacheService != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                this.audioCacheService.cancelDownload(item.uri);
                                return true;
                            }
                        }
                        break groups;
                    }
                    case 14:
                    case 15: {
                        this.playTrack(itemId);
                        break;
                    }
                    // Pause and stop act only when this screen's playlist is the one in the
                    // service and the item is its current track, so this menu cannot stop another
                    // list's playback.
                    case 16: {
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.pendingSeekPosition = 0;
                            this.audioService.setResumePlayback(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break groups;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.pendingSeekPosition = 0;
                            this.audioService.setResumePlayback(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break groups;
                    }
                    // Restart: the current track of the active list seeks to 0 and its cache
                    // progress is reset; any other row only has its cache progress reset, which
                    // needs the cache service. The rows redraw when something changed.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.pendingSeekPosition = 0;
                                this.audioService.setResumePlayback(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setCacheProgress(this.playlist.getItemUri(itemId), 0);
                                }
                                changed = true;
                            }
                            else if (this.audioCacheService != null) {
                                this.audioCacheService.setCacheProgress(this.playlist.getItemUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break groups;
                    }
                    // Delete goes to the bound cache service, or to the same service through a
                    // DELETE intent when it is not bound.
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteDownload(item.uri);
                                    return true;
                                }
                                final Intent deleteIntent = new Intent("com.almevio.straykids.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.almevio.straykids.extra.FROM_URI", item.uri);
                                this.startService(deleteIntent);
                                return true;
                            }
                        }
                        break groups;
                    }
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio507999_activity_title);
    }

    /**
     * Ignores null or empty messages; otherwise shows the text on the shared toast.
     */
    private void showToast(final String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", 0);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while info
     * loads; other ids go to the superclass. Both are built once here and refreshed by
     * onPrepareDialog on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 2: {
                // Inflated without a parent and kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio507999.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio507999.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the loader, clears the pending item and removes the dialog, so
                // no stale instance is kept.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio507999.this.trackInfoTask != null) {
                            Audio507999.this.trackInfoTask.cancel(true);
                            Audio507999.this.trackInfoTask = null;
                            Audio507999.this.gettingTrackItem = null;
                            Audio507999.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout that onCreate uses.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Share is pinned with SHOW_AS_ACTION_ALWAYS (2) when enabled, otherwise removed. The refresh
     * item is kept only when needRefreshAction is set, and an animation requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running info loader and drops the service reference before the base class tears
     * the activity down.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Menu actions for share, current track, stop, refresh and the mode choices. Shuffle choices
     * report false, and repeat choices report false without a playlist, so those also reach the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.share: {
                // Share text priority: the service's now playing text plus the URI of a remote
                // current item; else this list's current item through buildNowPlayingText; else
                // the generic message. Example: now playing "A" with a remote item "s.mp3" gives
                // listening_to with "A", then " s.mp3".
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, ColorNames.getName(this, this.appNameResId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Saves the visible row first, so the rebuilt list can scroll back to it in
            // refreshPlaylistAdapter.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Example: title "Song", album "Live", no artist, year "1999" and url "s.mp3" give "Song
     * (Live, 1999) s.mp3" inside the listening_to text. Without a title, the url alone is used.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Album, artist and year join with ", " inside one pair of parentheses in that
                // order; for example only artist "X" and year "2001" give "Song (X, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items add their URI after a space; local ones do not.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                trackText = title;
            }
            else {
                // With no title the URI alone is used, and with neither the text inside
                // listening_to is empty.
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, trackText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable list is refreshed on restart from the manager's recorded status: EXPANDED
        // expands again, SAVED reloads with a one-day limit, and other statuses change nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio507999_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the row and player state on every pause, so the list position survives leaving the
        // screen.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Fills a managed dialog just before it is shown: dialog 2 gets the stored texts, and dialog 3
     * starts the loader for gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Skipped while no info is meant to be shown or the view is missing, leaving the
                // dialog's previous contents.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    break;
                }
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                // Each optional section is a heading, a line and a text view, shown together with
                // VISIBLE (0) when its text is non-empty and hidden together with GONE (8)
                // otherwise, so empty sections take no space.
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                // Only a non-empty description leads to the saved scroll position being restored.
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                    break;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(0);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(0);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(0);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted to the scroll view so the scroll runs on a later message, after
                        // the view has taken in the new text.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio507999.this.trackInfoScrollY);
                            }
                        });
                    }
                    break;
                }
                break;
            }
            case 3: {
                final AudioItem gettingTrackItem = this.gettingTrackItem;
                // With no item to load, the dialog is removed, with a toast, on a later message
                // rather than inside its own prepare call.
                if (gettingTrackItem == null) {
                    if (this.handler != null) {
                        this.handler.post(new Audio507999TrackInfoErrorToast(this));
                    }
                    break;
                }
                // Live streams get an info page lookup only when their URL is not the last failed
                // one; a repeat shows empty stream info at once through showTrackInfo.
                if (gettingTrackItem.type.isLiveStream()) {
                    if (this.isNewFailedUrl(gettingTrackItem.uri)) {
                        this.gettingTrackItem = gettingTrackItem;
                        // A failed page is recorded by the listener, so the next request for the
                        // same stream skips the lookup.
                        final HtmlTrackInfoLoader htmlLoader = new HtmlTrackInfoLoader(new Audio507999StreamInfoListener(this, gettingTrackItem));
                        this.trackInfoTask = htmlLoader;
                        htmlLoader.execute(new String[] { gettingTrackItem.uri });
                        return;
                    }
                    this.showTrackInfo(gettingTrackItem, TrackInfo.empty());
                    return;
                }
                this.gettingTrackItem = gettingTrackItem;
                final Audio507999MetadataCallback loadCallback = new Audio507999MetadataCallback(this, gettingTrackItem);
                // Assets open a file descriptor under the playlist folder, or the fixed default
                // folder without a playlist; for example folder "F" and uri "a.mp3" open
                // "F/a.mp3". An empty folder leaves the uri unchanged.
                if (gettingTrackItem.isAsset()) {
                    final AssetInfoLoader assetLoader = new AssetInfoLoader(loadCallback);
                    this.trackInfoTask = assetLoader;
                    try {
                        String assetPath = gettingTrackItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : "Audio507999/playlist_948402_495624_507999";
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        assetLoader.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException ex) {
                        // An unreadable asset clears the pending load. Then the progress dialog is
                        // closed and the item's own title and description are shown.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio507999TrackInfoFallback(this, gettingTrackItem));
                        }
                        return;
                    }
                }
                // Any other item goes to FileInfoLoader with its uri.
                final FileInfoLoader fileLoader = new FileInfoLoader(loadCallback);
                this.trackInfoTask = fileLoader;
                fileLoader.execute(new String[] { gettingTrackItem.uri });
                return;
            }
        }
    }

    /**
     * Checks the radio choices matching the saved modes each time the menu opens; for example
     * ALL_TRACKS checks repeat_mode_all, while OFF or any unlisted value checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem shuffleChoice = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatChoiceId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatChoiceId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatSubMenu.findItem(repeatChoiceId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound codes from requestStoragePermissionAndSet, and 0 in
     * grantResults is PERMISSION_GRANTED. An empty result array, as after an interrupted prompt,
     * sets nothing. The pending fields are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingItemIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingItemIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingItemIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state and the refresh flags under the keys onCreate reads back. The
     * scroll offset is captured from the live view only while the dialog shows; otherwise that key
     * is not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Ends the finished track-info request without cancelling it, so it is neither saved nor
     * cancelled later.
     */
    void resetTrackInfo() {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
    }

    /**
     * The info dialog about to show new text opens at its top.
     */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * True for a non-null URL that differs from lastFailedUrl; a null URL never qualifies, so such
     * an item skips the page lookup.
     */
    private boolean isNewFailedUrl(final String url) {
        return url != null && !url.equals(this.lastFailedUrl);
    }

    /**
     * Takes a finished lookup's result. The pending fields are cleared at once, and the dialog
     * change is posted to the handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio507999.this.removeDialog(3);
                    // Only a result other than the shared TrackInfo.empty() object, compared by
                    // identity, counts as stream info. Then the title gets the stream's song title
                    // after a blank line, and the status text lists online or offline, current and
                    // unique listeners, peak, maximum and bitrate on separate lines.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            Audio507999.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        }
                        else {
                            Audio507999.this.trackInfoTitle = item.title;
                        }
                        Audio507999.this.trackInfoShoutcast = Audio507999.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + Audio507999.this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + lineSeparator
                                + Audio507999.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + lineSeparator
                                + Audio507999.this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + lineSeparator
                                + Audio507999.this.getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
                    }
                    else {
                        Audio507999.this.trackInfoTitle = item.title;
                        Audio507999.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked here, so their sections stay hidden; the
                    // description comes from the item.
                    Audio507999.this.trackInfoArtist = "";
                    Audio507999.this.trackInfoAlbum = "";
                    Audio507999.this.trackInfoYear = "";
                    Audio507999.this.trackInfoDescription = item.description;
                    Audio507999.this.trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog(2), since onPrepareDialog fills
                    // the views only while it is true.
                    Audio507999.this.showingTrackInfo = true;
                    Audio507999.this.showDialog(2);
                    Audio507999.this.isNewFailedUrl(item.uri);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Binds the playback service with a START intent, binds the cache service, registers each
        // receiver once and refreshes the controls. The receiver fields are null again after
        // onStop, so every start registers new receivers.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.almevio.straykids.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
            // Flag 1 is BIND_AUTO_CREATE, so binding creates the service if it is not running.
            this.bindService(intent, this.audioConnection, 1);
        }
        // The cache service is bound while the screen is shown; the download entries use it.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }
        if (this.audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.almevio.straykids.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.almevio.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.almevio.straykids.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.almevio.straykids.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.almevio.straykids.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.almevio.straykids.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.almevio.straykids.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.almevio.straykids.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.almevio.straykids.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.almevio.straykids.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.almevio.straykids.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.almevio.straykids.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.almevio.straykids.Audio507999.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.almevio.straykids.Audio507999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.almevio.straykids.Audio507999.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.almevio.straykids.Audio507999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.almevio.straykids.Audio507999.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Refreshes the controls at once from the service reference held now; the connection
        // callback refreshes them again once bound.
        this.updatePlayerControls();
    }

    @Override
    protected void onStop() {
        // Mirror of onStart: saves an expandable list unless the manager is busy saving or
        // expanding, cancels the sync, unbinds both services, unregisters all receivers and drops
        // the cached seek bar and title view so the next start finds them again.
        super.onStop();
        if (this.playlistExpandable && !Audio507999_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopBlinking();
        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        // Sets up views and listeners, restores saved state, reads the auto-play extra, then
        // chooses where the playlist comes from: the manager for an expandable list, the resource
        // arrays directly otherwise, or nothing new while the manager is already loading or
        // expanding, whose broadcast delivers it.
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio507999_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id; the stub is hidden
            // with GONE (8) if inflate returns null.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = ColorNames.getDefault(this);
        }
        boolean restoringTrackInfo;
        // Restores the fields written by onSaveInstanceState. A pending lookup counts as showing
        // info, which selects the zero max age below.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastFailedUrl = bundle.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.resumePending = false;
        // A load or expand already running in the manager is not started twice; its broadcast will
        // deliver the list.
        if (!Audio507999_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio507999_track_types, R.array.Audio507999_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Max age is one day (86400000 ms) on a normal start and 0 when the info dialog is
                // showing or a lookup was pending.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A list that needs no expansion is built here from the four resource arrays with
                // the saved modes and shown at once, without going through the playlist file.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Audio507999/playlist_948402_495624_507999";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio507999_track_files, R.array.Audio507999_track_titles, R.array.Audio507999_track_descriptions, R.array.Audio507999_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start the flags are computed here; after recreation the restored values
            // stand.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio507999_track_types, R.array.Audio507999_track_files);
            }
            if (Audio507999_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarTheme use the theme's colors; onToolbarSwatchReady later passes a
        // swatch text color.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int swatchTextColor) {
        // -1 means there is no swatch color, so the controls keep their background.
        // swatchTextColor is passed on to applyToolbarTheme.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(swatchTextColor);
    }

    /**
     * Sets textColor from the given color, or from the toolbar theme's primary color when given
     * -1, derives accentColor as the theme's inactive variant, and tints the controls. The shuffle
     * and repeat icons get accentColor here; updateShuffleIndicator and updateRepeatIndicator
     * retint them by mode. As an ARGB int, -1 is also opaque white, so a white text color is read
     * as none.
     */
    private void applyToolbarTheme(final int newTextColor) {
        if (newTextColor == -1) {
            final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            this.textColor = newTextColor;
        }
        // accentColor starts equal to textColor and stays so when the toolbar theme attribute is
        // missing.
        this.accentColor = this.textColor;
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.textColor);
        }
        final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.textColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.textColor);
        }
        final ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.textColor);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsAndSet. The
        // result code is not checked; canWriteSettings decides. With access granted and a request
        // pending the storage step follows, otherwise the request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionCode != -1 && this.pendingItemIndex != -1) {
                    this.requestStoragePermissionAndSet(this.pendingPermissionCode, this.pendingItemIndex);
                }
            }
            else {
                this.pendingPermissionCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio507999.parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static String getEventName() {
        // Builds "audio_event" from the activity type string.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Background pass that brings each row's cache entry in line with the cache policy and the
     * player. It reads the playlist and both services from the activity once, walks the items
     * until cancelled, and returns whether any entry changed so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio507999 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            final AudioCacheService cacheService = this.activity.audioCacheService;
            final AudioService audioService = this.activity.audioService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                final boolean keepCached = CachePolicy.isCacheEnabled();
                final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, and the samePlaylist checks below keep rows of this list from
                    // being marked as playing.
                    final AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.isAvailable(url)) {
                                final CacheItem cacheItem = cacheService.getCacheItem(url);
                                // Cached entries lose their flag when caching is off or the file
                                // is gone; downloaded but unflagged entries gain the flag when
                                // caching is on and the file exists, else drop to NONE. Example:
                                // caching on, status DOWNLOADED, file present gives setCacheFlag
                                // with true and changed becomes true.
                                if (cacheItem.cached) {
                                    if (!(keepCached && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        cacheService.setCacheFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (keepCached && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        cacheService.setCacheFlag(url, true);
                                    }
                                    else {
                                        cacheService.setCacheStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // With auto-download on, a queued remote item that is not a live
                                // stream starts downloading; a PLAYING or STREAMING entry that is
                                // not the service's current item becomes STOPPED.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    cacheService.setCacheStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the player; a stopped player leaves the entry as it is, and continue
                            // skips setting changed.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheStatus cacheStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheStatus = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else {
                                        cacheStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                cacheService.setCacheStatus(url, cacheStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cache flag rules run; player-related statuses are
                    // left alone.
                    final int size = playlist.size();
                    changed = false;
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            final String url = item.uri;
                            if (cacheService.isAvailable(url)) {
                                final CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (keepCached && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setCacheFlag(url, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        cacheService.setCacheFlag(url, true);
                                    }
                                    else {
                                        cacheService.setCacheStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Ignores every broadcast while this list is not the service's, so playback of another
            // list does not move these controls.
            if (!Audio507999.this.isPlaylistActive()) {
                return;
            }
            if ("com.almevio.straykids.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.almevio.straykids.extra.STATE");
                intent.getIntExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name. Preparing shows the title and
                // the pause button and zeroes the progress; Stopped resets and blanks a real
                // title; Playing rebuilds the controls, which also restarts the position updater;
                // Paused shows play and starts the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio507999.this.audioService != null) {
                            Audio507999.this.setTrackTitle(Audio507999.this.audioService.getNowPlayingText());
                        }
                        Audio507999.this.updatePlayPauseButtons(true);
                        Audio507999.this.stopBlinking();
                        if (Audio507999.this.seekBar != null) {
                            Audio507999.this.seekBar.setProgress(0);
                        }
                        Audio507999.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio507999.this.resetProgress();
                        Audio507999.this.updatePlayPauseButtons(false);
                        Audio507999.this.stopBlinking();
                        if (Audio507999.this.statusText != null && !Audio507999.this.statusText.equals(Audio507999.this.getString(R.string.no_track))) {
                            Audio507999.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio507999.this.updatePlayerControls();
                        Audio507999.this.updatePlayPauseButtons(true);
                        Audio507999.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio507999.this.updatePlayPauseButtons(false);
                        Audio507999.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The cache entries follow the player's state too.
                if (Audio507999.this.audioCacheService != null) {
                    Audio507999.this.startCacheSync();
                }
                final RecyclerView.Adapter adapter = Audio507999.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.almevio.straykids.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio507999.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    final int position = intent.getIntExtra("com.almevio.straykids.extra.SEEK_POSITION", 0);
                    Audio507999.this.seekBar.setProgress(position);
                    Audio507999.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.almevio.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.almevio.straykids.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and a real title is
                // shown, the new text is replaced by an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio507999.this.getString(R.string.no_track);
                }
                else if (Audio507999.this.audioService != null && Audio507999.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio507999.this.statusText != null && !Audio507999.this.statusText.equals(Audio507999.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio507999.this.setTrackTitle(nowPlayingText);
            }
            else if (!"com.almevio.straykids.broadcast.TRACK_CHANGED".equals(action) && "com.almevio.straykids.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.almevio.straykids.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio507999.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Every cache broadcast redraws the rows; a loaded cache or a file added or removed is
            // also synced again, a status change not, since the sync itself changes statuses.
            final RecyclerView.Adapter adapter = Audio507999.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (!"com.almevio.straykids.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction()) && Audio507999.this.audioCacheService != null) {
                Audio507999.this.startCacheSync();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.almevio.straykids.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.almevio.straykids.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Applies playlist manager results. LOADED and EXPANDED install the manager's current
            // playlist with the saved modes and hand it to the service when allowed; NOT_LOADED
            // falls back to expanding; ERROR with ERROR_EXPANDING stops the refresh animation.
            final String action = intent.getAction();
            final boolean loaded = "com.almevio.straykids.Audio507999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // Decided before this.playlist is replaced: the service takes the new list only if
                // it exists and holds no list or one matching the old list, so a different list in
                // the service is not replaced.
                if (Audio507999.this.audioService == null
                        || Audio507999.this.audioService.getPlaylist() != null && !Audio507999.this.audioService.getPlaylist().isSameAs(Audio507999.this.playlist)) {
                    updateService = false;
                }
                // The saved modes overwrite whatever modes the loaded list carries.
                final Playlist.RepeatMode repeatMode = Audio507999.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio507999.this.getShuffleMode();
                final Playlist currentPlaylist = Audio507999_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio507999.this.playlist = currentPlaylist;
                    Audio507999.this.playlist.repeatMode = repeatMode;
                    Audio507999.this.playlist.shuffleMode = shuffleMode;
                    Audio507999.this.syncServicePlaylist(Audio507999.this.playlist);
                    Audio507999.this.refreshPlaylistAdapter();
                    Audio507999.this.updateShuffleIndicator(Audio507999.this.getShuffleMode());
                    Audio507999.this.updateRepeatIndicator(Audio507999.this.getRepeatMode());
                    // The loaded list is written back to the playlist file right away.
                    Audio507999.this.savePlaylist();
                    if (updateService) {
                        Audio507999.this.audioService.setPlaylist(Audio507999.this.playlist);
                        Audio507999.this.audioService.pendingSeekPosition = 0;
                    }
                    Audio507999.this.updatePlayerControls();
                    if (Audio507999.this.audioService != null && Audio507999.this.isPlaylistActive()
                            && Audio507999.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio507999.this.startBlinking();
                    }
                }
            }
            else if ("com.almevio.straykids.Audio507999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list came back, so it is rebuilt from the resource arrays.
                Audio507999.this.expandPlaylist();
            }
            else if ("com.almevio.straykids.Audio507999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio507999.this.audioService == null
                        || Audio507999.this.audioService.getPlaylist() != null && !Audio507999.this.audioService.getPlaylist().isSameAs(Audio507999.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio507999.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio507999.this.getShuffleMode();
                final Playlist currentPlaylist = Audio507999_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio507999.this.playlist = currentPlaylist;
                    Audio507999.this.playlist.repeatMode = repeatMode;
                    Audio507999.this.playlist.shuffleMode = shuffleMode;
                    Audio507999.this.syncServicePlaylist(Audio507999.this.playlist);
                    Audio507999.this.refreshPlaylistAdapter();
                    Audio507999.this.updateShuffleIndicator(Audio507999.this.getShuffleMode());
                    Audio507999.this.updateRepeatIndicator(Audio507999.this.getRepeatMode());
                    if (updateService) {
                        Audio507999.this.audioService.setPlaylist(Audio507999.this.playlist);
                        Audio507999.this.audioService.pendingSeekPosition = 0;
                    }
                }
                // The animation stops even when no playlist came back.
                Audio507999.this.stopRefreshAnimation();
            }
            else if (!"com.almevio.straykids.Audio507999.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.almevio.straykids.Audio507999.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.almevio.straykids.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING changes the
                    // screen, by stopping the animation started in expandPlaylist.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio507999.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
