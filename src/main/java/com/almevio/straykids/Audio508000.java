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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Audio player screen: playlist, playback controls, track info and ringtone/share actions.
 */
public class Audio508000
    extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
    {

    /**
     * File name under which the playlist manager saves and loads this screen's playlist; it goes
     * into the save, expand and load intents and into the reload intent bundled with a
     * download-and-play request.
     */
    private static final String PLAYLIST_FILENAME = "Audio508000_playlist.json";
    /**
     * Preference keys in the getPrefs file; the shuffle mode is stored under the key named
     * PLAYLIST_MODE, as the enum constant's name.
     */
    private static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_PREFS_KEY = "PLAYLIST_MODE";
    /**
     * Written by savePlaylistState to the activity-private preferences from getPreferences, not to
     * the getPrefs file that holds the modes.
     */
    private static final String LAST_TRACK_PREFS_KEY = "currentTrack";

    /**
     * Ids for the managed dialogs: showDialog with these ids runs onCreateDialog once and
     * onPrepareDialog on every showing.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    // Onscreen controls
    private TextView titleView;
    /**
     * Looked up lazily by setCurrentTime and setTotalTime; currentTimeView is also the view the
     * blink timer hides and shows.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Only one of the two buttons is visible at a time; updatePlayPauseButtons switches them and
     * looks them up again if they are still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Models
    private Playlist playlist;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy; nearly every use checks it
     * for null first, because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true when the connection reports in; bindRequested is true from the
     * bindService call until onStop. Together they keep onStart from binding a second time and let
     * onStop unbind a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Cache service instance from cacheConnection; while it is null, the cache menu actions fall
     * back to start-service intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * The only sync task kept; syncCache cancels it before starting a new one, and onStop cancels
     * it and drops it.
     */
    private Audio508000.CacheSyncTask preloadTask;
    /**
     * Set from the return value of bindService in onStart, so a failed bind is retried on the next
     * start.
     */
    private boolean cacheBound;
    private AudioCacheListener cacheBinder;
    /**
     * Loader for the track info now in progress; the progress dialog's cancel and onDestroy cancel
     * it, and showTrackInfo and resetTrackInfo clear it once it has finished.
     */
    LoadTask metadataTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Context menu
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Request codes 1 to 3 name the kind of sound, both as permission request codes and as the
     * value kept in pendingRequestCode; 50 marks the return from the system write-settings screen
     * in onActivityResult.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 in both means no ringtone request is waiting. They are set at the start of a permission
     * flow so the callbacks still know the request after a dialog or a system screen, and they are
     * reset on every way out of it.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // instance state kept across configuration changes
    private boolean needRefreshAction;
    /**
     * Set when refresh progress was asked for before the menu item existed; onCreateOptionsMenu
     * applies it once the item is found.
     */
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    private boolean shareInOptionsMenu = true;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are present;
     * onCreate sets it false, and refreshPlaylistList or the service connection clears it once it
     * has been handled.
     */
    private boolean pendingAutoPlay;
    /**
     * Track info dialog state; the fields are saved in onSaveInstanceState and restored in
     * onCreate, so the dialog content outlives a configuration change.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being loaded; it is saved as a Parcelable so a restored progress dialog
     * can start its load again in onPrepareDialog.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Compared by hasNewErrorHtml with a stream uri to decide whether to fetch HTML info again; it
     * is saved in the instance state under its own key.
     */
    volatile String lastErrorHtml;
    /**
     * -1 until onCreate fills it from ColorNames.getDefault; its name is used as fallback share
     * text when no track text can be built.
     */
    int defaultColor = -1;

    // Components
    private SeekBar seekBar;
    private PlaylistManagerReceiver playlistReceiver;
    private Audio508000.AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private int lastRotation = -1;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the "material" check.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    private boolean activityPaused;
    /**
     * A Handler made with no arguments posts to the looper of the thread that constructs it, here
     * the main thread that creates the activity, so the posted runnables can touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Keeps the seek bar and time label in step with playback: each run reads the service position
     * and posts itself again after 1000 ms only while the service is playing, so the loop ends by
     * itself on pause or stop. refreshPlaybackUi starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 from the service means there is none, and the label shows
                    // 0:00 in that case.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string-array resource rather than from code.
		return this.getResources().getStringArray(
				com.almevio.straykids.R.array.activity_000_classes);
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.almevio.straykids.R.string.Audio508000_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected void setContentView() {
		setContentView(com.almevio.straykids.R.layout.audio_main);
	}

    /**
     * Playback service binding: once connected, the screen is redrawn from the service state, the
     * two playlists are reconciled, and any waiting auto-play request is started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the checks for null after this line
            // cover a reference that yields no service.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // The controls are redrawn before the playlists are reconciled, so they show what the
            // service is doing at this moment.
            refreshPlaybackUi();

            // we might bind after rotating while the service is paused, make sure the time blinks
            if (audioService != null) {
                // A bind after rotation can find the service paused on this playlist; the blink
                // timer is restarted because onStop stopped it.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }

            // make sure the service playlist matches the activity playlist
            if (playlist != null && audioService != null) {
                // Three cases: a service with no tracks gets this playlist; a service playing the
                // same content hands its own instance to the activity and adapter, so row state
                // updates made by the service show up; a service playing a different list is left
                // alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // give the service the current playlist
                    audioService.setPlaylist(playlist);
                    // Seek position 0 and no resume, so the next play starts the track from the
                    // beginning.
                    audioService.pendingSeekPosition = 0;
                    audioService.setResumePlayback(false);
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // current playlist '=' service playlist, so use service playlist
                        // this makes sure we get track state updates
                        playlist = servicePlaylist;
                        audioService.pendingSeekPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // autoPlayTrack comes from the AutoPlayTrack intent extra. It only starts when the
                // service is stopped, or paused on another playlist, so it never cuts into
                // playback already running, and it is reset to -1 so it runs once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Called outside the playlist block so the indicators are drawn even when no playlist
            // exists yet.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache service binding: on connect it picks the cache data files and runs a first sync of the
     * playlist against the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.checkCache("Audio508000_cache.dat");
            // The first sync runs as soon as the service is usable, so the rows show their real
            // cache state.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheBinder is dropped along with the bound flag, so nothing keeps using a
            // disconnected service.
            cacheBound = false;
            cacheBinder = null;
        }
    };

    /**
     * Each tick swaps the current time label between visible and invisible and flips timeBlinkOn.
     * It runs while playback is paused, and stopTimeBlink makes the label visible again.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = (timeBlinkOn) ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    private boolean timeBlinkOn = false;


    /**
     * Both colors start from the same fixed value, which applyThemeColors replaces from the theme
     * in onCreate and again when the toolbar swatch is ready.
     */
    private int normalColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; code compares it with
     * the no_track string to decide whether a title may be replaced, and it is saved across
     * rotation.
     */
    private String statusText;
    /**
     * Index from the AutoPlayTrack extra, or -1 for none; it is consumed by whichever of
     * refreshPlaylistList or onServiceConnected first sees both a playlist and the service.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;
    private static boolean enabled = true;

    /**
     * Shows the pause button only when the service plays and it plays this screen's playlist; in
     * every other case the play button shows. Views are looked up again while they are still null.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // the service may be playing a different file - only switch to the pause button if it's our file
        final boolean controllingThisPlayer = playing && this.isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.almevio.straykids.R.id.play);
        }
        if (playButton != null) {
            if (controllingThisPlayer) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.almevio.straykids.R.id.pause);
        }
        if (pauseButton != null) {
            if (controllingThisPlayer) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. The seek bar is looked up
     * on every call because onStop sets the field to null.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(com.almevio.straykids.R.id.seekbar);
        if (seekBar != null) {
            // if the selected playlist is the one being controlled by the service, show metadata of current track
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // if something is playing or paused
                if (audioService.hasTrack()) {
                    // The maximum is the service duration, so progress values and seekTo positions
                    // share its unit.
                    seekBar.setMax(audioService.getDuration());
                    // set track metadata
                    if (titleView == null || statusText == null || statusText.equals(getString(com.almevio.straykids.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currTime = audioService.getCurrentPosition();
                    String timeStr;
                    if (currTime != -1) {
                        seekBar.setProgress(currTime);
                        timeStr = TimeFormatter.format(currTime);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);

                    int totalTime = audioService.getDuration();
                    // A duration of -1 means the length is unknown, and the total time shows 0:00
                    // in that case.
                    timeStr = totalTime == -1 ? "0:00" : TimeFormatter.format(totalTime);

                    setTotalTime(timeStr);
                    // The update loop starts only while playing, which matches the self-stopping
                    // check in progressRunnable.
                    if (audioService.isPlaying()) {
                        // start the runnable to update the view at 1-second intervals
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    // else nothing is loaded
                    seekBar.setProgress(0);
                }
                // The listener is set again on each refresh. Only user drags seek, and only when
                // the service plays this playlist; otherwise just the label follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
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
            }
            else {
                // service isn't running, or service isn't playing this playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.almevio.straykids.R.string.no_track));
                stopTimeBlink();
                // The rows are redrawn against the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Works only when the time view is known; the view is forced visible so a blink stopped in its
     * hidden phase does not leave the time blank.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null) {
            if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Both indicators read the stored modes through getShuffleMode and getRepeatMode, so they show
     * the saved choice even before a playlist exists.
     */
    private void updateModeIndicators() {
        setShuffleIndicator(getShuffleMode());
        setRepeatIndicator(getRepeatMode());
    }

    /**
     * False when the service or the playlist is missing; otherwise it is the result of isSameAs
     * between the activity playlist and the service playlist, so two separate but equal instances
     * also count.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = false;
        if (audioService != null) {
            if (playlist != null) {
                playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            }
        }
        return playingThisPlaylist;
    }

    /**
     * Starts the track at index in the service. The local current index is set first; the track is
     * then taken from the adapter, and without an adapter, an item or a service nothing is sent.
     * The play intent carries the index as TRACK_INDEX.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem current = adapter == null ? null : (AudioItem)adapter.getItem(index);
        if (current != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.pendingSeekPosition = 0;
                audioService.setResumePlayback(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.almevio.straykids.extra.TRACK_INDEX", index);
                startService(startIntent);
                // Clearing the view reference lets refreshPlaybackUi replace the title with the
                // new track's text.
                titleView = null;
                if (serviceBound) {
                    refreshPlaybackUi();
                }
                else {
                    // When not yet bound, the same intent is used to bind; onServiceConnected then
                    // redraws the screen.
                    bindRequested = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track and playback state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. A service with no playlist simply
        // receives the new one below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service holds this activity's current instance, the new list is handed
                // over as it is. If it holds a list with different content, the method returns and
                // the service keeps playing its own list.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the current item is looked up in the new list, first as an
                    // item and then by uri; for example, a track at service index 4 that sits at 2
                    // in the new list gives 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // -1 from a failed lookup is not a valid index, so the new list's own current
                    // index stays unchanged in that case.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the rows of the new list show it.
                newPlaylist.playerState = audioService.getState();
            }
            // The seek position is cleared when the list is handed over, so the service restarts
            // the current track from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.pendingSeekPosition = 0;
        }
    }

    /**
     * Looks the view up again while it is null; a missing view means the text is not shown
     * anywhere.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(com.almevio.straykids.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(com.almevio.straykids.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets or updates the list adapter, restores the saved list position
     * and starts a pending auto-play track if the service isn't busy with this playlist.
     */
    private void refreshPlaylistList() {
        // Does nothing before onCreate has set up the RecyclerView.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.almevio.straykids.R.layout.audio_list_row_audio508000));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the scroll position that savePlaylistState wrote to the activity preferences,
        // with 0 as default, not the playlist's current index.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // get the saved list position, not the new logical position
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play runs here only when both playlist and service exist; onServiceConnected covers
        // the other order of arrival. In both places playback never interrupts what the service is
        // playing on this list.
        if (playlist != null && audioService != null) {
            // start playing the track requested with AutoPlayTrack
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // if not playing, start this playlist if it isn't already playing
                if (audioService.isStopped() || (audioService.isPaused() && ! playingThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (pendingAutoPlay) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrackAt(0);
                    }
                }
            }
            // The pending flag is cleared only here, inside the block, so it survives a call made
            // before the service is bound.
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored before they reach the playlist.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            // nothing to do with a null view
            return;
        }
        switch (v.getId())
        {
            // Play hands the activity playlist to the service and starts the current index, or 0
            // when there is no playlist, with player type 0. Nothing happens before the service is
            // bound, because the action strings come from the service instance.
            case com.almevio.straykids.R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.almevio.straykids.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            // Pause and stop only send the service's own action intents; the UI changes once its
            // STATE_CHANGED broadcast arrives.
            case com.almevio.straykids.R.id.pause:
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            case com.almevio.straykids.R.id.stop:
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            // When the service plays this list, it moves to the previous track itself. Otherwise
            // only the local current index moves back and the rows redraw; without a playlist a
            // toast explains.
            case com.almevio.straykids.R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.almevio.straykids.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Same split as prev: the service advances when it plays this list, otherwise the
            // local index advances with the MANUAL reason.
            case com.almevio.straykids.R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.almevio.straykids.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other value
            // becomes SEQUENTIAL, each with a toast.
            case com.almevio.straykids.R.id.indicator_shuffle:
            {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.almevio.straykids.R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.almevio.straykids.R.string.audio_shuffle_is_off));
                }
            }
            break;
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            case com.almevio.straykids.R.id.indicator_repeat:
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.almevio.straykids.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.almevio.straykids.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.almevio.straykids.R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
            break;
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes; it is separate from the
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.almevio.straykids.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * With preferences present the stored name is used, SEQUENTIAL when nothing is stored, and
     * Enum.valueOf throws on an unknown name instead of returning null. So the playlist, service
     * and SEQUENTIAL fallbacks only apply when getPrefs yields null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(SHUFFLE_MODE_PREFS_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            }
            else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Same order as getShuffleMode: the stored name first with OFF as default, then playlist, then
     * service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(REPEAT_MODE_PREFS_KEY, Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            }
            else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * The text is remembered in statusText even when the title view cannot be found, so a later
     * refresh or the instance state still has it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)this.findViewById(com.almevio.straykids.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * TRACK_INFO_DIALOG inflates the layout into trackInfoView, which onPrepareDialog fills. OK
     * and cancel clear showingTrackInfo, so the flag saved in onSaveInstanceState matches the
     * closed dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case TRACK_INFO_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(com.almevio.straykids.R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(com.almevio.straykids.R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
            break;
        // An indeterminate progress dialog shown while the info loads; cancelling it stops the
        // loader, forgets the item and removes the dialog, so the next showDialog creates a fresh
        // one.
        case GETTING_TRACK_INFO_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(com.almevio.straykids.R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }


    /**
     * Runs on every showDialog, including the one the framework makes when restoring managed
     * dialogs, so both filling the info dialog and starting the load happen here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case TRACK_INFO_DIALOG:
            // Fields are filled only after showTrackInfo has set the flag and stored the texts.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv;
                    tv = (TextView)trackInfoView.findViewById(com.almevio.straykids.R.id.title_text);
                    if (tv != null) {
                        String titleText;
                        // An empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText = trackInfoTitle;
                        }
                        else {
                            titleText = getString(com.almevio.straykids.R.string.track_has_no_title);
                        }
                        tv.setText(titleText);
                    }
                    final View artistHeading = trackInfoView.findViewById(com.almevio.straykids.R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(com.almevio.straykids.R.id.artist_line);
                    final TextView artistText = (TextView)trackInfoView.findViewById(com.almevio.straykids.R.id.artist_text);
                    // Each optional field shows its heading, divider line and text only when its
                    // string is non-empty; otherwise all three are GONE. The same pattern repeats
                    // for album, year, stream status and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = trackInfoView.findViewById(com.almevio.straykids.R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(com.almevio.straykids.R.id.album_line);
                    final TextView albumText = (TextView)trackInfoView.findViewById(com.almevio.straykids.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(com.almevio.straykids.R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(com.almevio.straykids.R.id.year_line);
                    final TextView yearText = (TextView)trackInfoView.findViewById(com.almevio.straykids.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(com.almevio.straykids.R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(com.almevio.straykids.R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView)trackInfoView.findViewById(com.almevio.straykids.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(com.almevio.straykids.R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(com.almevio.straykids.R.id.description_line);
                    final TextView descriptionText = (TextView)trackInfoView.findViewById(com.almevio.straykids.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout; trackInfoScrollY is
                            // the position saved across rotation, or 0 for newly loaded info.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(com.almevio.straykids.R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        // The load starts when the progress dialog is prepared, so a progress dialog restored
        // after rotation starts it again from the saved pendingTrackInfoItem. With no item, an
        // error runnable is posted.
        case GETTING_TRACK_INFO_DIALOG:
            if (pendingTrackInfoItem != null) {
                AudioItem item = pendingTrackInfoItem;
                // For a live stream, HTML info is fetched only when the uri differs from the last
                // failed one; a repeat of the failed uri goes straight to an empty info dialog.
                if (item.type.isLiveStream()) {
                    String uri = item.uri;
                    if (hasNewErrorHtml(uri)) {
                        pendingTrackInfoItem = item;
                        HtmlTrackInfoLoader.Listener callback = new AudioTrackCallback(this, item);
                        HtmlTrackInfoLoader loader = new HtmlTrackInfoLoader(callback);
                        metadataTask = loader;
                        loader.execute(uri);
                    }
                    else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    AudioInfoLoadedCallback callback = new AudioInfoLoadedCallback(this, item);
                    // Assets are opened by path: the uri is prefixed with the playlist folder, or
                    // a fixed folder when there is no playlist, so folder F and uri a.mp3 give
                    // F/a.mp3. An empty folder leaves the uri as it is.
                    if (item.isAsset()) {
                        AssetInfoLoader loader = new AssetInfoLoader(callback);
                        metadataTask = loader;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : "Audio508000/playlist_948402_495624_508000";
                            if (folder != null && ! "".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            loader.execute(getAssets().openFd(path));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Other non-stream items are read by a file loader with the item uri.
                        FileInfoLoader loader = new FileInfoLoader(callback);
                        metadataTask = loader;
                        loader.execute(item.uri);
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Returns true if the cache service knows the file and it exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        // All three must hold: a bound cache service, a non-empty name, and a file at the path the
        // service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Runs a new CacheSyncTask, in place of one still running.
     */
    private void syncCache() {
        // Cancelling the previous task first means only the newest sync can redraw the rows; a
        // cancelled task skips its onPostExecute work.
        if (preloadTask != null) {
            preloadTask.cancel(true);
        }
        preloadTask = new CacheSyncTask();
        preloadTask.activity = this;
        preloadTask.execute();
    }

    /**
     * Background reconciliation of every playlist item's cache entry with the disk and with
     * playback state. doInBackground changes entries through the cache service and returns whether
     * anything changed; onPostExecute then redraws the rows on the main thread.
     */
    final class CacheSyncTask
        extends AsyncTask<Void, Void, Boolean>
        {

        /**
         * Set by syncCache before execute; the task reads the playlist, service and cache fields
         * through it.
         */
        Audio508000	activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updateUi = false;
            // The playlist and service are read once at the start, so a swap during the run does
            // not change which list is walked.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                boolean useCache = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, each item is compared with an empty
                    // item instead of the service's current track.
                    AudioItem servicePlayingItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The loop also checks for cancellation, so a newer sync or onStop ends it
                    // early.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean sameTrack = item.isSameAs(servicePlayingItem);
                        if (activity.audioCacheService.isAvailable(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A cached flag is cleared when caching is off or the file is gone.
                            if (cacheItem.cached) {
                                boolean cacheValidated = useCache && activity.cachedFileExists(cacheItem.fileName);
                                if (!cacheValidated) {
                                    activity.audioCacheService.setCacheFlag(uri, false);
                                    updateUi = true;
                                }
                            }
                            else {
                                // An unflagged DOWNLOADED entry is flagged again when its file
                                // exists; otherwise its status falls back to NONE.
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean cacheValidated = useCache && activity.cachedFileExists(cacheItem.fileName);
                                    if (! cacheValidated) {
                                        activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    else {
                                        activity.audioCacheService.setCacheFlag(uri, true);
                                    }
                                    updateUi = true;
                                }
                            }

                            CacheItem.CacheStatus cacheStatus = cacheItem.status;
                            // With auto-download on, queued items are downloaded now, but only
                            // downloadable items that are not live streams.
                            if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else {
                                // A PLAYING or STREAMING status on anything other than the
                                // service's current track of this list is left over, so it is set
                                // to STOPPED.
                                if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    if (! sameList || ! sameTrack) {
                                        activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        updateUi = true;
                                    }
                                }
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing, and
                        // PAUSED while paused; a stopped service leaves its status alone.
                        if (sameList && sameTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheStatus.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                updateUi = true;
                            }
                            else {
                                if (audioService.isPaused()) {
                                    activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    updateUi = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the disk checks run; play states are not
                    // touched.
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (!activity.audioCacheService.isAvailable(uri)) {
                                continue;
                            }
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                boolean cacheValidated = useCache && activity.cachedFileExists(cacheItem.fileName);
                                if (!cacheValidated) {
                                    activity.audioCacheService.setCacheFlag(uri, false);
                                    updateUi = true;
                                }
                            }
                            else {
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean cacheValidated = useCache && activity.cachedFileExists(cacheItem.fileName);
                                    if (! cacheValidated) {
                                        activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    else {
                                        activity.audioCacheService.setCacheFlag(uri, true);
                                    }
                                    updateUi = true;
                                }
                            }
                        }
                    }
                }
            }
            return updateUi;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updateUi) {
            // Results of a cancelled task are dropped; otherwise the rows are redrawn only when an
            // entry changed.
            if (! isCancelled()) {
                if (updateUi) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receive updates from the playlist manager service for playlist status changes.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {

        /**
         * Dispatches playlist manager results. For LOADED and EXPANDED, whether the service
         * follows this screen is decided before the playlist is swapped; it also counts as
         * following when the service has no playlist at all.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist currentPlaylist;
            if ("com.almevio.straykids.Audio508000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // apply the current playlist settings to the new playlist
                playingThisPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes override whatever the loaded playlist carried, so the user's
                // shuffle and repeat choice survives a reload.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                currentPlaylist = Audio508000_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    updateModeIndicators();
                    // A loaded playlist is saved again through the manager; the EXPANDED branch
                    // skips this because the expand request already asks the manager to save.
                    savePlaylistToFile();
                    // A service that was following this screen receives the new instance, with the
                    // seek position cleared.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                    refreshPlaybackUi();
                    // After a reload the paused state has to be shown again by blinking the time,
                    // as in onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            }
            else if ("com.almevio.straykids.Audio508000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the playlist is expanded from the resource
                // arrays instead.
                expandPlaylist();
            }
            else if ("com.almevio.straykids.Audio508000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // apply the current playlist settings to the new playlist
                playingThisPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                currentPlaylist = Audio508000_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    updateModeIndicators();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }
                // Called after an expansion even when no playlist came back, so the refresh
                // progress stops.
                expandRefreshAction();
            }
            else if ("com.almevio.straykids.Audio508000.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do for playlist saved
            }
            else if ("com.almevio.straykids.Audio508000.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error has a visible effect, stopping the refresh progress;
                // save and load errors are ignored.
                String statusStr = intent.getStringExtra("com.almevio.straykids.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        expandRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handle status updates from the player service and playback actions.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {

        /**
         * Every broadcast is ignored unless the service plays this screen's playlist, so another
         * player's events never change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String value;
            if (isPlayingThisPlaylist()) {
                if ("com.almevio.straykids.broadcast.STATE_CHANGED".equals(action)) {
                    value = intent.getStringExtra("com.almevio.straykids.extra.STATE");
                    intent.getIntExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(value);
                    switch (playbackState)
                    {
                    // Playing redraws everything and stops blinking. Stopped zeroes the bar and
                    // clears the title unless it already reads no_track. Paused blinks the time.
                    // Preparing shows the new title and the pause button at 0:00.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(com.almevio.straykids.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(com.almevio.straykids.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                    }
                    // After any state change the rows redraw and a cache sync moves the current
                    // track's status along with the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // The playing track's cache status follows the new state.
                    syncCache();
                }
                else if ("com.almevio.straykids.broadcast.POSITION_CHANGED".equals(action)) {
                	// Position updates move the bar and label only once the seek bar has been
                	// looked up.
                	if (seekBar != null) {
                        int pos = intent.getIntExtra("com.almevio.straykids.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                }
                else if ("com.almevio.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. While the service is stopped and some other
                    // text is showing, the title is cleared instead of showing the new text.
                    value = intent.getStringExtra("com.almevio.straykids.extra.NOW_PLAYING_TEXT");
                    if (value == null || value.length() == 0) {
                        value = getString(com.almevio.straykids.R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(com.almevio.straykids.R.string.no_track))) {
                            value = "";
                        }
                    }
                    setTrackTitle(value);
                }
                else if ("com.almevio.straykids.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.almevio.straykids.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the title text.
                    String errorMessage = intent.getStringExtra("com.almevio.straykids.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handle status updates from the ringtone service.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.almevio.straykids.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.almevio.straykids.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handle status updates from the audio cache service.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache broadcast redraws the rows' cache states; a status change comes from the
            // sync itself, anything else (load, download or delete) changes their entries.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (!"com.almevio.straykids.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())) {
                syncCache();
            }
        }
    }

    /**
     * The scroll position and playlist state are saved to the activity preferences whenever the
     * screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        activityPaused = false;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * The scroll of the info dialog is read from the live view only while the dialog is showing;
     * otherwise the last known value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.almevio.straykids.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On coming back, an expandable playlist is checked against the manager's status: an EXPANDED
     * status starts a new expansion, and a SAVED one reloads the file if it is older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio508000_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    /**
     * Binds the services, registers the receivers and redraws the controls; playerType is read
     * from the stored preferences on each start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with BIND_AUTO_CREATE, so the service is created if needed; bindRequested blocks a
        // second bind while this one is pending.
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.almevio.straykids.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen is started, for the rows' cache entries.
        if (! cacheBound) {
            // The cache service is bound while the screen is started; cacheBound holds whether the
            // bind call succeeded.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // it to null, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.straykids.broadcast.STATE_CHANGED");
            filter.addAction("com.almevio.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.almevio.straykids.broadcast.POSITION_CHANGED");
            filter.addAction("com.almevio.straykids.broadcast.TRACK_CHANGED");
            filter.addAction("com.almevio.straykids.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio508000.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.straykids.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.almevio.straykids.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
        	
            IntentFilter filter = new IntentFilter("com.almevio.straykids.Audio508000.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.almevio.straykids.Audio508000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.almevio.straykids.Audio508000.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.almevio.straykids.Audio508000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.almevio.straykids.Audio508000.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio508000.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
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
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Runs before the bind has connected, so it usually draws the idle state;
        // onServiceConnected redraws once the service is there.
        refreshPlaybackUi();
    }
    
    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding; then the sync task, both binds, all receivers and the blink are stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio508000_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        if (preloadTask != null) {
            preloadTask.cancel(true);
            preloadTask = null;
        }

        // A pending bind is undone too. bindRequested is reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        stopTimeBlink();
        // View references are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        // Refresh progress is collapsed; onCreateOptionsMenu shows it again if
        // startProgressWhenReady is set.
        expandRefreshAction();
    }

    /**
     * The info loader is cancelled and the service reference dropped before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share item either becomes an action shown always with the share icon or is removed. The
     * refresh item is kept only when needRefreshAction is set, and it shows progress at once if
     * that was asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.almevio.straykids.R.menu.audio_list_options_menu, menu);

        if (shareInOptionsMenu) {
            MenuItem items = menu.findItem(com.almevio.straykids.R.id.share);
            if (items != null) {
                items.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (items != null) {
                    items.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    items.setIcon(com.almevio.straykids.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.almevio.straykids.R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.almevio.straykids.R.id.refresh);
            if (startProgressWhenReady) {
                prepareRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(com.almevio.straykids.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Checks the shuffle and repeat radio items that match the stored modes each time the menu
     * opens; repeat defaults to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem;
        if ((subMenuItem = menu.findItem(com.almevio.straykids.R.id.shuffle_mode)) != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = com.almevio.straykids.R.id.shuffle_mode_off;
                }
                else {
                    id = com.almevio.straykids.R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        if ((subMenuItem = menu.findItem(com.almevio.straykids.R.id.repeat_mode)) != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = com.almevio.straykids.R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = com.almevio.straykids.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = com.almevio.straykids.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The mode items change the mode without a toast. The shuffle items report unhandled so the
     * parent's handling also runs, and the repeat items do so only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffle;
        Playlist.RepeatMode repeat;
        String message;

        boolean handled = true;
        switch (item.getItemId())
        {
            case com.almevio.straykids.R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case com.almevio.straykids.R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                handled = false;
                break;
            case com.almevio.straykids.R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                handled = false;
                break;
            case com.almevio.straykids.R.id.repeat_mode_off:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                }
                else {
                    handled = false;
                }
                break;
            case com.almevio.straykids.R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                }
                else {
                    handled = false;
                }
                break;
            case com.almevio.straykids.R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                }
                else {
                    handled = false;
                }
                break;
            
            // With a loaded service track, the share text is the now-playing text in listening_to,
            // plus the uri for remote items. Otherwise it is built from the local current item.
            // Text that is still empty falls back to the default color's name.
            case com.almevio.straykids.R.id.share:
            {
                String trackText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0 && ! statusText.equals(getString(com.almevio.straykids.R.string.no_track))) {
                        trackText = getString(com.almevio.straykids.R.string.listening_to, statusText);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if(playingItem != null) {
                    	if( playingItem.isRemote()) {
                    		if (trackText.length() > 0) {
                                trackText += " ";
                            }
                            trackText += playingItem.uri;
                    	}
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem curItem = playlist.getCurrentItem();
                        trackText = buildNowPlayingText(curItem);
                    }
                }
                if (trackText.length() == 0) {
                    trackText = getString(com.almevio.straykids.R.string.listening_to, ColorNames.getName(this, defaultColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(sendIntent);
            }
                break;
            // The scroll position is saved before the list is replaced by a new expansion.
            case com.almevio.straykids.R.id.refresh:
                // save the current list position in the shared prefs
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case com.almevio.straykids.R.id.goto_current_track:
                message = getString(com.almevio.straykids.R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }

        // if we didn't handle it, let the parent try
        return handled ? true : super.onOptionsItemSelected(item) ? true : false;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index; commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int visItem;
            if ((visItem = layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                visItem = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt(LAST_TRACK_PREFS_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Set the repeat mode for both the local and service playlists. Displays a toast with the message if message is not null.
     *
     * @param repeat     The repeat mode as a Playlist.RepeatMode value.
     * @param message    An optional string to use as a toast notification.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        setRepeatIndicator(repeat);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFS_KEY, repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Set the shuffle mode for both the local and service playlists. Displays a toast with the message if message is not null.
     *
     * @param mode The ShuffleMode value to set the current playlist to.
     * @param message    An optional string to use as a toast notification.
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
            // reshuffle the service playlist unless it has the same tracks as the activity playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || ! servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        setShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_PREFS_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the track at idx to the ringtone service together with the playlist folder and the
     * sound type. External storage must be mounted, the index valid and the track not a live
     * stream. The phone ringtone type, RingtoneManager.TYPE_RINGTONE with value 1, also needs
     * telephony; notification and alarm sounds do not. Each failure shows its own toast.
     */
    private void setRingtone(int idx, int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(idx)) {
                    item = playlist.getItem(idx);
                }
                if (item != null) {
                    if (! item.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != 1) {
                            Intent intent = new Intent(Audio508000.this, SetRingtoneService.class);
                            intent.putExtra("com.almevio.straykids.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.almevio.straykids.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.almevio.straykids.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, com.almevio.straykids.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(com.almevio.straykids.R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, com.almevio.straykids.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, com.almevio.straykids.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(com.almevio.straykids.R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels for the toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int ringtoneTypeStr;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeStr = com.almevio.straykids.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeStr = com.almevio.straykids.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeStr = com.almevio.straykids.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(ringtoneTypeStr);
    }

    /**
     * A missing telephony manager counts as telephony; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second step of the ringtone flow, after the write-settings check. Without storage permission
     * it either shows the rationale dialog or asks the system directly, with requestCode as the
     * permission request code, and onRequestPermissionsResult finishes the job using
     * pendingTrackIndex. With permission granted, the code maps to a sound type at once.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(com.almevio.straykids.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // cancel
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: // ok
                                    {
                                        // pendingRequestCode still holds the requestCode passed
                                        // in, so the result comes back under the same code.
                                        ActivityCompat.requestPermissions(Audio508000.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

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
            }
        } else {
            // Permission has already been granted
            int type;
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(trackIndex, type);
                    break;
                case REQUEST_NOTIFICATION:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(trackIndex, type);
                    break;
                case REQUEST_ALARM:
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtone(trackIndex, type);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when the app may not change system settings: after the user confirms, the system
     * screen for this package opens, and onActivityResult resumes the flow under
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(com.almevio.straykids.R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            // cancel
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: // ok
                        {
                            String pkg = "com.almevio.straykids";
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + pkg));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        });
    }

    /**
     * Before API level 23 there is no runtime check, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * The same click listener serves both buttons, and it tells them apart by the which value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Empty grant arrays mean the request was cancelled, so nothing is set. The pending request is
     * cleared after every result, including codes passed on to the parent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(pendingTrackIndex, type);
                }
                break;
            }

            case REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(pendingTrackIndex, type);
                }
                break;
            }
            case REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type = RingtoneManager.TYPE_ALARM;
                    setRingtone(pendingTrackIndex, type);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the user returns from the settings screen with permission granted, the saved request
     * enters the storage permission step; without it, the request is dropped.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each entry uses the row position as item id and the action as group id, and
     * onContextItemSelected reads both. Track info needs the item; the ringtone entry also needs
     * telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_TRACK_INFO, position, 0, com.almevio.straykids.R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(com.almevio.straykids.R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(MENU_GROUP_RINGTONE, position, 0, com.almevio.straykids.R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(MENU_GROUP_NOTIFICATION, position, 0, com.almevio.straykids.R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(MENU_GROUP_ALARM, position, 0, com.almevio.straykids.R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(MENU_GROUP_SHARE, position, 0, com.almevio.straykids.R.string.audio_context_menu_share);
                }
                // Cache entries, for a downloadable item that is no live stream: a cached file can
                // be played from the start or deleted, a queued or running download cancelled,
                // anything else downloaded.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Without a bound service or a known entry, an empty cache item decides which
                    // download entries are offered.
                    CacheItem cacheItem = (audioCacheService != null && audioCacheService.isAvailable(item.uri))
                            ? audioCacheService.getCacheItem(item.uri) : CacheItem.createEmpty();
                    if (cacheItem.cached) {
                        menu.add(MENU_GROUP_RESTART, position, 0, com.almevio.straykids.R.string.audio_context_menu_restart);
                        menu.add(MENU_GROUP_DELETE, position, 0, com.almevio.straykids.R.string.audio_context_menu_delete);
                    }
                    else if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(MENU_GROUP_UNCACHE, position, 0, com.almevio.straykids.R.string.audio_context_menu_cancel_download);
                    }
                    else {
                        menu.add(MENU_GROUP_CACHE_STREAM_PLAY, position, 0, com.almevio.straykids.R.string.audio_context_menu_download_and_play);
                        menu.add(MENU_GROUP_CACHE, position, 0, com.almevio.straykids.R.string.audio_context_menu_download);
                    }
                }

            }
        }
    }

    /**
     * Entries with item id -1 carry no position and go straight to the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId != -1) {
            AudioItem selItem = null;
            boolean handled = true;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Storing the item and showing the progress dialog starts the load, because
                // onPrepareDialog reads pendingTrackInfoItem.
                case MENU_GROUP_TRACK_INFO: {
                	if( playlist != null) {
                		selItem = playlist.getItem(itemId);
                	}
                    if (selItem != null) {
                    	selItem.type.isLiveStream();
                    	pendingTrackInfoItem = selItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                    break;
                }
                // The write-settings permission is checked before the storage permission; both
                // paths end in setRingtone.
                case MENU_GROUP_RINGTONE:
                {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
                        }
                    }
                    break;
                }
                case MENU_GROUP_NOTIFICATION:
                {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, itemId);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ALARM:
                {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM, itemId);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SHARE:
                {
                    if (shareMenuEnabled) {
                        String errorMessage = null;
                        String trackText = null;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            selItem = playlist.getItem(itemId);
                            if (selItem != null) {
                                // The share text is built for the selected row, not the playing
                                // track, with the same color-name fallback as the menu share.
                                trackText = buildNowPlayingText(selItem);
                                if (trackText.length() == 0) {
                                    trackText = getString(com.almevio.straykids.R.string.listening_to, ColorNames.getName(this, defaultColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                errorMessage = getString(com.almevio.straykids.R.string.error_could_not_get_selected_item);
                            }
                        }
                        else {
                            errorMessage = getString(com.almevio.straykids.R.string.error_no_playlist);
                        }
                        if (errorMessage != null) {
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Builds a play intent for this track, carrying the index, playlist id, manager
                // action prefix, title and a nested PendingIntent that reloads the saved playlist
                // file. The play intent is wrapped in a PendingIntent for the cache service to
                // fire once the download allows playback. Each PendingIntent gets a fresh request
                // code from IdGenerator, so separate requests do not collapse into one
                // PendingIntent.
                case MENU_GROUP_CACHE_STREAM_PLAY: {
                	if( playlist != null) {
                		selItem = playlist.getItem(itemId);
                	}
                	if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                        int pendingIntentId = IdGenerator.next();

                        Playlist pendingPlaylist = playlist;
                        String title = selItem.title;

                        PendingIntent playPendingIntent;

                        Intent playIntent;
                        playIntent = new Intent("com.almevio.straykids.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.almevio.straykids.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
                        if (pendingPlaylist != null) {
                            playIntent.putExtra("com.almevio.straykids.extra.PLAYLIST_ID", pendingPlaylist.id);
                        }
                        playIntent.putExtra("com.almevio.straykids.extra.PLAYLIST_MANAGER_PREFIX", Audio508000_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty()) {
                            playIntent.putExtra("com.almevio.straykids.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio508000_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.almevio.straykids.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        playPendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);

                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                            	// A bound cache service gets the call directly; otherwise the
                            	// download is requested through a start-service intent with
                            	// autoplay on.
                            	audioCacheService.download(selItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.almevio.straykids.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.almevio.straykids.extra.FROM_URI", selItem.uri);
                                cacheIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }
                        }
                        else {
                            Toast.makeText(this, com.almevio.straykids.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
            // Play and resume both start the track at the row position.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME: {
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Plain download without autoplay, only for downloadable items that are not live
            // streams.
            case MENU_GROUP_CACHE: {
                if (playlist != null) {
                    selItem = playlist.getItem(itemId);
                    if (selItem != null) {
                        if (selItem.isDownloadable()) {
                            if (!selItem.type.isLiveStream()) {
                            	if (audioCacheService != null) {
                            		audioCacheService.downloadFile(selItem.uri);
                            	}
                                else {
                                	Intent cacheIntent = new Intent("com.almevio.straykids.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                	cacheIntent.putExtra("com.almevio.straykids.extra.FROM_URI", selItem.uri);
                                	cacheIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY", false);
                                	startService(cacheIntent);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_UNCACHE: {
                if (playlist != null && audioCacheService != null) {
                    selItem = playlist.getItem(itemId);
                    if (selItem != null) {
                        audioCacheService.cancelDownload(selItem.uri);
                    }
                }
                break;
            }
            case MENU_GROUP_DELETE: {
            	if (playlist != null) {
                    selItem = playlist.getItem(itemId);
                    if (selItem != null) {
                        if (audioCacheService != null) {
                        	audioCacheService.deleteDownload(selItem.uri);
                        }
                        else {
                        	Intent deleteIntent = new Intent("com.almevio.straykids.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        	deleteIntent.putExtra("com.almevio.straykids.extra.FROM_URI", selItem.uri);
                        	startService(deleteIntent);
                        }
                    }
                }
                break;
            }            
            // Pause and stop act only when the row is the current track of the list the service is
            // playing; seek and resume are cleared first.
            case MENU_GROUP_PAUSE:
            {
                if (audioService != null && playlist != null) {
                    boolean isSameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrentIndex = isSameAsServicePlaylist ? playlist.isCurrentIndex(itemId) : false;
                    if (isCurrentIndex) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            }
            case MENU_GROUP_STOP:
            {
                if (audioService != null && playlist != null) {
                    boolean isSameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrentIndex = isSameAsServicePlaylist ? playlist.isCurrentIndex(itemId) : false;
                    if (isCurrentIndex) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            }
            // For the service's current track, playback seeks to 0 and the stored cache progress
            // is reset; for any other row, only the cache progress is reset. The rows redraw only
            // when a reset happened.
            case MENU_GROUP_RESTART:
            {
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    boolean isSameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrentIndex = isSameAsServicePlaylist ? playlist.isCurrentIndex(itemId): false;
                    if (isCurrentIndex) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                        	audioCacheService.setCacheProgress(playlist.getItemUri(itemId), 0);
                        }
                        positionReset = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getItemUri(itemId), 0);
                            positionReset = true;
                        }
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default:
                handled = super.onContextItemSelected(item);
            break;
            }
            return handled;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores saved state, reads the auto-play extra, then
     * either builds the playlist or asks the manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.almevio.straykids.R.string.Audio508000_activity_title);

        // The controls layout is inflated into the stub; the inflated view keeps its own id
        // because of NO_ID.
        ViewStub stub = (ViewStub)findViewById(com.almevio.straykids.R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(com.almevio.straykids.R.layout.music_controls);
        	stub.setInflatedId(ViewStub.NO_ID);
        	View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.almevio.straykids.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.almevio.straykids.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(com.almevio.straykids.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(com.almevio.straykids.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(com.almevio.straykids.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(com.almevio.straykids.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(com.almevio.straykids.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ColorNames.getDefault(this);
        }

        boolean ableToShowTrack;
        // ableToShowTrack is true when an info dialog was showing or a load was pending, so a
        // restored dialog can force a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            ableToShowTrack = showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                ableToShowTrack = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            ableToShowTrack = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file, with the
        // answer coming by broadcast; any other playlist is built here from the resource arrays.
        // When the manager is busy, only the flags are set, and progress shows if it is expanding.
        if (!Audio508000_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.almevio.straykids.R.array.Audio508000_track_types, com.almevio.straykids.R.array.Audio508000_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // reuse a saved playlist younger than a day, unless a track info dialog is being restored
                if (!ableToShowTrack) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                else {
                    maxAge = 0;
                }
                loadPlaylistIfStale(maxAge);
            }
            else {
                // Built at once with the folder, stored modes and class name as id, so
                // refreshPlaylistList can show it immediately.
                Playlist.PlaylistExpander expanded = new Playlist.PlaylistExpander(this);
                expanded.folder = "Audio508000/playlist_948402_495624_508000";
                expanded = expanded.withResources(this, com.almevio.straykids.R.array.Audio508000_track_files,
                        com.almevio.straykids.R.array.Audio508000_track_titles, com.almevio.straykids.R.array.Audio508000_track_descriptions,
                        com.almevio.straykids.R.array.Audio508000_track_types);
                expanded.loadMode = Playlist.LoadMode.AUTOMATIC;
                expanded.shuffleMode = getShuffleMode();
                expanded.repeatMode = getRepeatMode();
                expanded.id = this.getClass().getName();
                playlist = expanded.build();
                refreshPlaylistList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, com.almevio.straykids.R.array.Audio508000_track_types, com.almevio.straykids.R.array.Audio508000_track_files);
            }
            if (Audio508000_PlaylistManager.isExpanding(this)) {
                prepareRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadContentAd(this, (LinearLayout)findViewById(com.almevio.straykids.R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        
        // -1 makes applyThemeColors take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(com.almevio.straykids.R.id.contentAdLayout));
    }
    
    /**
     * The text is built as title (album, artist, year) with empty parts skipped, then the uri
     * when the item may be shared. For example, title "Song", album "A", artist "B" and no year
     * give "Song (A, B)". Without a title, only the uri is used. The result is always wrapped in
     * the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasTrackAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasTrackArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasTrackYear = trackYear != null && trackYear.length() > 0;
                trackText = trackTitle;
                // Example with only a year: title Song and year 2001 give Song (2001); with album
                // A and year 2001 they give Song (A, 2001).
                if (hasTrackAlbum || hasTrackArtist || hasTrackYear) {
                    trackText = trackTitle + " (";
                    if (hasTrackAlbum) {
                        trackText += trackAlbum;
                        if (hasTrackArtist) {
                            trackText += ", " + trackArtist;
                        }
                        if (hasTrackYear) {
                            trackText += ", " + trackYear;
                        }
                    }
                    else {
                        if (hasTrackArtist) {
                            trackText += trackArtist;
                            if (hasTrackYear) {
                                trackText += ", " + trackYear;
                            }
                        }
                        else {
                            if (hasTrackYear) {
                                trackText += trackYear;
                            }
                        }
                    }
                    trackText += ")";
                }
                // A remote item also gets its uri after a space, so the shared text points to the
                // stream.
                if (item.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            }
            else {
                String streamUrl = item.uri;
                if (streamUrl != null && streamUrl.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        trackText = getString(com.almevio.straykids.R.string.listening_to, trackText);
        return trackText;
    }

    // used to show the "refresh" action in the custom action bar
    private MenuItem refreshMenuItem;

    /**
     * Checks whether the given page differs from the last one that failed.
     *
     * @param html The page the track info would be retrieved from.
     * @return true if it is not null and differs from the last failed page.
     */
    private boolean hasNewErrorHtml(String html) {
        boolean doRequestAgain = html != null && ! html.equals(lastErrorHtml);
        return doRequestAgain;
    }

    /**
     * Hands the current playlist to the playlist manager service and asks it to save it.
     */
    private void savePlaylistToFile() {
        // The playlist is set on the manager before the service starts, because the intent carries
        // only the file name.
        Intent intent = new Intent("com.almevio.straykids.Audio508000.PlaylistManager.action.SAVE", null, this, Audio508000_PlaylistManager.class);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio508000_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager service to expand the playlist from the track resources and save it.
     */
    private void expandPlaylist() {
        // Seeds the manager with a playlist built from the expander's folder, modes and id, and
        // passes the resource array ids so the service can fill in the tracks.
        // SAVE_AFTER_EXPANDING makes it save the result, and the refresh progress starts at once.
        Intent intent = new Intent("com.almevio.straykids.Audio508000.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio508000_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio508000/playlist_948402_495624_508000";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio508000_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILES_RES_ID", com.almevio.straykids.R.array.Audio508000_track_files);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.TITLES_RES_ID", com.almevio.straykids.R.array.Audio508000_track_titles);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.almevio.straykids.R.array.Audio508000_track_descriptions);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.almevio.straykids.R.array.Audio508000_track_types);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        prepareRefreshAction();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Shows the refresh progress on the refresh item, or remembers to do so once the menu exists.
     */
    private void prepareRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * A toolbar color of -1 means none was found, so the controls background stays unchanged; the
     * text color goes to applyThemeColors either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(com.almevio.straykids.R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Stop using the action bar refresh progress and use the refresh button instead.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Tells the playlist manager service to load the saved playlist.
     *
     * @param maxAge The maximum age in milliseconds the saved file can have for it to be used.
     */
    private void loadPlaylistIfStale(long maxAge) {
        // The manager answers with a PlaylistManagerReceiver broadcast; a NOT_LOADED answer leads
        // to an expansion.
        Intent intent = new Intent("com.almevio.straykids.Audio508000.PlaylistManager.action.LOAD", null, this, Audio508000_PlaylistManager.class);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * With real info, the title gets the song title after two line separators, and the stream
     * status line lists online state, listeners, peak, maximum and bitrate. Artist, album and year
     * are cleared so onPrepareDialog hides them; the description comes from the item.
     */
    private void showTrackInfoText(AudioItem selItem, TrackInfo info) {
        String statusTxt;
        // The empty info is recognised by identity with TrackInfo.empty(), so only that shared
        // instance counts as empty.
        if (info != null && info != TrackInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            String trackTxt = info.getSongTitle().length() > 0 ? selItem.title + newLine + newLine + info.getSongTitle() : selItem.title;
            trackInfoTitle = trackTxt;
            boolean statusOnline = info.status != 0;
            statusTxt = getString(statusOnline ? com.almevio.straykids.R.string.metadata_status_online : com.almevio.straykids.R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            statusTxt = "";
            trackInfoTitle = selItem.title;
        }
        trackInfoShoutcast = statusTxt;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = selItem.description;
    }

    /**
     * The request state is cleared at once, so the instance state stops restoring a load. The
     * posted runnable then swaps the progress dialog for the info dialog, starting at the top.
     */
    void showTrackInfo(final AudioItem selItem, final TrackInfo info) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {

                @Override
                public void run() {
                    removeDialog(Audio508000.GETTING_TRACK_INFO_DIALOG);
                    showTrackInfoText(selItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Audio508000.TRACK_INFO_DIALOG);
                    hasNewErrorHtml(selItem.uri);
                }
            });
        }
    }

    /**
     * Ends the finished track info request without cancelling it, as showTrackInfo does, so it is
     * not saved as pending.
     */
    void resetTrackInfo() {
        metadataTask = null;
        pendingTrackInfoItem = null;
    }

    // New info opens at the top of the dialog, as in showTrackInfo.
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Sequential and unknown modes use the inactive tint color; shuffle keeps the normal color,
     * with the same icon in every case.
     */
    private void setShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton)this.findViewById(com.almevio.straykids.R.id.indicator_shuffle);
        if (btn != null) {
            int color = normalColor;
            switch (mode)
            {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(com.almevio.straykids.R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(com.almevio.straykids.R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the tint color; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending with normalColor as the filter set at the end.
     */
    private void setRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView btn = (ImageView)this.findViewById(com.almevio.straykids.R.id.indicator_repeat);
        if (btn != null) {
            int color = normalColor;
            switch (mode)
            {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(com.almevio.straykids.R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(com.almevio.straykids.R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(com.almevio.straykids.R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.resolveColor(this, com.almevio.straykids.R.attr.colorPrimary));
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(com.almevio.straykids.R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Inflated layout of the info dialog, kept for onPrepareDialog and for reading its scroll in
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Context menu group ids pick the action, while the item id carries the row position.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_STREAM_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_UNCACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Replaced from the stored preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created and reused, and its text is replaced on each call.
     */
    private Toast toast = null;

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
     * A textColor of -1 takes the normal color from the toolbar theme's primary color; any other
     * value is used as given. The tint is the theme's inactive form of it. Playback controls and
     * times get the normal color, and the two mode indicators get the tint.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, com.almevio.straykids.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            normalColor = textColor;
        }
        tintColor = normalColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, com.almevio.straykids.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // toolbar theme supplies the tint for the mode indicators
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalColor);
        }
        int controlColor = normalColor;

        ImageView imgView = (ImageView)this.findViewById(com.almevio.straykids.R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView)this.findViewById(com.almevio.straykids.R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txtView = (TextView)this.findViewById(com.almevio.straykids.R.id.track_title);
        if (txtView != null) {
            txtView.setTextColor(controlColor);
        }
        txtView = (TextView)this.findViewById(com.almevio.straykids.R.id.time_current);
        if (txtView != null) {
            txtView.setTextColor(controlColor);
        }
        imgView = (ImageView)this.findViewById(com.almevio.straykids.R.id.prev);
        if (imgView != null) {
            imgView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView)this.findViewById(com.almevio.straykids.R.id.next);
        if (imgView != null) {
            imgView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView)this.findViewById(com.almevio.straykids.R.id.indicator_shuffle);
        if (imgView != null) {
            imgView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView)this.findViewById(com.almevio.straykids.R.id.indicator_repeat);
        if (imgView != null) {
            imgView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        txtView = (TextView)this.findViewById(com.almevio.straykids.R.id.time_total);
        if (txtView != null) {
            txtView.setTextColor(controlColor);
        }
    }
}
