/*
 * Runs a playlist audio screen. It builds a playlist or asks for one, binds to AudioService for
 * playback and to AudioCacheService for downloads, and shows their state in a RecyclerView, a seek
 * bar, time labels and the play, pause, shuffle and repeat buttons. onStart binds both services
 * and registers four local broadcast receivers, and onStop unbinds and unregisters them. Commands
 * go out as Intents through startService, and state comes back as broadcasts that the receivers
 * turn into UI refreshes and CacheSyncTask runs. Expandable playlists are loaded, expanded and
 * saved by Audio507996_PlaylistManager, whose broadcasts replace the playlist field. Per-track
 * menu codes start ringtone setting, sharing, the track info dialogs and cache actions.
 */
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * The activity passes itself three times to the PlaylistAdapter built in refreshPlaylistView: once
 * as click handler, once as row-click listener and once as context-menu listener. So taps on rows
 * reach onItemClick, menu building reaches onCreateContextMenu, and button taps reach onClick.
 */
public class Audio507996 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    //
////////////////////////////////////////////////////////////////////////////////////////////////////
    // Constants
    //
////////////////////////////////////////////////////////////////////////////////////////////////////
    protected static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog. Showing this id
     * makes onPrepareDialog start a track info loader. When the loader reports back, showTrackInfo
     * removes this dialog and shows DIALOG_TRACK_INFO in its place.
     */
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000. It is passed as the max-age extra of a playlist load
     * request from onRestart and from onCreate. onCreate passes 0 instead while the track info
     * dialog is open or its data is still loading.
     */
    private static final long ONE_DAY_MILLISECONDS = 86400000L;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Unlike the other keys,
     * this one holds the pending AudioItem as a Parcelable, not a flag. Its presence on restore
     * means track info was being fetched.
     */
    protected static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    protected static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    protected static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    protected static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    protected static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    protected static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    protected static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    protected static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    /**
     * Only written while the track info dialog is showing and its scroll view is found. When the
     * key is absent, onCreate restores 0 and the dialog reopens at the top.
     */
    protected static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    protected static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Carries progressWhenReady across recreation, so a refresh animation requested before the
     * options menu existed is replayed once onCreateOptionsMenu runs.
     */
    protected static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    protected static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    protected static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    protected static final String STATE_STATUS_TEXT = "StatusText";

    //
////////////////////////////////////////////////////////////////////////////////////////////////////
    // Fields
    //
////////////////////////////////////////////////////////////////////////////////////////////////////
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * -1 means unset. onCreate replaces it with ColorNames.getDefault. The color's name then fills
     * the share text whenever no track text can be built.
     */
    int accentColor = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the Bundle and compared with the no_track string to decide whether service text may
     * overwrite it.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * These two are set together and reset together to -1, meaning no request is waiting.
     * pendingRequestCode holds the menu op code (1 ringtone, 2 notification, 3 alarm).
     * pendingSoundType holds the track position picked in the menu, despite its name.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Starting colors for the music controls until applyToolbarTheme replaces them. tintColor is
     * the dimmer color used for shuffle and repeat while they are off.
     */
    private int primaryColor = -0x20000001;
    private int tintColor = -0x20000001;
    /**
     * serviceBinding is set before bindService is called, so onStart and playTrack do not bind a
     * second time while a connection is pending. serviceBound is set once onServiceConnected runs.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Text shown by the track info dialog. showTrackInfo fills these fields, onPrepareDialog reads
     * them, and they survive recreation through the Bundle. An empty or null field hides its
     * section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the track whose info is being fetched, and pendingTask is its loader.
     * showTrackInfo, resetTrackInfo, the progress dialog's cancel listener and onDestroy all clear
     * them, so a non-null pair means a fetch is in flight.
     */
    AudioItem pendingItem;
    LoadTask pendingTask;
    /**
     * Feature switches, all true here. onCreateContextMenu checks them before adding entries and
     * onContextItemSelected checks them again before acting. The share one controls the toolbar
     * share item in onCreateOptionsMenu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;
    private AudioService audioService;
    /**
     * Track index from the launching Intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, either when the service connects or in refreshPlaylistView if the service is already
     * bound, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean retainingInstance;

    /**
     * True when the track resource arrays describe a playlist that must be expanded by
     * Audio507996_PlaylistManager rather than built directly. It decides whether onRestart reloads
     * the playlist and whether onStop saves it.
     */
    private boolean playlistExpandable;

    private AudioCacheListener audioCacheListener;
    private CacheSyncTask cacheTask;

    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction keeps the refresh item in the options menu. progressWhenReady remembers
     * that the refresh animation was asked for before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    /**
     * When true, track 0 is played once the service and playlist are both ready, and the flag is
     * then cleared. onCreate sets it to false.
     */
    private boolean playOnStart;
    /**
     * The playlist the UI shows. It can be swapped for the service's own instance on connection,
     * or for the manager's copy on a load or expand broadcast. It stays null until one of those
     * paths or the basic build in onCreate sets it.
     */
    private Playlist playlist;
    boolean showingTrackInfo;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Flips on every blink tick. The value it had before the flip decides whether the current-time
     * label is shown or hidden on that tick.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created with the activity, so posted Runnables run on the thread the activity was built on.
     * Track info results and fallbacks are posted here so that their dialog work happens there.
     */
    private final android.os.Handler handler = new android.os.Handler();
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Saved and restored with the Bundle. differsFromLastBadHtml compares a stream URI with it, so
     * a live stream matching this value gets empty info instead of a new HTML request.
     */
    volatile String lastBadHtml;
    /**
     * One Toast is kept and its text replaced, so a fast series of shuffle or repeat taps updates
     * a single toast instead of stacking several.
     */
    private Toast toast = null;

    private int displayRotation = -1;

    /**
     * Runs when the AudioService binding connects. It stores the service, refreshes the UI, then
     * reconciles playlists. If the service holds a non-empty playlist that isSameAs ours, that
     * instance is adopted. If the service holds none or an empty one, ours is handed over. A
     * different non-empty playlist is left playing. Autoplay and mode indicators follow.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. The null checks that follow allow
            // audioService to come back null from it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI refresh runs before the playlist reconciliation below. The playlist-dependent
            // parts are refreshed again later by broadcasts and playTrack.
            refreshPlayerUi();

            // if we have a service object and we're playing the current playlist,
            // start the blink timer if we're paused
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Adopting the service's instance means the current index and player state
                        // seen by the list are the ones the service changes. The adapter is
                        // repointed so the rows show that instance too.
                        if (playlist.isSameAs(servicePlaylist)) {
                            // same playlist as the service's; use the service's instance
                            playlist = servicePlaylist;
                            audioService.pendingSeekPosition = 0;
                            audioService.setResumePlayback(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    } else {
                        // The service had no usable playlist, so ours becomes its playlist. The
                        // seek position is zeroed and resume is turned off, so nothing continues
                        // from an older track.
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                        audioService.setResumePlayback(false);
                    }

                    // An autoplay request starts playback only if the service is stopped, or
                    // paused on another playlist. Example: launched with AutoPlayTrack 3 while
                    // paused on this same playlist, nothing is played, but both autoplay and
                    // playOnStart are cleared so the request is not retried.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist())) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        playOnStart = false;
                    } else {
                        if (playOnStart) {
                            playTrack(0);
                            playOnStart = false;
                        }
                    }
                }
            }
            // The indicators show the modes stored in preferences rather than the service's modes,
            // because getShuffleMode and getRepeatMode read preferences first.
            updateShuffleIndicator(getShuffleMode());
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is pointed at the shared cache file, asked to check this
     * activity's own cache file, and a sync is started so the rows show current download states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // connect to the correct cache for this activity
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.checkCache("Audio507996_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the listener on disconnect means nothing keeps a hold on a service that is
            // gone. cacheServiceBound is cleared here as well as in onStop.
            cacheServiceBound = false;
            audioCacheListener = null;
        }
    };

    /**
     * Each tick hides or shows the current-time label according to titleBlinkVisible, then flips
     * the flag. Starting from false, the first tick hides the label and the second shows it again.
     * stopTitleBlink stops the timer and forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second and reposts itself only while the service is playing, so the
     * loop ends by itself on pause or stop. It also ends once onStop nulls seekBar. A position of
     * -1 means no position, and the label then reads 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };




    //
////////////////////////////////////////////////////////////////////////////////////////////////////
    // Activity lifecycle
    //
////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onPause() {
        // Saving on pause keeps the scroll row, player state and current track in preferences,
        // even if the process is killed before onStop.
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent check goes through the shared static ParentChecker with the key "material".
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        // Names of parent activity classes come from a string array resource rather than from
        // code.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio507996_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change. onPause sets the
        // flag back to false.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending. On restore, onCreate treats the key's presence as
        // "getting track info" and loads the playlist with max age 0.
        if (pendingItem != null)
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);

        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog view so that a restored dialog reopens at
        // the same place in a long description.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Nothing is restored here. onCreate reads every saved key from the same Bundle.
        super.onRestoreInstanceState(state);
        // Playlist will be created/retrieved in onCreate
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. If the user granted the
        // setting, the stored op and track position are retried. If not, the pending pair is
        // cleared so a later result cannot act on it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    startSetSoundWithPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        // super runs for every result, including code 50, after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status triggers a fresh
        // expansion. A SAVED status loads the saved file, allowing it to be up to a day old. Any
        // other status leaves the playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio507996_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECONDS);
            }
        }
    }

    //
////////////////////////////////////////////////////////////////////////////////////////////////////
//
////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the music controls, the list, restored state and the playlist, in that order.
        // The restored flags must be read before the playlist branch, because they decide both the
        // load max age and whether the manager's state is recomputed.
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio507996_activity_title);

        boolean isShowingTrackInfo = false;
        boolean isGettingTrackInfo = false;
        // The controls are inflated from a ViewStub. setInflatedId(-1) leaves the inflated root's
        // own id in place rather than forcing a new one. If inflation yields no view, the stub is
        // hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            View root = musicControls.inflate();
            if (root == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields so that updatePlayPauseButtons can switch
        // their visibility without looking them up each time.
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

        // Previous, next, shuffle and repeat all route to onClick, which tells them apart by view
        // id. A button missing from the layout is simply not wired.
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

        // R.id.recycler must exist in this layout, because setHasFixedSize is called on it without
        // a null check, and later code uses playlistView directly.
        playlistView = (RecyclerView)findViewById(R.id.recycler);

        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorNames.getDefault(this);
        }

        // initialize the activity
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            // A restored pendingItem means the info fetch was interrupted. isGettingTrackInfo then
            // selects a fresh playlist load below.
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null)
                isGettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // Restoring the status text through setTrackTitle also caches trackTitleView. That
            // decides whether refreshPlayerUi later lets the service's now-playing text replace
            // it.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, which means the activity opens without starting a
            // track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnStart = false;

        // When the manager is not already loading or expanding, this decides how the playlist is
        // obtained. Expandable resources are loaded through the manager, and the refresh item is
        // enabled. Other resources are built right here as a basic playlist.
        if (!Audio507996_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio507996_track_types, R.array.Audio507996_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Max age stays 0 when the track info dialog was showing or loading before
                // recreation, and is one day otherwise. Example: restored with a pendingItem,
                // isGettingTrackInfo is true, so loadPlaylist(0) is called.
                long maxAgeMillis = 0L;
                boolean showingInfo = (isShowingTrackInfo || isGettingTrackInfo);
                if (!showingTrackInfo && !showingInfo) {
                    maxAgeMillis = ONE_DAY_MILLISECONDS;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // basic playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio507996/playlist_948402_495624_507996";
                expander = expander.withResources(this, R.array.Audio507996_track_files, R.array.Audio507996_track_titles, R.array.Audio507996_track_descriptions, R.array.Audio507996_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy. On a fresh launch the expandable state is worked out again from
            // the resources. On a restore the values read from the Bundle are kept. An expansion
            // in progress restarts the refresh animation, which waits for the menu if needed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio507996_track_types, R.array.Audio507996_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio507996_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // check orientation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            displayRotation = rotation;
        }

        // -1 tells applyToolbarTheme to derive the control colors from the toolbar theme
        // attribute.
        applyToolbarTheme(-1);
    }

    /**
     * Refreshes the playlist view.
     */
    private void refreshPlaylistView() {
        // Attaches the playlist to the list, creating the adapter on first use and swapping the
        // playlist after that. It restores the top row saved by savePlaylistState, then handles a
        // pending autoplay or playOnStart. That last part needs a bound service; otherwise
        // onServiceConnected handles it.
        if (playlistView == null)
             return;

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio507996));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // "listIndex" is the first fully visible row written by savePlaylistState. It defaults
            // to 0 when nothing was saved.
            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(topIndex);
        }

        if (playlist != null && audioService != null) {
            // The same rule as on connection: play only if the service is stopped, or paused on
            // another playlist. Example: AutoPlayTrack 2 with the service stopped plays track 2,
            // and autoPlayTrack goes back to -1 either way.
            if (autoPlayTrack >= 0) {
                boolean isPlayingAnotherPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isPlayingAnotherPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playOnStart) {
                boolean isPlayingAnotherPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isPlayingAnotherPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With neither autoplay nor playOnStart there is nothing to start, so the method
                // returns here.
                return;
            }
            playOnStart = false;
        }
    }

    /**
     * Plays the playlist track at the specified index
     * @param index The zero-based index of the track to play.
     */
    private void playTrack(int index) {
        // The playlist's current index is set before anything else, so the list highlights the
        // chosen track even when no service is bound and nothing plays. With a service, the
        // playlist is handed over, playback starts at the index, and the binding is made or the UI
        // refreshed.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The item is read through the adapter, and a null result means the index has no track. In
        // that case nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        if (adapter != null)
            item = (AudioItem)adapter.getItem(index);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.pendingSeekPosition = 0;
                audioService.setResumePlayback(false);

                // The Intent uses the service's own play action and class, with the track index as
                // an extra. The same Intent is reused for bindService below if no binding exists
                // yet.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.almevio.straykids.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes refreshPlayerUi treat the title as unset,
                // so the new track's now-playing text replaces any earlier status.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Refreshes the player UI.
     */
    private void refreshPlayerUi() {
        // Looks up the seek bar again on every call, because onStop sets it to null. When the
        // service is playing this playlist, it enables the bar and copies duration, position,
        // title and play state from the service. Otherwise it shows the no-track state and redraws
        // the rows.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // don't override a status title sent by the service prior to bind
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }

                    String currentTime = "";
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position, and it is shown as 0:00 with
                    // the bar at zero. Example: position 75,000 ms is formatted by TimeFormatter
                    // for the label.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int totalTime = audioService.getDuration();

                    String totalTimeString;
                    // A duration of -1 is likewise shown as 0:00.
                    if (totalTime != -1) {
                        totalTimeString = TimeFormatter.format(totalTime);
                    } else {
                        totalTimeString = "0:00";
                    }
                    setTotalTime(totalTimeString);
                    // The first progress tick is scheduled only while playing. progressRunnable
                    // then reposts itself every second until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. Only drags by the user seek, and only
                // when this playlist is the one playing. The label follows the thumb in both
                // cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play and pause buttons follow the service's playing flag.
                // updatePlayPauseButtons narrows it again to this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // The rows are redrawn so that no row stays marked as playing once the service is
                // not playing this playlist.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates the play/pause buttons to show the correct button for the current state.
     * @param isPlaying True if the player is playing, false otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // A service playing another playlist counts as not playing here, so the play button stays
        // visible for this list. The two buttons are kept opposite: one VISIBLE and the other
        // GONE.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }



    }

    /**
     * Sets the current time of the playback progress.
     *
     * @param timeString The "MM:ss" formatted time for the current playback position.
     */
    private void setCurrentTime(String timeString) {
        // Looked up lazily and kept, since onStop does not clear it. Example: a string such as
        // 1:15 from TimeFormatter is shown as given.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Sets the total time of the track.
     *
     * @param timeString The "MM:ss" formatted time for the total time of the track.
     */
    private void setTotalTime(String timeString) {
        // Same lazy lookup as setCurrentTime, for the total-time label.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Applies the toolbar colors to the music controls.
     *
     * @param color The primary color, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarTheme(int color) {
        // A color of -1 is taken from the toolbar theme's primary color. If the theme attribute is
        // not set, primaryColor keeps its earlier value. tintColor is the theme's inactive variant
        // of primaryColor, or primaryColor itself when there is no theme. Shuffle and repeat get
        // tintColor; the other controls get primaryColor.
        if (color == -1) {
            // get the default color
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
           if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // tintColor starts as primaryColor, so without a toolbar theme the shuffle and repeat
        // icons look the same as the other controls.
        tintColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

    }

    /**
     * Updates the repeat indicator image.
     * @param repeatMode The current repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in the inactive tint. ALL_TRACKS shows the plain icon in
        // primaryColor, since the later setColorFilter replaces the earlier one. ONE_TRACK swaps
        // to the repeat-one icon in primaryColor.
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (repeatMode) {
                case OFF:
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the shuffle indicator image.
     * @param shuffleMode The curent shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            // SHUFFLE only recolors the current drawable. SEQUENTIAL also resets the drawable to
            // the shuffle icon before tinting it inactive.
            switch (shuffleMode) {
                case SHUFFLE:
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the shuffle and repeat indicators from the stored modes.
     */
    private void updateModeIndicators() {
        // Both indicators are redrawn from the stored preference values, after a playlist
        // broadcast replaces the playlist.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Before the options menu exists, refreshMenuItem is null, so the request is stored in
     * progressWhenReady. onCreateOptionsMenu calls this again once the item can be expanded.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem == null) {
            progressWhenReady = true;
        } else {
            progressWhenReady = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapsing the action view ends the animation. Clearing progressWhenReady stops a menu
     * rebuilt later from starting it again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int primaryDark) {
        // A primary of -1 means no swatch color, and the controls' background is left as it was.
        // The dark color is then passed to applyToolbarTheme, where -1 falls back to the theme.
        if (primary != -1) {
            toolbarColor = primary;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(primaryDark);
    }

    /**
     * Builds the per-track menu. The group id holds the operation and the item id the track
     * position, and onContextItemSelected reads them the same way, so both must keep the same
     * codes: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info, and the cache
     * entries 11 to 13, 18 and 19. An invalid position gives an empty menu with no header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // the group id holds the operation, the item id the track position
        if (playlist != null && playlist.isValidIndex(position)) {
            // The header is the track title when the item exists. The track info entry needs that
            // item, so it is only added then. A missing item gets a generic header and only the
            // other entries.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // add menus for the things we intend to do
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Cache entries for downloadable tracks that are not live streams: a cached track can
            // be restarted or deleted, a queued or running download cancelled, any other
            // downloaded.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // An empty CacheItem is used when the cache service is unbound or does not know
                // the URI, so the entries offered then depend on that empty item's fields.
                CacheItem cacheItem = audioCacheService != null && audioCacheService.isAvailable(item.uri) ? audioCacheService.getCacheItem(item.uri) : CacheItem.createEmpty();
                if (cacheItem.cached) {
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                } else if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    //
////////////////////////////////////////////////////////////////////////////////////////////////////
    // Context menu
    //
////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // the item id holds the track position, the group id the operation
        int pos = item.getItemId();

        // A position of -1 goes straight to super. Group ids 1 to 4, 6, 11 to 13, 18 and 19 come
        // from onCreateContextMenu; 14 to 17 are not added there. Each case reads the item from
        // playlist again by position.
        if (pos != -1) {
            // The group id selects the operation set in onCreateContextMenu. Cases that break
            // leave the switch and still return true at the end. Only default and a position of -1
            // reach super.
            int opCode = item.getGroupId();

            switch (opCode) {
                case 1: // ringtone
                    // With write-settings permission, the ringtone request moves straight to the
                    // storage permission check. Without it, the confirm dialog asks first and
                    // keeps the op and position for onActivityResult. A disabled switch falls out
                    // through break.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            startSetSoundWithPermission(1, pos);
                        } else {
                            requestWriteSettingsPermission(1, pos);
                        }
                        return true;
                    }
                    break;

                case 2: // notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            startSetSoundWithPermission(2, pos);
                        } else {
                            requestWriteSettingsPermission(2, pos);
                        }
                        return true;
                    }
                    break;

                case 3: // alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            startSetSoundWithPermission(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
                        return true;
                    }
                    break;

                case 4: { // share
                    if (shareEnabled) {
                        // The share text comes from buildNowPlayingText, and the accent color's
                        // name is used only when that text is empty. A missing item or playlist
                        // shows an error toast, and no chooser is started.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                }
                break;

                case 6: // track info
                    // The loader is not started here. Storing pendingItem and showing the progress
                    // dialog makes onPrepareDialog start it. The case returns true even when the
                    // item cannot be read.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // set up a valid item for the progress dialog
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;

                // With a bound cache service the download is queued directly. Otherwise an
                // explicit DOWNLOAD Intent with autoplay off starts the service. Live streams and
                // non-downloadable items are skipped.
                case 12: { // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.almevio.straykids.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.almevio.straykids.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                                return true;
                            }
                        }
                    }
                }
                break;

                // Builds a PendingIntent that the cache service fires when the download completes.
                // It carries a play Intent for the track index, the playlist id, the manager's
                // action prefix, the title if any, and a nested PendingIntent that reloads the
                // saved playlist file. Separate IdGenerator request codes keep the two
                // PendingIntents distinct.
                case 11: { // download, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // the cache service queues the download and starts playback when it completes
                                int cacheRequestCode = IdGenerator.next();

                                // build intent to be executed when cache complete
                                Playlist pendingPlaylist = playlist;
                                String pendingTitle = audioItem.title;
                                Intent pendingIntent = new Intent("com.almevio.straykids.audio.action.PLAY", null, this, AudioService.class);
                                pendingIntent.putExtra("com.almevio.straykids.extra.TRACK_INDEX", pos);
                                pendingIntent.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
                                if (pendingPlaylist != null) {
                                    pendingIntent.putExtra("com.almevio.straykids.extra.PLAYLIST_ID", pendingPlaylist.id);
                                }

                                pendingIntent.putExtra("com.almevio.straykids.extra.PLAYLIST_MANAGER_PREFIX", Audio507996_PlaylistManager.getActionPrefix());

                                if (pendingTitle != null && !pendingTitle.isEmpty()) {
                                    pendingIntent.putExtra("com.almevio.straykids.extra.TITLE", pendingTitle);
                                }

                                // The nested load Intent points at the same playlist file name
                                // that loadPlaylist and savePlaylist use.
                                Intent pendingLoadIntent = Audio507996_PlaylistManager.createLoadIntent(this, "Audio507996_playlist.json");
                                PendingIntent pendingLoadPi = PendingIntent.getService(this, IdGenerator.next(), pendingLoadIntent, 0);
                                pendingIntent.putExtra("com.almevio.straykids.extra.PLAYLIST_LOAD_INTENT", pendingLoadPi);

                                PendingIntent pi = PendingIntent.getService(this, cacheRequestCode, pendingIntent, 0);
                                // With a bound cache service the download is queued directly with
                                // the PendingIntent. Otherwise the DOWNLOAD Intent carries
                                // autoplay on and the PendingIntent as extras. A null
                                // PendingIntent gives an error toast instead.
                                if (pi != null) {
                                    // and request the cache to add it to the queue
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pi);
                                    } else {
                                        Intent cacheIntent = new Intent("com.almevio.straykids.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.almevio.straykids.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY_INTENT", pi);
                                        startService(cacheIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                                return true;
                            }
                        }
                    }
                }
                break;

                case 13: { // stop download
                    // Cancelling needs the bound cache service, since no Intent fallback exists
                    // here. Without it the case breaks and still returns true.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                }
                break;

                case 19: { // delete from cache
                    // Deletion goes to the bound service when there is one, and otherwise through
                    // a DELETE Intent carrying the track URI.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.almevio.straykids.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.almevio.straykids.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                }
                break;

                case 14:
                case 15: { // play
                    // Codes 14 and 15 both play the track at the position and always return true.
                    playTrack(pos);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return true;

                case 16: {
                    // this track is current, so send the pause action
                    if (audioService != null) {
                        // Pause is sent only when the service is playing this playlist and the
                        // position is its current track. Any other row is ignored and the case
                        // breaks.
                        if (playlist != null) {
                            boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                            if (playingCurrentPlaylist && playlist.isCurrentIndex(pos)) {
                                audioService.pendingSeekPosition = 0;
                                audioService.setResumePlayback(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;

                case 17: {
                    // this track is current, so send the stop action
                    if (audioService != null) {
                        // Same guard as pause: stop acts only on the current track of the playlist
                        // the service is playing.
                        if (playlist != null) {
                            boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                            if (playingCurrentPlaylist && playlist.isCurrentIndex(pos)) {
                                audioService.pendingSeekPosition = 0;
                                audioService.setResumePlayback(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }


                    }
                }
                break;


                case 18: {
                    // reset the playback position of the track
                    if (audioService != null) {
                        // The current track of the playing playlist is sought back to 0, and its
                        // cache progress is zeroed when the cache service is bound. Any other
                        // track only has its cache progress zeroed, which also needs the cache
                        // service. The rows are redrawn only if something was reset. The case
                        // needs a bound AudioService even for the cache-only path.
                        if (playlist != null) {
                            boolean reset = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                                audioService.pendingSeekPosition = 0;
                                audioService.setResumePlayback(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setCacheProgress(playlist.getItemUri(pos), 0);
                                }
                                reset = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setCacheProgress(playlist.getItemUri(pos), 0);
                                reset = true;
                            }
                            if (reset) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                }
                break;



                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // A running track info loader is cancelled so its callback no longer arrives for this
        // activity. The pending item and service reference are dropped. Unbinding already happened
        // in onStop.
        if (
                pendingTask != null) {
            pendingTask.cancel(true);

            pendingTask =
                    null;
        }

        pendingItem =
                null;

        audioService =
                null;

        super.

                onDestroy();

    }

    @Override
    public void onItemClick(int pos) {

        // A negative position is ignored; RecyclerView reports a missing position as -1.
        if (pos < 0)
            return;

        // tapping a track always means PLAY
        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Returns the lowercased activity type with "_event" added, so "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registered in onStart for the cache LOADED, DOWNLOADED, DELETED and STATUS_CHANGE
     * broadcasts, and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            // Every cache broadcast redraws the rows' cache states; a status change is not synced
            // again, since the sync itself changes statuses.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            if (!"com.almevio.straykids.AudioCache.broadcast.STATUS_CHANGE".equals(data.getAction()))
                startCacheSync();
        }
    }

    /**
     * Any running sync is cancelled with interruption before a new one starts. The loop in
     * doInBackground checks isCancelled, so an old pass stops early and only the newest pass
     * redraws the list.
     */
    private void startCacheSync() {
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Registered in onStart for the service's state, text, position, track and error broadcasts.
     * Every one is ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.almevio.straykids.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be the name of a PlaybackState constant, because valueOf
                // converts it directly.
                String extra = intent.getStringExtra("com.almevio.straykids.extra.STATE");
                intent.getIntExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);

                switch (state) {
                    case Stopped:
                        // On Stopped the bar, the time and the buttons are reset, and the blink
                        // ends. A status other than no_track is cleared, so stale text does not
                        // stay after playback ends.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // On Playing, a full refresh picks up the new duration and starts the
                        // progress ticks.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        // On Paused, the pause button is swapped for play and the current-time
                        // label starts blinking.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Preparing:
                        // On Preparing, the pause button shows before audio starts, and the
                        // position is reset to zero.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // After any state change the rows are redrawn, and a cache sync is started if the
                // cache service is bound, so the PLAYING, PAUSED and STOPPED statuses follow the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                if (audioCacheService != null)
                    startCacheSync();
            } else if ("com.almevio.straykids.broadcast.POSITION_CHANGED".equals(action)) {
                // A position broadcast is applied only when the seek bar is cached. Example:
                // SEEK_POSITION 30,000 sets the bar to 30,000 and the label to TimeFormatter's
                // text for it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.almevio.straykids.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.almevio.straykids.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.almevio.straykids.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            } else if ("com.almevio.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track = intent.getStringExtra("com.almevio.straykids.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Non-empty text that arrives
                // while the service is stopped is replaced by an empty string when some other
                // status is already shown.
                if (track != null && track.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            // if we don't already have a non-Now Playing status, replace text with empty string
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                track = "";
                        }
                    }
                } else {
                    track = getString(R.string.no_track);
                }
                setTrackTitle(track);
            }
        }
    }

    /**
     * statusText is updated first, even if the view cannot be found, so it is saved in the Bundle
     * and checked by refreshPlayerUi.
     */
    private void setTrackTitle(String track) {
        statusText = track;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(track);
        }
    }

    /**
     * The blink is stopped only when the time label has been found. The label is then forced
     * visible, so a stop halfway through a hidden tick does not leave it blank.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only when a service and a playlist both exist and isSameAs matches the service's
     * playlist. Most UI paths use it to tell "this list is playing" from "another list is
     * playing".
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrentPlaylist = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());

        return playingCurrentPlaylist;
    }

    /**
     * Checks whether the cached copy of a file exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        // The name is resolved to a full path by the cache service and checked on disk. It is
        // false when the service is unbound or the name is null or empty.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Builds credits as title followed by the non-empty artist, album and year in parentheses,
     * joined by commas. A remote item then gets its URI after a space. Example: title T, artist A,
     * empty album, year B gives "T (A, B)". With no title the URI alone is used. The result is
     * always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        // build up credits line
        String creditsLine = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String vocalist = item.artist;
                String featuredArtist = item.album;
                String producer = item.year;
                boolean hasVocalist = vocalist != null && vocalist.length() > 0;
                boolean hasFeaturedArtist = featuredArtist != null && featuredArtist.length() > 0;
                boolean hasProducer = producer != null && producer.length() > 0;
                if (hasVocalist || hasFeaturedArtist || hasProducer) {
                    StringBuilder titleBuilder = new StringBuilder();
                    titleBuilder.append(title + " (");
                    if (hasVocalist) {
                        titleBuilder.append(vocalist);
                        if (hasFeaturedArtist) {
                            titleBuilder.append(", " + featuredArtist);
                        }
                        if (hasProducer) {
                            titleBuilder.append(", " + producer);
                        }
                    } else if (hasFeaturedArtist) {
                        titleBuilder.append(featuredArtist);
                        if (hasProducer) {
                            titleBuilder.append(", " + producer);
                        }
                    } else if (hasProducer) {
                        titleBuilder.append(producer);
                    }
                    titleBuilder.append(")");
                    title = titleBuilder.toString();
                }

                creditsLine = title;
                if (item.isRemote()) {
                    if (creditsLine.length() > 0) {
                        creditsLine += " ";
                    }
                    creditsLine += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    creditsLine = item.uri;
                }
            }
        }

        String text = getString(R.string.listening_to, creditsLine);
        return text;
    }

    /**
     * A background pass that matches the cache service's records with the files on disk and the
     * service's playback state. It returns a Boolean that is true when any record was changed, and
     * onPostExecute then redraws the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio507996 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. The list is redrawn only when
            // something changed and the task was not cancelled.
            boolean changed = (Boolean) result;

            if (!isCancelled() && changed) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object... args) {
            boolean dirty = false;
            // The playlist and service are read once at the start, so a playlist swapped by a
            // broadcast halfway through does not change the list being walked.
            final Playlist syncPlaylist = activity.playlist;
            final AudioService syncService = activity.audioService;

            if (syncPlaylist != null && activity.audioCacheService != null) {
                boolean allowCaching = CachePolicy.isCacheEnabled();
                boolean allowQueueing = CachePolicy.isAutoDownloadEnabled();

                if (syncService != null) {
                    boolean playingCurrentPlaylist = syncPlaylist.isSameAs(syncService.getPlaylist());
                    AudioItem currentlyPlaying;
                    // When another playlist is playing, an empty AudioItem is used for comparison.
                    // Since playingCurrentPlaylist is false then, the current-item branch below is
                    // skipped anyway.
                    if (playingCurrentPlaylist) {
                        currentlyPlaying = syncService.getCurrentItem();
                    } else {
                        currentlyPlaying = AudioItem.empty();
                    }
                    int count = syncPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item != null) {
                            String fullUri = item.uri;
                            boolean matchesCurrentlyPlaying = item.isSameAs(currentlyPlaying);

                            if (activity.audioCacheService.isAvailable(fullUri)) {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(fullUri);
                                // update the download status if the file exists
                                if (cachedItem.cached) {
                                    // A record marked cached whose file is missing, or that exists
                                    // while caching is disabled, loses its cached flag. A
                                    // DOWNLOADED record that is not flagged gets the flag if its
                                    // file exists, and is reset to NONE if it does not.
                                    boolean fileExists = allowCaching && activity.cachedFileExists(cachedItem.fileName);
                                    if (!fileExists) {
                                        // file was deleted
                                        activity.audioCacheService.setCacheFlag(fullUri, false);
                                        dirty = true;
                                    }
                                } else {
                                    if (cachedItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileExists = allowCaching && activity.cachedFileExists(cachedItem.fileName);
                                        if (fileExists) {
                                            activity.audioCacheService.setCacheFlag(fullUri, true);
                                        } else {
                                            // file was deleted
                                            activity.audioCacheService.setCacheStatus(fullUri, CacheItem.CacheStatus.NONE);
                                        }
                                        dirty = true;
                                    }
                                }
                                // now, deal with current items
                                CacheItem.CacheStatus status = cachedItem.status;

                                if (allowQueueing && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else {
                                    if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                        if (!playingCurrentPlaylist || !matchesCurrentlyPlaying) {
                                            // no longer playing this track, so set it back to STOPPED
                                            activity.audioCacheService.setCacheStatus(fullUri, CacheItem.CacheStatus.STOPPED);
                                            dirty = true;
                                        }
                                    }
                                }
                            }

                            // update the currently playing state
                            if (playingCurrentPlaylist && matchesCurrentlyPlaying) {
                                if (syncService.isPlaying()) {
                                    CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.PLAYING;
                                    if (syncService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    }
                                    activity.audioCacheService.setCacheStatus(fullUri, newStatus);
                                    dirty = true;
                                } else {
                                    if (syncService.isPaused()) {
                                        activity.audioCacheService.setCacheStatus(fullUri, CacheItem.CacheStatus.PAUSED);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no service, only the disk check runs. The continue statements skip
                    // records whose state already matches the disk, so dirty is set only when a
                    // flag or status is actually changed.
                    int count = syncPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item != null) {
                            String fullUri = item.uri;
                            if (activity.audioCacheService.isAvailable(fullUri)) {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(fullUri);
                                if (cachedItem.cached) {
                                    boolean fileExists = allowCaching && activity.cachedFileExists(cachedItem.fileName);
                                    if (fileExists) {
                                        continue;
                                    }
                                    // file was deleted
                                    activity.audioCacheService.setCacheFlag(fullUri, false);
                                } else {
                                    if (cachedItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = allowCaching && activity.cachedFileExists(cachedItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setCacheFlag(fullUri, true);
                                    } else {
                                        // file was deleted
                                        activity.audioCacheService.setCacheStatus(fullUri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(dirty);
        }

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The delayed ad load fills the same content ad container that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible (-1).
            // refreshPlaylistView scrolls back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // The player state name and current index are saved with the scroll row.
                    // commit writes them synchronously, before onPause returns.
                    if (playlist != null) {
                        String stateName = playlist.playerState.name();
                        editor.putString("playerState", stateName);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and plays the playlist's current index,
                // or 0 with no playlist. Unlike playTrack, it does not clear resume playback or
                // bind the service.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.almevio.straykids.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();

                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next are sent to it.
                // Otherwise only the local cursor moves and the rows are redrawn, so the selection
                // changes without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, showing a toast for each.
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (currentRepeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets the mode on both the local and the service playlist, reshuffling when it is SHUFFLE.
     * The indicator is updated, the mode name is stored under PLAYLIST_MODE, and a toast is shown
     * when text is given. Turning shuffle off does not restore the earlier order here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastInfo) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when hasSameOrder reports a difference
                // from ours. Without a local playlist it is always reshuffled.
                boolean doShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;

                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastInfo != null && toastInfo.length() > 0) {
            showToast(toastInfo);
        }
    }

    /**
     * The service is updated first, then the local playlist, the indicator and the REPEAT_MODE
     * preference. A null or empty toast text shows nothing, which the menu paths rely on.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastInfo) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastInfo != null && toastInfo.length() > 0) {
            showToast(toastInfo);
        }
    }

    /**
     * The stored PLAYLIST_MODE wins, with SEQUENTIAL as the default. The stored name must match a
     * ShuffleMode constant, because valueOf converts it. The playlist, service or SEQUENTIAL
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Same rules as getShuffleMode, for REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private SharedPreferences getAudioPreferences() {
        // A named preference file holds the shuffle and repeat modes. The scroll row and track
        // state go to the activity's own getPreferences file instead.
        return getSharedPreferences("com.almevio.straykids.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Registered in onStart for the manager's loaded, not-loaded, saved, expanded and error
     * broadcasts. A loaded or expanded playlist replaces the field. A failed load starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.almevio.straykids.Audio507996.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateAudioService = false;
                // Decided before the playlist is replaced, because isSameAs must compare against
                // the old playlist. The service is updated only if it had no playlist or was on
                // this one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateAudioService = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio507996_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new playlist gets the stored modes, is synced with the service, shown,
                    // and saved again. The service gets it only when the earlier check allowed it.
                    // The UI is then refreshed, and the blink resumes if playback is paused.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist();

                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                    refreshPlayerUi();

                    // start the blink timer if we're paused
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.almevio.straykids.Audio507996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.almevio.straykids.Audio507996.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that the result is not saved here and the player UI
                // is not refreshed.
                boolean updateAudioService = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateAudioService = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio507996_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist();

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }

                // The animation stops after every expanded broadcast, even one without a playlist.
                stopRefreshAnimation();
            } else if ("com.almevio.straykids.Audio507996.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.almevio.straykids.Audio507996.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.almevio.straykids.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only an expansion
                    // error stops the refresh animation; save and load errors leave the UI as it
                    // is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file. A max age of 0 or one day comes from
        // onCreate and onRestart.
        Intent intent = new Intent("com.almevio.straykids.Audio507996.PlaylistManager.action.LOAD", null, this, Audio507996_PlaylistManager.class);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", "Audio507996_playlist.json");
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void expandPlaylist() {
        // A playlist with only the folder, modes and id is set as the manager's current playlist.
        // The four resource array ids go with the request, so the manager builds the tracks and
        // saves the file once expansion ends.
        Intent intent = new Intent("com.almevio.straykids.Audio507996.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio507996_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio507996/playlist_948402_495624_507996";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();

        Playlist nowPlaylist = expander.build();
        Audio507996_PlaylistManager.setCurrentPlaylist(nowPlaylist);

        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILES_RES_ID", R.array.Audio507996_track_files);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio507996_track_titles);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio507996_track_descriptions);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio507996_track_types);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", "Audio507996_playlist.json");
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The animation starts after the request is sent. A PLAYLIST_EXPANDED or ERROR_EXPANDING
        // broadcast stops it.
        startRefreshAnimation();
    }

    private void syncPlaylist() {
        // Matches a newly received playlist to the service. If the service is on another playlist,
        // the method returns early and the service is left alone. Otherwise the playing track is
        // located in the new playlist and the service takes the new instance.
        if (audioService != null && playlist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.prepare();

                if (!currentServicePlaylist.equals(playlist)) {
                    if (!currentServicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // get the current playing track from the services playlist
                    int newTrackId = currentServicePlaylist.getCurrentIndex();

                    // if no match, search for the current track
                    if (newTrackId == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(newTrackId), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        newTrackId = -1;
                        if (currentItem != null) {
                            newTrackId = playlist.indexOf(currentItem);
                            if (newTrackId == -1) {
                                newTrackId = playlist.indexOf(currentItem.uri);
                            }
                        }
                    }

                    // if we have a valid track, set it
                    if (playlist.isValidIndex(newTrackId)) {
                        playlist.setCurrentIndex(newTrackId);
                    }
                }
                // set the state to match the playlist
                playlist.playerState = audioService.getState();
            }

            // Also reached when the service has no playlist, so that service simply receives this
            // one.
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.almevio.straykids.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.almevio.straykids.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    private void startSetSoundWithPermission(int opCode, int pos) {
        // The op code and track position are kept for the permission callbacks. Without storage
        // permission, the system request uses the op code as its request code, so
        // onRequestPermissionsResult can map 1, 2 and 3 to sound types. With permission, the op is
        // mapped to a RingtoneManager type right away and the pending pair is cleared.
        pendingRequestCode = opCode;
        pendingSoundType = pos;

        // check if permission was already granted
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // When the platform asks for a rationale, the request is sent only after OK. Cancel,
            // back or dismiss clears the pending pair instead.
            if (shouldShowRationale) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio507996.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, opCode);
            }
        } else {
            int soundType = -1;
            // Op codes other than 1, 2 and 3 match no case, so nothing is set, but the pending
            // pair is still cleared.
            switch (opCode) {
                case 1: {
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFromItem(pos, soundType);
                }
                break;

                case 2: {
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFromItem(pos, soundType);
                }
                break;

                case 3: {
                    soundType = RingtoneManager.TYPE_ALARM;
                    setRingtoneFromItem(pos, soundType);
                }
                break;
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Set the ringtone of the specified type.
     *
     * @param pos       The track to set the ringtone to.
     * @param soundType The ringtone type.
     */
    private void setRingtoneFromItem(int pos, int soundType) {
        String storageState = Environment.getExternalStorageState();
        // Needs mounted external storage, a valid position and a track that is not a live stream.
        // A ringtone also needs a phone radio. SetRingtoneService then gets the item, the playlist
        // folder and the sound type. Each failed check shows its own toast instead.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            // see if we have a valid playlist
            if (playlist != null) {
                // get the selected item
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!hasCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.almevio.straykids.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.almevio.straykids.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.almevio.straykids.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    } else {
                        // getSoundTypeName throws for unknown types. The callers here pass only
                        // the ringtone, notification and alarm types.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE counts as no
        // phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getSoundTypeName(int soundType) {
        // Maps the three RingtoneManager types to their display strings, for use in the error
        // toasts.
        int id = -1;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(id);
    }

    private void requestWriteSettingsPermission(int opCode, int position) {
        // Keeps the op and position, then asks for confirmation. OK opens the system
        // write-settings screen for this package, with request code 50, which onActivityResult
        // checks. Any other button or a cancel clears the pending pair.
        pendingRequestCode = opCode;
        pendingSoundType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.almevio.straykids"));
                                startActivityForResult(writeSettingsIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 (M) the setting cannot be revoked at runtime, so the check returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the which argument.
        // Back and outside taps reach the separate cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 were used as request codes by startSetSoundWithPermission. The track
        // position comes from pendingSoundType. Empty results mean the request was cancelled. The
        // pending pair is cleared afterwards on every path, including default.
        switch (requestCode) {
            case 1: {
                // if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // AudioService is bound with its START action unless a binding exists or is pending. The
        // connection callback then reconciles the playlists.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                // initialize the service
                Intent audioIntent = new Intent("com.almevio.straykids.audio.action.START", null, this, AudioService.class);
                audioIntent.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);

                // bind to the AudioService
                bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The flag takes bindService's return value, which shows the bind was accepted before any
        // connection. onStop needs it to know an unbind is due.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls all four, so a start after a stop registers them again without duplicates.
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.almevio.straykids.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.almevio.straykids.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.almevio.straykids.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.almevio.straykids.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        if (audioServiceReceiver == null) {
            // register a receiver to get notified when the state changes
            IntentFilter intentFilter = new IntentFilter("com.almevio.straykids.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.almevio.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.almevio.straykids.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.almevio.straykids.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.almevio.straykids.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }


        if (setRingtoneReceiver == null) {
            // receive messages from the SetRingtoneService
            IntentFilter intentFilter = new IntentFilter("com.almevio.straykids.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.almevio.straykids.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }

        }

        if (playlistManagerReceiver == null) {
            // register a receiver to get notified when the playlist state changes
            IntentFilter intentFilter = new IntentFilter("com.almevio.straykids.Audio507996.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.almevio.straykids.Audio507996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.almevio.straykids.Audio507996.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.almevio.straykids.Audio507996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.almevio.straykids.Audio507996.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Before the service connects this shows the no-track state. onServiceConnected refreshes
        // again once the service is available.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio507996_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync is cancelled and dropped, so it cannot redraw a stopped screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The flags are cleared only after unbinding. That way onStart can tell that a new binding
        // is needed.
        if (serviceBound || serviceBinding) {

            // A binding is undone whether or not it has connected, and both flags are cleared.
            unbindService(audioServiceConnection);

            serviceBound = false;

            serviceBinding = false;

        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blink stops, and the title view and seek bar references are dropped. The next
        // refreshPlayerUi finds them again, and progressRunnable stops because seekBar is null.
        stopTitleBlink();

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        // The layout supplies the views looked up throughout the class, such as recycler, seekbar,
        // the control buttons and the content ad container.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //
//---- menu ----
//

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar with its icon, or removed when sharing is off.
        // The refresh item is kept only when needRefreshAction is set, and a refresh animation
        // waiting in progressWhenReady is started now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);

                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check the appropriate mode item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem modeItem = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                }
                MenuItem modeItem = submenu.findItem(id);

                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not marked consumed go on to super. The two shuffle items never set consumed, so
        // super also sees them. The repeat items are consumed only when a playlist exists.
        int id = item.getItemId();
        boolean consumed = false;

        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            consumed = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        } else if (id == R.id.share) {
            String currentText = "";
            // With a service track, the text is the service's now-playing text unless that is the
            // no_track string, plus the URI of a remote item. Without one, the playlist's current
            // item is formatted by buildNowPlayingText. Empty text falls back to the accent
            // color's name.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    currentText = getString(R.string.listening_to, title);
                }

                AudioItem playingItem = audioService.getCurrentItem();
                if (playingItem != null && playingItem.isRemote()) {
                    if (currentText.length() > 0) {
                        currentText += " ";
                    }
                    currentText += playingItem.uri;
                }
            } else {
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem itemInfo = playlist.getCurrentItem();
                        currentText = buildNowPlayingText(itemInfo);
                    }
                }
            }
            if (currentText.length() == 0) {
                currentText = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, currentText);

            startActivity(intent);
            consumed = true;
        } else if (id == R.id.refresh) {
            // save the player UI state
            savePlaylistState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            consumed = true;
        }

        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }


    //
////////////////////////////////////////////////////////////////////////////////////////////////////
    // Dialogs
    //
////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected Dialog onCreateDialog(int id) {
        // The info view is kept in trackInfoView so that onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset. OK and cancel both clear
        // showingTrackInfo, so the dialog is not reopened after recreation.
        switch (id) {
            default:
                return super.onCreateDialog(id);

            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, /*root*/null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // If the user cancels the progress dialog, a running loader is stopped, the
                // pending pair is cleared, and the dialog is removed. The next showDialog then
                // builds a fresh one, and onPrepareDialog starts a new loader.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);

                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progress;
            }

        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before each showing of a managed dialog. DIALOG_TRACK_INFO fills the view from the
        // trackInfo fields. DIALOG_GETTING_TRACK_INFO starts the loader suited to pendingItem.
        switch (id) {
            default:
                break;

            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A missing or empty title is replaced by the track_has_no_title string,
                        // unlike the other fields, whose sections are hidden when empty.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            tv.setText(getString(R.string.track_has_no_title));
                        } else {
                            tv.setText(trackInfoTitle);
                        }
                    }

                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown together when the field
                    // has text, and hidden together when it does not. The same pattern repeats for
                    // album, year, stream status and description.
                    boolean showingInfo = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (showingInfo) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    showingInfo = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (showingInfo) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    showingInfo = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (showingInfo) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    showingInfo = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (showingInfo) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    showingInfo = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (showingInfo) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // restore the scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog has laid out.
                            // Scrolling before layout would have no effect on a description that
                            // is not yet measured.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream gets an HTML loader unless its URI matches lastBadHtml. In
                    // that case empty info is shown at once, without a request.
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBadHtml(item.uri)) {
                            pendingItem = item;
                            Audio507996StreamInfoListener listener = new Audio507996StreamInfoListener(this, item);
                            HtmlTrackInfoLoader task = new HtmlTrackInfoLoader(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        Audio507996MetadataCallback listener = new Audio507996MetadataCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoLoader assetTask = new AssetInfoLoader(listener);
                            pendingTask = assetTask;
                            // An IOException from opening the asset clears the pending request and
                            // posts Audio507996TrackInfoFallback instead of starting a loader.
                            try {
                                String fileUri = item.uri;
                                // Assets are opened under the playlist's folder, or the basic
                                // folder when there is no playlist. An empty folder leaves the URI
                                // as given. Example: folder F and URI x gives F/x.
                                String folder = playlist != null ? playlist.folder : "Audio507996/playlist_948402_495624_507996";

                                String pathToAsset = fileUri;
                                if (folder != null && !"".equals(folder))
                                    pathToAsset = folder + "/" + fileUri;

                                assetTask.execute(getAssets().openFd(pathToAsset));
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null)
                                    handler.post(new Audio507996TrackInfoFallback(this, item));
                            }
                        } else {
                            // Any other item is read by FileInfoLoader from its URI.
                            FileInfoLoader task = new FileInfoLoader(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, Audio507996TrackInfoErrorToast is posted instead of starting a
                    // loader.
                    if (handler != null)
                        handler.post(new Audio507996TrackInfoErrorToast(this));
                }
            }
            break;

        }
    }

    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Track info helpers
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        // Clears the pending pair first, then does the dialog work in a Runnable posted to
        // handler, so callers on any thread reach the UI the same way.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // set up the metadata variables
                    String lineBreak = System.getProperty("line.separator");
                    // TrackInfo.empty() is compared by reference. For empty info the title is just
                    // the item title, and the stream-status text is blank.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A song title is appended after two line breaks. The stream status is
                        // built as five lines: online or offline, current and unique listeners,
                        // peak, max, and bitrate.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineBreak
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineBreak
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineBreak
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Artist, album and year are blanked, so those sections are hidden. The
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    updateTrackInfoViews();

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    void updateTrackInfoViews() {
        // The scroll offset is reset to 0, so each new info dialog opens at the top instead of at
        // a saved offset.
        trackInfoScrollY = 0;
    }

    void resetTrackInfo() {
        // Drops the pending item and loader without touching the dialogs.
        pendingTask = null;
        pendingItem = null;
    }

    private void savePlaylist() {
        // The playlist is set as the manager's current playlist before the save request starts, so
        // the service finds it when the request is handled.
        Intent saveIntent = new Intent("com.almevio.straykids.Audio507996.PlaylistManager.action.SAVE", null, this, Audio507996_PlaylistManager.class);
        saveIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", "Audio507996_playlist.json");
        Audio507996_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void showToast(String toastInfo) {
        // Empty or null text shows nothing. The one Toast is created on first use and then only
        // has its text replaced.
        if (toastInfo != null && toastInfo.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastInfo);
                toast.show();
            }
        }

    }

    /**
     * Determines if the specified HTML is different from the last bad HTML data.
     *
     * @param html
     * @return
     */
    private boolean differsFromLastBadHtml(String html) {
        // A null URI returns false, so it never counts as different. Any other value differs
        // unless it equals lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

}
