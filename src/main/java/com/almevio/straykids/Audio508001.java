package com.almevio.straykids;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * The activity passes itself three times to PlaylistAdapter in refreshPlaylistAdapter: as its
 * click listener, as the row click listener, and as the listener that builds a row's context menu.
 * onContextItemSelected then decodes the entries that listener creates.
 */
public class Audio508001 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Keys for the instance-state Bundle. onSaveInstanceState writes under these keys and onCreate
     * reads them back, so renaming one key on only one side silently loses that value after a
     * rotation or process restart.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * The Bundle key under which lastBadHtml is saved and restored. The key is used as it stands
     * on both sides.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";

    /**
     * Obtained in onCreate before onStart registers anything, because every receiver below is
     * registered with, and unregistered from, this local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field doubles as its registration flag: it is non-null only between
     * registration in onStart and unregistration in onStop, which keeps either step from running
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The cache reconciliation currently running, if any. syncCache cancels the previous one
     * before starting a new one, and onStop cancels it and clears the field.
     */
    private SyncCacheTask syncTask;

    /**
     * The content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it, so it stays null until dialog 2 has
     * been created once.
     */
    private View trackInfoView;
    /**
     * The vertical scroll offset of the track info text. It is saved and restored across restarts
     * and reapplied in a posted scrollTo, and new info resets it to 0 so that it opens at the top.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means a fetch is pending. It is saved as a
     * Parcelable so that onCreate can treat a restart in the middle of a fetch as track info in
     * progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader. onDestroy and the progress dialog's cancel listener cancel it, and
     * showTrackInfo clears it once the result is in.
     */
    LoadTask trackInfoTask;
    /**
     * isNewBadHtml compares a live stream's URI with this value. When the two are equal,
     * onPrepareDialog shows empty info straight away instead of starting an HTML loader. It is
     * volatile because it can be read from threads other than the main one.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays describe an expandable playlist. Such a playlist goes through the
     * manager service and is saved in onStop and rechecked in onRestart, while a non-expandable
     * one is built from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the service and the playlist are ready, checked in
     * onServiceConnected and refreshPlaylistAdapter. onCreate sets it to false.
     */
    private boolean autoPlayPending;
    private String statusText;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is true only
     * for expandable playlists and survives restarts through the Bundle.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to start the refresh spinner that arrived before the refresh menu item
     * existed. onCreateOptionsMenu starts the spinner once the item exists, and
     * stopRefreshProgress clears the flag.
     */
    private boolean progressStarted;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu is created or when the refresh item was
     * removed. The spinner methods only touch the menu when it is non-null.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear it,
     * and it is saved so that a restart restores the dialog state along with the scroll offset.
     */
    boolean showingTrackInfo;


    /**
     * bindRequested is set as soon as bindService is called, and serviceBound only once the
     * connection arrives. onStop unbinds when either is set, so a bind that is still in flight is
     * released as well.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches, all true here. They decide which context menu entries and which share
     * option appear, and they are checked again when an action is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;
    /**
     * The phase of the time blink. The value is flipped on every tick after it has been applied.
     */
    private boolean blinkVisible = false;
    /**
     * Holds what bindService returned, so a bind the system refuses leaves it false and onStop
     * does not unbind. It is also cleared when the service disconnects.
     */
    private boolean cacheBound;

    /**
     * Read from the binder in onServiceConnected and set to null in onDestroy. Almost every
     * control path checks it for null, because clicks and broadcasts can arrive before the
     * connection does.
     */
    private AudioService audioService;
    /**
     * Created on the main thread together with the activity, so the Runnables posted by the track
     * info paths run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The activity's playlist. After onServiceConnected it may be the very instance the service
     * holds, so changes to the index or the modes made through either reference are shared.
     */
    private Playlist playlist;
    private AudioCacheService cacheService;

    // Toggles the current time display while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // On each timer tick the current time label is shown or hidden according to
            // blinkVisible, and then the phase is flipped. The result is a blinking time label
            // while the service reports the track as paused.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Looked up again in each updateControls call and cleared in onStop, so a view from a stopped
     * activity is not updated after the layout changes.
     */
    private SeekBar seekBar;

    private int toolbarColor;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Filled from ColorNames.getDefault only when it is still -1. Its name from ColorNames.getName
     * goes into share text when no track text is available.
     */
    int fallbackStationId = -1;
    /**
     * A pending ringtone, notification or alarm action (1, 2 or 3) and the row it applies to,
     * carried across the settings screen and the permission dialogs. -1 in both means no request
     * is pending.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener interrogator;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one already
     * showing instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * The control colors. Both start as a translucent white default until applyThemeColors
     * replaces them with the theme or swatch color and its inactive variant.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * The display rotation recorded in onCreate, -1 until then.
     */
    private int displayRotation = -1;
    /**
     * The track index from the launching intent's AutoPlayTrack extra, -1 when there is none. The
     * first place that has both a service and a playlist plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Static, so this flag is shared by every instance of the activity.
     */
    private static boolean isActivityDestroyed = true;
    /**
     * A static helper that isParentReachable queries with this activity.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Builds the UI and restores saved state, then picks the playlist path: when the manager is
     * idle an expandable playlist is requested from the manager and a static one is built right
     * here, and when the manager is already busy its result is awaited. Receivers are not
     * registered yet, so every result from the manager is handled only after onStart.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio508001_activity_title);
        // The music controls are inflated from a ViewStub. Because the inflated id is NO_ID, the
        // inflated root keeps the id from its own layout, and if inflation yields nothing the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set click listeners for view buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler. It is dereferenced without a null check, and the
        // adapter is attached later in refreshPlaylistAdapter once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackStationId == -1) {
            fallbackStationId = ColorNames.getDefault(this);
        }

        // Set when track info was shown or being fetched before the restart
        boolean trackInfoPending;
        if (state != null) {
            trackInfoPending = state.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = state.getString(LAST_BAD_HTML);
            // A restored pending item means the fetch was interrupted, so trackInfoPending is
            // forced true even when dialog 2 was not yet showing.
            pendingTrackItem = state.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = state.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = state.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = state.getString(TRACK_INFO_ARTIST);
            trackInfoYear = state.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = state.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = state.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = state.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The title text is reapplied right away, so the label shows its old text before the
            // service reconnects.
            statusText = state.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStarted = state.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = state.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = state.getBoolean(PLAYLIST_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack asks for a specific row to start once the service and the playlist are
            // both available, and -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Prepare the playlist
        if (!Audio508001_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is not loading or expanding one. An expandable playlist is loaded
            // asynchronously through the manager service; a static one is built here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio508001_track_types, R.array.Audio508001_track_files);
            if (playlistExpandable) {
                // Show the refresh action
                needRefreshAction = true;
                // Accept a saved playlist up to a day old unless track info is being shown or fetched
                loadPlaylistIfStale((!showingTrackInfo && !trackInfoPending) ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // Static playlist; create it synchronously
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The asset folder of this playlist. expandPlaylist uses the same path, and
                // onPrepareDialog falls back to it when it builds an asset path without a
                // playlist.
                expander.folder = "Audio508001/playlist_948402_495624_508001";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Audio508001_track_files, R.array.Audio508001_track_titles,
                        R.array.Audio508001_track_descriptions, R.array.Audio508001_track_types);
                // The static playlist takes its shuffle and repeat modes from the saved
                // preferences and its id from the class name. isSameAs comparisons with the
                // service's playlist depend on that id.
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleModeSetting();
                loaded.repeatMode = getRepeatModeSetting();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is busy. On a fresh start the flags are computed here, while after a
            // restart they were already restored from the Bundle.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio508001_track_types, R.array.Audio508001_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio508001_PlaylistManager.isExpanding(this)) {
                // During an expansion the refresh spinner is started. If the menu does not exist
                // yet, the request is remembered in progressStarted.
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch color has arrived yet, so applyThemeColors derives the colors from
        // the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A deferred ad load fills the same content ad container that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds both services and registers the four receivers, each only when it is not already bound
     * or registered, then refreshes the controls. Until onServiceConnected runs, updateControls
     * may see no service and reset the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Check podcast preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind service if it is not already bound
        if (!serviceBound && !bindRequested) {
            // Bind to existing or create new service
            bindRequested = true;
            // The START action with PLAYER_TYPE 0 is both the bind intent and the first command to
            // the service. BIND_AUTO_CREATE creates the service when it is not running.
            Intent startIntent = new Intent("com.almevio.straykids.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which the rows' cache entries use.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive playback status and position change messages
        if (audioServiceReceiver == null) {

            // Broadcast from AudioService about state changes
            IntentFilter filter = new IntentFilter(
                    "com.almevio.straykids.broadcast.STATE_CHANGED");

            filter.addAction("com.almevio.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.almevio.straykids.broadcast.POSITION_CHANGED");
            filter.addAction("com.almevio.straykids.broadcast.TRACK_CHANGED");
            filter.addAction("com.almevio.straykids.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver is created fresh here and kept in its field so onStop can unregister
            // exactly that instance.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register to receive messages from the SetRingtoneService
        if (ringtoneReceiver == null) {

            // Broadcast from service marking completion
            IntentFilter filter = new IntentFilter(
                    "com.almevio.straykids.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.almevio.straykids.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register to receive messages from the PlaylistManager
        if (playlistReceiver == null) {

            // Broadcast from service indicating loaded, not loaded, saved, or expanded
            IntentFilter filter = new IntentFilter(
                    "com.almevio.straykids.Audio508001.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.almevio.straykids.Audio508001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.almevio.straykids.Audio508001.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.almevio.straykids.Audio508001.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.almevio.straykids.Audio508001.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Register to receive messages from the AudioCacheService
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.straykids.AudioCache.broadcast.LOADED");
            filter.addAction("com.almevio.straykids.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.almevio.straykids.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.almevio.straykids.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.almevio.straykids.AudioCache.broadcast.DELETED");
            filter.addAction("com.almevio.straykids.AudioCache.broadcast.ERROR");
            filter.addAction("com.almevio.straykids.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            // Cache broadcasts cover loading, downloading, downloaded, already cached, deleted,
            // error and status changes, and every one of them redraws the rows.
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        updateControls();
    }

    /**
     * Undoes onStart in reverse: the playlist is saved when needed, then the sync is cancelled,
     * both services are unbound, the receivers are unregistered and the cached views are dropped.
     * Leaving a receiver registered would keep this activity alive and let it touch dead views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is still saving or
        // expanding. The running job will write the file itself, and a second save could race it.
        if (playlistExpandable && !Audio508001_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache sync task
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || bindRequested) {
            // Unbind from the service
            unbindService(serviceConnection);
            // Both flags are reset so the next onStart binds again.
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister from audio status messages
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister from messages from the SetRingtoneService
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister from messages from the PlaylistManager
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Unregister from messages from the AudioCacheService
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The blink is stopped and the cached views are released, so the next start looks them up
        // from the current layout.
        stopTitleBlink();
        titleView = null;
        seekBar = null;

        // Also clears progressStarted, so a spinner request does not outlive the stop.
        stopRefreshProgress();
    }

    @Override
    protected void onPause() {
        // Each pause stores the list scroll position and the playback index through
        // savePlaybackState, so refreshPlaylistAdapter can scroll back to the same row later.
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * After coming back from stopped, an expandable playlist is rechecked against the manager's
     * recorded status: EXPANDED expands again, and SAVED reloads the file when it is older than
     * 86,400,000 ms, one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio508001_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Restored in onCreate
        super.onRestoreInstanceState(state);
    }

    /**
     * Writes every field that onCreate restores. The scroll offset is taken from the live dialog
     * view only while dialog 2 is showing, and otherwise the last stored offset is not written at
     * all.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Remember the scroll position of the track info dialog
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressStarted);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A toolbar color of -1 means none was supplied, so the controls keep their background. The
     * swatch is always passed to applyThemeColors, where -1 selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbar, int swatch) {
        if (toolbar != -1) {
            toolbarColor = toolbar;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio508001_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The info loader is cancelled and the pending item dropped, so a late result does not reach a
     * destroyed activity. audioService is cleared only here, so it survives onStop and onStart.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the control buttons. Play and pause are always sent to the service as intents, while
     * previous and next are sent to the service only when it is playing this activity's playlist;
     * otherwise they move this playlist's index without starting anything.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play, using the same playlist if the state was preserved
                audioService.setPlaylist(playlist);
                audioService.pendingSeekPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.almevio.straykids.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause playback
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Switch to the stop action which will stop the service
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // With the service on this playlist, the service moves the track and reports back by
            // broadcast. Otherwise the local index moves and the rows are redrawn so the
            // highlighted row follows.
            if (isPlayingCurrentPlaylist()) {
                // Request the previous track
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Move back in the playlist without explicitly playing the result
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                // Request the next track
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // MANUAL is the advance reason passed to the playlist for this local step.
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Toggle current repeat mode
            Playlist.RepeatMode mode = getRepeatModeSetting();
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF, with
            // a toast for each step.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position ends here without touching the service; any other position is passed
        // to playTrack, which selects and plays that row.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries are added with the action as the group id and the row position as the item id.
     * onContextItemSelected relies on exactly this encoding, so both methods must be changed
     * together.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        // A position the playlist rejects produces an empty menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        item = playlist.getItem(position);
        if (item != null) {
            // Use the track's title
            menu.setHeaderTitle(item.title);

            menu.add(6 /*showTrackInfo*/, position, 0, R.string.audio_context_menu_track_info);
        } else {
            // Fall back to the generic "Track Menu" title
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only when isNotGsmPhone reports a phone radio. The
        // notification and alarm entries depend only on their switches.
        if (ringtoneEnabled && isNotGsmPhone()) {
            menu.add(1 /*setRingtone*/, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2 /*setNotification*/, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3 /*setAlarm*/, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (contextShareEnabled) {
            menu.add(4 /*share*/, position, 0, R.string.audio_context_menu_share);
        }
        // Cache entries, for items that can be downloaded and are not live streams: a cached file
        // can be played from the start or deleted, a queued or running download cancelled,
        // anything else downloaded.
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            // When the cache service is not bound, or does not know the URI, an empty CacheItem is
            // used, and its fields choose between the restart and delete entries, the cancel
            // entry, and the two download entries.
            CacheItem cacheItem = (cacheService != null && cacheService.isAvailable(item.uri)) ?
                    cacheService.getCacheItem(item.uri) : CacheItem.createEmpty();
            if (cacheItem.cached) {
                menu.add(18 /*restart*/, position, 0, R.string.audio_context_menu_restart);
                menu.add(19 /*delete*/, position, 0, R.string.audio_context_menu_delete);
            } else if (cacheItem.status == CacheItem.CacheStatus.QUEUED
                    || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
                menu.add(13 /*cancel*/, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11 /*download and play*/, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12 /*download*/, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action. A case that breaks out of
     * the switch still reaches the final return true, so a disabled or impossible action is
     * consumed without doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the item's position
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Check the requested action group
        switch (item.getGroupId()) {

            // The ringtone-style actions (1 ringtone, 2 notification, 3 alarm) need the
            // write-settings permission first. Without it, ensureWriteSettingsPermission opens the
            // settings screen, and onActivityResult continues to the storage check.
            case 1:     // setRingtone
                if (!ringtoneEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    // We can modify settings; attempt to set the ringtone
                    ensureStoragePermission(1, position);

                } else {
                    // No write permission yet; ask for it first
                    ensureWriteSettingsPermission(1, position);
                }
                return true;

            case 2:     // setNotification
                if (!notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    // We can modify settings; attempt to set the notification sound
                    ensureStoragePermission(2, position);

                } else {
                    // No write permission yet; ask for it first
                    ensureWriteSettingsPermission(2, position);
                }
                return true;

            case 3:     // setAlarm
                if (!alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    // We can modify settings; attempt to set the alarm sound
                    ensureStoragePermission(3, position);

                } else {
                    // No write permission yet; ask for it first
                    ensureWriteSettingsPermission(3, position);
                }
                return true;

            // The share text comes from the row's own metadata rather than from what the service
            // is playing.
            case 4:     // share
            {
                Intent intent = null;
                if (!contextShareEnabled) {
                    break;
                }
                if (playlist != null) {
                    // Get the item at the desired position
                    AudioItem current = playlist.getItem(position);
                    if (current != null) {
                        String message = buildNowPlayingText(current);
                        // When buildNowPlayingText yields an empty string, the name of the
                        // fallback value is shared instead.
                        if (message.length() == 0) {
                            // Nothing is playing
                            message = getString(R.string.listening_to,
                                    ColorNames.getName(this, fallbackStationId));
                        }

                        // Share the result
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            }

            // This only stores the item and shows progress dialog 3. The fetch itself starts in
            // onPrepareDialog, which runs each time dialog 3 is shown.
            case 6:   // showTrackInfo
                if (playlist != null) {
                    // Get the item at the desired position
                    AudioItem current = playlist.getItem(position);
                    if (current != null) {
                        current.type.isLiveStream();
                        pendingTrackItem = current;
                        showDialog(3);
                    }
                }
                return true;

            // Downloads the track and plays it afterwards. A PLAY intent naming this row, the
            // playlist id and the manager's action prefix is wrapped in a PendingIntent and handed
            // to the cache service, together with a second PendingIntent for the manager's load of
            // the saved playlist file.
            case 11:    // download and play when complete
            {
                if (playlist == null) {
                    break;
                }
                AudioItem current = playlist.getItem(position);
                if (current == null || !current.isDownloadable() || current.type.isLiveStream()) {
                    break;
                }

                // Define an intent which will be executed when the download is complete
                int requestCode = IdGenerator.next();
                String title = current.title;
                Intent autoPlayIntentRef = new Intent("com.almevio.straykids.audio.action.PLAY", null, this,
                        AudioService.class);
                autoPlayIntentRef.putExtra("com.almevio.straykids.extra.TRACK_INDEX", position);
                autoPlayIntentRef.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    autoPlayIntentRef.putExtra("com.almevio.straykids.extra.PLAYLIST_ID", playlist.id);
                }
                autoPlayIntentRef.putExtra("com.almevio.straykids.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio508001_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    autoPlayIntentRef.putExtra("com.almevio.straykids.extra.TITLE", title);
                }
                Intent loadIntentRef = Audio508001_PlaylistManager.createLoadIntent(this,
                        "Audio508001_playlist.json");
                autoPlayIntentRef.putExtra("com.almevio.straykids.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntentRef, 0));
                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, autoPlayIntentRef, 0);
                // A null PendingIntent means the play intent could not be built, so an error toast
                // is shown and the download is not started.
                if (autoPlayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // Download, passing the intent for playing the file once the download is complete
                if (cacheService != null) {
                    cacheService.download(current.uri, false, true, autoPlayIntent);

                } else {
                    Intent serviceIntent = new Intent("com.almevio.straykids.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.almevio.straykids.extra.FROM_URI", current.uri);
                    serviceIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY", true);
                    serviceIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(serviceIntent);
                }
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }

            // Queues a download without autoplay. Items that cannot be downloaded and live streams
            // are ignored, as in the menu.
            case 12:    // queue download
            {
                if (playlist == null) {
                    break;
                }
                AudioItem current = playlist.getItem(position);
                if (current == null || !current.isDownloadable() || current.type.isLiveStream()) {
                    break;
                }
                if (cacheService != null) {
                    cacheService.downloadFile(current.uri);
                    return true;
                }
                Intent intent = new Intent("com.almevio.straykids.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.almevio.straykids.extra.FROM_URI", current.uri);
                intent.putExtra("com.almevio.straykids.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            }

            // Cancelling needs the bound cache service, because there is no intent fallback for
            // this action.
            case 13:    // dequeue download
            {
                if (playlist == null || cacheService == null) {
                    break;
                }
                AudioItem current = playlist.getItem(position);
                if (current == null) {
                    break;
                }
                cacheService.cancelDownload(current.uri);
                return true;
            }

            // Group ids 14 and 15 both play the row.
            case 14:
            case 15:    // play the track
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only on the service's current track of this same playlist. For
            // any other row the case breaks, which still consumes the selection.
            case 16:    // pause the current track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.pendingSeekPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:    // stop the current track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.pendingSeekPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Rewinds a cached track. For the service's current track, playback is seeked to 0
            // with resume off and the cache progress is reset; for any other row only the progress
            // is reset, which needs the cache service. The rows are redrawn only when something
            // was reset.
            case 18:    // clear the cache entry
            {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean cleared = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Rewind the current track before clearing its entry
                    audioService.pendingSeekPosition = 0;
                    audioService.setResumePlayback(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setCacheProgress(playlist.getItemUri(position), 0);
                    }
                    cleared = true;
                } else if (cacheService != null) {
                    cacheService.setCacheProgress(playlist.getItemUri(position), 0);
                    cleared = true;
                }
                if (cleared) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }

            // Deletion goes to the bound service when it is available, and otherwise through a
            // DELETE intent carrying the URI.
            case 19:    // delete the cached file
            {
                if (playlist == null) {
                    break;
                }
                AudioItem current = playlist.getItem(position);
                if (current == null) {
                    break;
                }
                if (cacheService != null) {
                    cacheService.deleteDownload(current.uri);
                    return true;
                }
                Intent intent = new Intent("com.almevio.straykids.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.almevio.straykids.extra.FROM_URI", current.uri);
                startService(intent);
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The share item is pinned to the toolbar or removed, and the refresh item is kept only when
     * needRefreshAction is set. A spinner that was requested before the menu existed starts now
     * that refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Remove share menu item if it's disabled
        if (optionsShareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Remove refresh menu item if this is a static playlist
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items that are not handled go to the base class. The two shuffle items change the mode but
     * report handled as false, so the base class sees them too. The repeat items count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The share text prefers the service: its now-playing text unless that is the no-track
            // placeholder, followed by the URI of a remote item. Without a service track the
            // current playlist item is used, and the fallback name is used last. For example, a
            // title T on a remote item with URI u gives the formatted listening text for T, a
            // space, then u.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Use the track in the service
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    message = buildNowPlayingText(current);
                }
                if (message.length() == 0) {
                    // Nothing is playing
                    message = getString(R.string.listening_to, ColorNames.getName(this, fallbackStationId));
                }

                // Share the result
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // The scroll position is stored first, and then expandPlaylist asks the manager for a
            // fresh expansion, which also starts the spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Switch to the stop action which will stop the service
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * The checked entries in the shuffle and repeat submenus are taken from the saved preferences
     * each time the menu is prepared, so they match changes made with the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the checkbox appropriately
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                MenuItem subitem = sub.findItem((getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        // Set the checkbox appropriately
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatModeSetting();
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subitem = sub.findItem(itemId);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Dialog 2 shows the track info, dialog 3 shows progress while it is fetched
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 keeps its view in trackInfoView so that onPrepareDialog can fill it each time
        // it is shown. Dialog 3 is removed after every use, so a new progress dialog is created
        // for each fetch.
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Closing the dialog either way clears showingTrackInfo, so it is not
                            // restored after a restart.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the loader and forgets the item.
                        // removeDialog discards the dialog, so the next showDialog(3) creates a
                        // new one and onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null) {
                            // Cancel the task
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2, the saved fields are copied into the view; for dialog 3, the fetch matching
     * the item type is started. Both depend on the fields set before showDialog, so their order
     * must be kept.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each field block is shown when its text is non-empty and hidden with GONE otherwise.
            // After showTrackInfo the artist, album and year are empty strings, so their rows are
            // always hidden there.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    // A null or empty title shows the placeholder string instead of a blank
                    // heading.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = trackInfoTitle;
                    }
                    textView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutCastHeading != null) {
                        shoutCastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastLine != null) {
                        shoutCastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutCastHeading != null) {
                        shoutCastHeading.setVisibility(View.GONE);
                    }
                    if (shoutCastLine != null) {
                        shoutCastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text has been
                            // laid out. An immediate scrollTo on the old layout would be clamped
                            // to its old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            return;
        }

        if (id == 3) {
            AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {

                TrackInfoCallback callback;
                // For a live stream, a URI equal to lastBadHtml skips the network and shows empty
                // info at once; any other URI starts an HTML loader whose result goes through
                // PlaylistItemCallback.
                if (audioItem.type.isLiveStream()) {
                    if (!isNewBadHtml(audioItem.uri)) {
                        showTrackInfo(audioItem, TrackInfo.empty());
                        return;
                    }
                    pendingTrackItem = audioItem;
                    PlaylistItemCallback itemCallback = new PlaylistItemCallback(this, audioItem);

                    HtmlTrackInfoLoader task = new HtmlTrackInfoLoader(itemCallback);
                    trackInfoTask = task;
                    task.execute(audioItem.uri);
                    return;
                }
                // Non-stream items use the metadata callback, which reads a file or an asset, and
                // the loader is chosen by isAsset.
                pendingTrackItem = audioItem;
                callback = new PlaylistItemMetadataCallback(this, audioItem);

                if (audioItem.isAsset()) {
                    // Prefix the asset path with the playlist's folder
                    AssetInfoLoader task = new AssetInfoLoader(callback);
                    trackInfoTask = task;
                    try {
                        String path = audioItem.uri;
                        // Without a playlist the expander's folder is used.
                        // Example: folder "music" and URI "a.mp3" give the asset path
                        // "music/a.mp3"; a null or empty folder leaves the URI as the path.
                        String expansionFolder = playlist != null ? playlist.folder : "Audio508001/playlist_948402_495624_508001";
                        if (expansionFolder != null && !"".equals(expansionFolder)) {
                            path = expansionFolder + "/" + path;
                        }
                        // openFd throws IOException when the asset cannot be opened. The catch
                        // clears the pending state and posts ItemLoadRunnable instead of leaving
                        // the progress dialog waiting for a loader that never ran.
                        task.execute(getAssets().openFd(path));

                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new ItemLoadRunnable(this, audioItem));
                        }
                    }

                } else {
                    FileInfoLoader task = new FileInfoLoader(callback);
                    trackInfoTask = task;
                    task.execute(audioItem.uri);
                }
            } else {
                // The pending item is missing; report an error.
                if (handler != null) {
                    handler.post(new ErrorToastRunnable(this));
                }
            }
        }
    }

    /**
     * Request codes 1 to 3 are the same action codes that ensureStoragePermission passes to
     * requestPermissions. A grant runs the stored action for pendingTrackIndex, and the pending
     * pair is cleared afterwards in every case, including a denial.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1:     // ringtone
                // At most one permission will be requested at a time, so any call
                // in grantResults is the permission for this request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:     // notification sound
                // At most one permission will be requested at a time, so any call
                // in grantResults is the permission for this request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:     // alarm sound
                // At most one permission will be requested at a time, so any call
                // in grantResults is the permission for this request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Not one of this activity's requests
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Permission handling complete
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 is the write-settings screen opened by ensureWriteSettingsPermission. Its
     * result code is not used; canWriteSettings is checked again instead, and when it passes the
     * stored action continues to the storage-permission step, while otherwise the pending request
     * is dropped.
     */
    @Override
    protected  void onActivityResult(int requestCode, int requestResult, Intent resultIntent) {
        // If the write settings screen was shown, perform the
        // requested action.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, requestResult, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The preferences file that holds the PLAYLIST_MODE and REPEAT_MODE settings, separate from
     * the per-activity preferences that savePlaybackState uses.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.almevio.straykids.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleModeSetting() {
        SharedPreferences sharedPref = getAudioPreferences();
        Playlist.ShuffleMode mode = null;
        if (sharedPref != null) {
            // The stored name is converted with valueOf, which throws IllegalArgumentException for
            // a name that is not a ShuffleMode constant. When nothing is stored, SEQUENTIAL is
            // used.
            mode = Playlist.ShuffleMode.valueOf(sharedPref.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The default case falls into SEQUENTIAL, which shows the plain shuffle icon in the inactive
     * color, while SHUFFLE keeps the current drawable and uses the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {

                default:
                    // Default to the disabled color
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.RepeatMode getRepeatModeSetting() {
        SharedPreferences sharedPref = getAudioPreferences();
        Playlist.RepeatMode mode = null;
        if (sharedPref != null) {
            // As with shuffle, valueOf throws IllegalArgumentException for an unknown stored name,
            // and OFF is the default when nothing is stored.
            mode = Playlist.RepeatMode.valueOf(sharedPref.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {

            int color;
            // OFF and unknown modes use the inactive color, ONE_TRACK uses the repeat-one icon and
            // ALL_TRACKS the plain repeat icon, both in the primary color. The final
            // setColorFilter call applies the chosen color with SRC_IN.
            switch (repeatMode) {

                default:
                    // Default to the disabled color
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    color = primaryColor;
                    break;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Syncs the seek bar, the times, the title and the buttons with the service. The bar is live
     * only when the service plays this playlist; otherwise everything is reset to 0:00 and the
     * no-track title and the rows are redrawn. Nothing happens when the layout has no seek bar.
     */
    private void updateControls() {
        // Obtain a handle to views whose states may change
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only enable the seek bar if this activity's playlist is the current one
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    // Seek bar
                    seekBar.setMax(audioService.getDuration());
                    // The service title is applied only when no title is shown or it is the
                    // no-track placeholder, so an error message or an updated stream text set by a
                    // broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String time;
                    // A position of -1 means the service has none yet, so the bar goes to 0 and
                    // the label shows 0:00. A duration of -1 likewise leaves the total time at
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    int duration = audioService.getDuration();
                    time = "0:00";
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(time);

                    // Update seek bar if playing
                    if (audioService.isPlaying()) {
                        // progressRunnable polls every 1000 ms and reschedules itself only while
                        // the service is playing, so the polling stops when playback pauses or
                        // stops.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only changes from the user seek, and only when the service plays this
                        // playlist. Updates made by code pass fromUser as false and are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // If there is no service or this is not the current playlist, reset the title,
                // seek bar and track time UI elements.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connect the activity takes the service instance, refreshes the controls, starts the blink
     * for a paused track, and reconciles playlists: an empty service gets this playlist, and a
     * service holding the same playlist lends its instance to the activity and adapter, so both
     * share one index. A pending autoplay is then run once.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateControls();

            // Blink the time if this playlist's track is paused
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Just assign the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Make the activity playlist match the service playlist
                    playlist = servicePlaylist;
                    audioService.pendingSeekPosition = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    // The requested track plays only when the service is stopped, or paused on
                    // another playlist, so returning to an activity that is already playing does
                    // not restart anything. The request is consumed in either case.
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleModeSetting());
            updateRepeatIcon(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is told which data file to use, checks this playlist's cache
     * file, and a reconciliation starts at once, because rows may have changed while the activity
     * was away.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.checkCache("Audio508001_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            interrogator = null;
        }
    };

    /**
     * A background pass over the playlist that makes each cache entry match reality. Pinned
     * entries whose file is gone, or that the cache policy no longer allows, are unpinned;
     * downloaded entries are pinned or reset; queued items are downloaded; and the PLAYING,
     * STREAMING and PAUSED states are kept on the service's current item only. The result tells
     * onPostExecute whether to redraw.
     */
    final class SyncCacheTask extends AsyncTask {
        Audio508001 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Read once, so the whole run works on one playlist and one service
            final Playlist syncPlaylist = activity.playlist;
            final AudioService syncService = activity.audioService;
            // Do nothing if the activity does not have a playlist or the cache service
            if (syncPlaylist == null || activity.cacheService == null) {
                return new Boolean(false);
            }

            // The cache policy is read once per pass, so every item in the pass follows the same
            // two rules.
            boolean cachingAllowed = CachePolicy.isCacheEnabled();
            boolean queuingAllowed = CachePolicy.isAutoDownloadEnabled();

            // Return true if any changes were required, false otherwise
            boolean changed = false;

            if (syncService != null) {
                // If this playlist is the service's playlist, get its current item
                boolean current = syncPlaylist.isSameAs(syncService.getPlaylist());
                // When the service plays another playlist, an empty item stands in for its current
                // item, and current stays false, so no row here is treated as current.
                AudioItem currentItem = current ? syncService.getCurrentItem() : AudioItem.empty();

                int items = syncPlaylist.size();
                // isCancelled is checked on every row, so syncCache or onStop can end a pass early
                // without waiting for the whole playlist.
                for (int position = 0; position < items && !isCancelled(); ++position) {
                    AudioItem item = syncPlaylist.getItem(position);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    boolean isCurrentItem = item.isSameAs(currentItem);

                    // Ensure pinned items are cached and changed items are marked as such
                    if (activity.cacheService.isAvailable(uri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                        // A pinned entry stays pinned only when caching is allowed and its file
                        // name is non-empty and exists under the cache path. Otherwise the flag is
                        // cleared and the pass reports a change.
                        if (cacheItem.cached) {
                            // If the item is supposed to be pinned and it can't be, unpin it
                            boolean found = activity.cacheService != null && cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

                            if (!(cachingAllowed && found)) {
                                activity.cacheService.setCacheFlag(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                            // Pin the downloaded item if its file is still there; otherwise reset its status
                            boolean found = activity.cacheService != null && cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

                            if (cachingAllowed && found) {
                                activity.cacheService.setCacheFlag(uri, true);
                            } else {
                                activity.cacheService.setCacheStatus(uri, CacheItem.CacheStatus.NONE);
                            }
                            changed = true;
                        }
                        // The status was read before the updates above, so a QUEUED entry is still
                        // sent to downloadFile in this pass, and only when auto-download is
                        // enabled and the item is downloadable and not a live stream.
                        CacheItem.CacheStatus status = cacheItem.status;

                        if (queuingAllowed && status == CacheItem.CacheStatus.QUEUED) {
                            // Queue the item for download
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.downloadFile(item.uri);
                            }
                        } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                            // Stop items marked as playing that are not the service's current item
                            if (!current || !isCurrentItem) {
                                activity.cacheService.setCacheStatus(uri, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // Update the current item's play status
                    if (current && isCurrentItem) {
                        if (syncService.isPlaying()) {
                            boolean remote = syncService.isStreaming();
                            if (remote) {
                                activity.cacheService.setCacheStatus(uri, CacheItem.CacheStatus.STREAMING);
                            } else {
                                activity.cacheService.setCacheStatus(uri, CacheItem.CacheStatus.PLAYING);
                            }
                            changed = true;
                            continue;
                        }
                        if (syncService.isPaused()) {
                            activity.cacheService.setCacheStatus(uri, CacheItem.CacheStatus.PAUSED);
                            changed = true;
                            continue;
                        }
                    }
                }
            } else {
                String uri;

                // Without a service nothing is playing; only check pinned and downloaded items
                int items = syncPlaylist.size();
                for (int position = 0; position < items && !isCancelled(); ++position) {
                    AudioItem item = syncPlaylist.getItem(position);
                    if (item == null) {
                        continue;
                    }
                    uri = item.uri;

                    // Ensure pinned items are cached and changed items are marked as such
                    if (activity.cacheService.isAvailable(uri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                        if (cacheItem.cached) {
                            // If the item is supposed to be pinned and it can't be, unpin it
                            boolean found = activity.cacheService != null && cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

                            if (!(cachingAllowed && found)) {
                                activity.cacheService.setCacheFlag(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                            // Pin the downloaded item if its file is still there; otherwise reset its status
                            boolean found = activity.cacheService != null && cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                            if (cachingAllowed && found) {
                                activity.cacheService.setCacheFlag(uri, true);
                            } else {
                                activity.cacheService.setCacheStatus(uri, CacheItem.CacheStatus.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        /**
         * A cancelled pass, or one that changed nothing, leaves the rows alone. Otherwise the rows
         * are redrawn on the UI thread to show the new cache states.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (isCancelled() || !changed) {
                return;
            }
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * intent is started, because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.almevio.straykids.Audio508001.PlaylistManager.action.SAVE", null,
                this, Audio508001_PlaylistManager.class);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME",
                "Audio508001_playlist.json");
        Audio508001_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file when it is within ageInMillis. The result
     * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylistIfStale(long ageInMillis) {
        Intent intent = new Intent("com.almevio.straykids.Audio508001.PlaylistManager.action.LOAD", null,
                this, Audio508001_PlaylistManager.class);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME",
                "Audio508001_playlist.json");
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillis);
        startService(intent);
    }

    /**
     * Writes the first fully visible row (0 when there is none) and, with a playlist, its player
     * state name and current index to the activity's private preferences. commit writes
     * synchronously, so the values are stored before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners, and otherwise
     * swaps the playlist into the existing adapter. It then scrolls to the saved row and, when the
     * service is bound, runs a pending autoplay; without a service the autoplay waits for
     * onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio508001));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the saved list position
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        if (sharedPref != null) {
            int index = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            boolean isCurrent;
            if (autoPlayTrack >= 0) {
                isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Java precedence reads this as stopped, or paused and not on this playlist. For
                // example, a service paused on this same playlist does not restart.
                if (audioService.isStopped() || (audioService.isPaused()) && !isCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()) && !isCurrent) {
                    playTrack(0);
                }
            } else {
                // With no autoplay requested, the method ends here and autoPlayPending is left
                // unchanged.
                return;
            }
            autoPlayPending = false;
        }
    }

    // Hands the updated playlist to the service, keeping the service's current track
    private void updateServicePlaylist(Playlist updatedPlaylist) {
        if (audioService != null && updatedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the new list to playlist before calling, so this compares the
                // service's list with the updated one. When they are equal, the index search is
                // skipped.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(updatedPlaylist)) {
                        return;
                    }
                    // Switch to the track playing in the service
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentTrackIndex = updatedPlaylist.indexOf(current);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = updatedPlaylist.indexOf(current.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (updatedPlaylist.isValidIndex(currentTrackIndex)) {
                        updatedPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copy the player state
                updatedPlaylist.playerState = audioService.getState();
            }

            // Set the new (updated) playlist in the service
            audioService.setPlaylist(updatedPlaylist);
            audioService.pendingSeekPosition = 0;
        }
    }

    /**
     * Handler for audio service state change messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is playing this activity's playlist, so
         * another playlist's playback never drives these controls. Every state change also redraws
         * the rows and starts a cache reconciliation so that the row states follow playback.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only handle messages while this activity's playlist is the service's playlist
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // Act on message contents
            if ("com.almevio.straykids.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.almevio.straykids.extra.STATE");
                intent.getIntExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
                // valueOf needs a state name that exists in PlaybackState. A missing or unknown
                // STATE extra throws here.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    case Preparing:
                        // Preparing shows the pause button and a zeroed bar before any position is
                        // known, so a quick tap pauses the new track.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing calls updateControls, which restarts the 1000 ms polling that
                        // progressRunnable stops once playback ends.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // When stopped, a real title is blanked, while the no-track placeholder is
                        // left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCache();
            } else if ("com.almevio.straykids.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.almevio.straykids.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.almevio.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.almevio.straykids.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the placeholder. A non-empty one is blanked when
                // the service has already stopped and a real title is showing, so a late broadcast
                // does not bring back the old title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    // Clear the title once the service has stopped if a titled track was playing
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.almevio.straykids.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.almevio.straykids.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the title. A broadcast without text changes
                // nothing.
                String text = intent.getStringExtra("com.almevio.straykids.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Handler for ringtone setting messages.  These messages are broadcast
     * when the ringtone, notification or alarm is set or an error has
     * occurred; both are ignored here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.almevio.straykids.SetRingtoneService.RINGTONE_SET".equals(action)) {

                // Nothing to do
            } else if ("com.almevio.straykids.SetRingtoneService.ERROR".equals(action)) {

                // Nothing to do
            }
        }
    }

    /**
     * Handler for playlist status messages: loaded, not loaded, saved,
     * expanded, or an error during a load, expansion or save.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED both adopt the manager's playlist with the saved modes, pass it to
         * the service and the adapter, and refresh the icons. LOADED also saves the playlist and
         * refreshes the controls. NOT_LOADED falls back to an expansion, and of the errors only an
         * expansion failure stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Act on message contents
            if ("com.almevio.straykids.Audio508001.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Replace the service playlist if it has none or shares this one
                boolean updatePlaylistInService = false;
                // Whether the service should take the new list is decided before playlist is
                // replaced, while isSameAs still compares with the old list.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)) {
                        updatePlaylistInService = true;
                    }
                }
                // Load the playlist
                Playlist.RepeatMode repeat = getRepeatModeSetting();
                Playlist.ShuffleMode shuffle = getShuffleModeSetting();
                Playlist updatedPlaylist = Audio508001_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());

                    // The loaded playlist is saved again right away.
                    savePlaylist();

                    if (updatePlaylistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }

                    updateControls();

                    // If paused, start the time blinking again
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.almevio.straykids.Audio508001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.almevio.straykids.Audio508001.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Replace the service playlist if it has none or shares this one
                boolean updatePlaylistInService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)) {
                        updatePlaylistInService = true;
                    }
                }
                // Load the expanded playlist
                Playlist.RepeatMode repeat = getRepeatModeSetting();
                Playlist.ShuffleMode shuffle = getShuffleModeSetting();
                // Unlike LOADED, no save is started here, because the expansion request already
                // set SAVE_AFTER_EXPANDING.
                Playlist updatedPlaylist = Audio508001_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());

                    if (updatePlaylistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist, so a failed
                // expansion does not leave it running.
                stopRefreshProgress();
            } else if ("com.almevio.straykids.Audio508001.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.almevio.straykids.Audio508001.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the status, but only handle failures
                String statusToken = intent.getStringExtra("com.almevio.straykids.PlaylistManager.extra.STATUS");
                if (statusToken != null) {
                    // valueOf throws for a status token that is not a PlaylistStatus name. A
                    // missing token is skipped by the null check.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusToken);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Redraws the rows for every cache broadcast, and starts a new reconciliation for every
     * broadcast except STATUS_CHANGE. Status changes written by a reconciliation therefore do not
     * trigger yet another pass.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache broadcast redraws the rows' cache states; a status change comes from the
            // sync itself, anything else (download, delete or load) changes their entries.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (!"com.almevio.straykids.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())) {
                syncCache();
            }
        }
    }

    // Runs a new SyncCacheTask, in place of one still running.
    private void syncCache() {
        // Only one pass runs at a time: the previous task is cancelled and replaced. A task is not
        // reused, because an AsyncTask can be executed only once.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new SyncCacheTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Exactly one of play and pause is visible: pause only while the service is playing this
     * activity's playlist, whatever the caller passed.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Only show the pause button if this activity's playlist is playing
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Selects and plays a row. The playlist index moves first, even when nothing can be played
     * yet, so the selection survives a missing service. The service then gets this playlist with a
     * zero seek and resume off, and a play intent for the index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item == null || audioService == null) {
            return;
        }
        // Play, using the same instance provided to the service
        audioService.setPlaylist(playlist);
        audioService.pendingSeekPosition = 0;
        audioService.setResumePlayback(false);

        // Create a play intent for the service
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.almevio.straykids.extra.TRACK_INDEX", position);
        startService(intent);
        // titleView is cleared so the next setTrackTitle looks the view up again from the layout.
        titleView = null;
        // When the service is not bound yet, the same play intent is used to bind, and
        // onServiceConnected then refreshes the controls.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Update control states based on whether there is a track playing
            updateControls();
        }
    }

    /**
     * Stopping the blink always leaves the time visible, even when it stopped during its hidden
     * phase. Without a time view, nothing is stopped.
     */
    private void stopTitleBlink() {
        // Stop the timer if it is running
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the view is missing, because onSaveInstanceState and
     * updateControls rely on it rather than on the view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A swatch of -1 takes the primary color from the toolbar theme, or keeps the current one when
     * the theme attribute does not resolve. The inactive color is derived from the primary color
     * through the theme, and otherwise equals it. Play, pause, previous, next and the texts use
     * the primary color, while shuffle and repeat start in the inactive color until their mode
     * icons are updated.
     */
    private void applyThemeColors(int swatch) {
        // Derive the control colors from the toolbar theme unless a swatch color was supplied
        if (swatch == -1) {
            // Get theme color resource ID
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                swatch = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                primaryColor = swatch;
            }
        } else {
            primaryColor = swatch;
        }
        secondaryColor = primaryColor;
        // Get theme color resource ID
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Returns true when there is no TelephonyManager or the device reports any phone type other
     * than PHONE_TYPE_NONE. Both the ringtone menu entry and setRingtoneFromItem depend on it.
     */
    private boolean isNotGsmPhone() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Without a TelephonyManager, assume the device is a phone; otherwise require a phone radio
        return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Needs mounted external storage, a playlist and a valid row. Live streams are refused for
     * every type, and the ringtone type is refused on devices without a phone radio; anything else
     * is handed to SetRingtoneService with the item, the playlist folder and the type. Each
     * failure shows a toast.
     */
    private void setRingtoneFromItem(int position, int type) {
        // Ensure that there is external storage available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams can't be used as a ringtone
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isNotGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Set the ringtone by starting a service which will take care of the necessary checks
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.almevio.straykids.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.almevio.straykids.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.almevio.straykids.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other type throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getRingtoneTypeName(int type) {
        int strRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                strRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                strRes = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                strRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(strRes);
    }

    /**
     * False whenever the service or the playlist is missing, so callers may use audioService right
     * after a true result.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Ends the finished fetch without cancelling it, as showTrackInfo does, so neither dialog 3's
     * cancel listener nor onSaveInstanceState finds it pending.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    // New info always opens scrolled to the top, as in showTrackInfo.
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Runs when a fetch finishes. The pending state is cleared at once, so the progress dialog's
     * cancel listener and onSaveInstanceState no longer see a fetch. The view work is posted to
     * the UI thread, which swaps dialog 3 for dialog 2 filled from the item and, for a non-empty
     * info result, its song title and listener figures.
     */
    void showTrackInfo(AudioItem item, TrackInfo info) {

        // Clear the async task pending flag
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Replace the progress dialog with the track info dialog
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastText = "";
                    if (info != null && info != TrackInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        // With a song title, the heading becomes the item title, two line
                        // separators and the song. For example, item Station and song Tune give
                        // Station, a blank line, then Tune.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text. Four more lines follow,
                        // separated by the line separator: current and unique listeners, peak,
                        // maximum and bitrate.
                        int statusRes = info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline;

                        shoutcastText += getString(statusRes) +
                                newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newline + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are set to empty strings here, so onPrepareDialog
                    // hides their rows, and the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Expands the refresh item's action view when the menu item exists. Otherwise progressStarted
     * records the request, and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. onPrepareDialog uses a false
     * result to skip the HTML loader.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The manager receives a playlist built from the expander settings through setCurrentPlaylist,
     * and the resource array ids and the file name as extras. SAVE_AFTER_EXPANDING makes the
     * manager save the result itself, and the spinner starts here and stops on EXPANDED or on an
     * expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.almevio.straykids.Audio508001.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio508001_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio508001/playlist_948402_495624_508001";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.id = getClass().getName();
        Audio508001_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio508001_track_files);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio508001_track_titles);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio508001_track_descriptions);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio508001_track_types);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME",
                "Audio508001_playlist.json");
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so the check always passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Determine whether the user has granted permission to modify system settings
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the action and the row, then either runs the action right away when storage
     * permission is already granted, or asks for it. With the rationale, a confirm dialog comes
     * first, and its OK button requests the permission under pendingRequestCode; without it, the
     * permission is requested directly. The result arrives in onRequestPermissionsResult, and the
     * pending pair is cleared only on the paths that finish here.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Check for the external storage permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio508001.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing the explanation drops the pending
                                // request, so a later result cannot act on a stale row.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // The callback method gets the result of the request.
            }
            return;
        }
        // Run the stored method
        switch (requestCode) {

            case 1:
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Permission request complete
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the action and the row and asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult recognises; declining
     * or cancelling clears the pending request.
     */
    private void ensureWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Open the write settings screen; the result arrives in onActivityResult
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.almevio.straykids"));
                            Audio508001.this.startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Do nothing
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Do nothing
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * The same listener serves both buttons, and it tells them apart by the whichButton value.
     */
    private void showConfirmDialog(
        String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Empty or null messages show nothing. Otherwise the one shared Toast is created once and gets
     * the new text each time.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, reshuffling it for SHUFFLE, and to the
     * service's playlist. The service list is reshuffled only when there is no activity playlist
     * or hasSameOrder reports a different order. The mode is then stored as the preference that
     * the buttons, the menu and later playlists read.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist == null) ? true : !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences sharedPref = getAudioPreferences();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, the activity playlist through its field,
     * and the preference is saved, so a playlist loaded later picks up the same mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sharedPref = getAudioPreferences();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * "Audio".toLowerCase() + "_event" gives audio_event.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    // Used during polling to update play time on UI
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String seekTime = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        seekTime = TimeFormatter.format(position);
                        setCurrentTimeText(seekTime);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText(seekTime);
                    }
                    // Update the seekbar position every second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // Builds the share text for a track
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlaying = title + " (";
                    if (haveAlbum) {
                        nowPlaying += album;
                        if (haveArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveArtist) {
                        nowPlaying += artist;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        // Even an empty string is wrapped in the listening_to format, so a null item still yields
        // the formatted text with nothing inserted.
        String message = getString(R.string.listening_to, nowPlaying);
        return message;
    }
}
