/*
 * Runs one audio playlist screen: a track list plus a player bar that drives a bound AudioService,
 * and a bound AudioCacheService that tracks per-track downloads. The playlist is either built
 * straight from resource arrays or comes from the Audio507998_PlaylistManager service. That
 * service loads a saved JSON file or expands the resources, and the two sides swap Playlist
 * objects through its static setCurrentPlaylist and getCurrentPlaylist slot, with local broadcasts
 * announcing each result. onStart binds both services and registers four local receivers, and
 * onStop undoes all of it and saves the playlist; the player connection then reconciles this
 * screen's playlist with the service's and runs any pending autoplay. Shuffle and repeat modes
 * live in a shared preferences file and are pushed to both playlists. Per-row context menus cover
 * track info dialogs, ringtone and notification or alarm sounds behind permission flows, sharing,
 * and cache downloads.
 */
package com.almevio.straykids;

import android.Manifest;
import android.app.AlarmManager;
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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

public class Audio507998 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Id of the managed track info dialog; onCreateDialog builds it and onPrepareDialog fills it
     * from the trackInfo fields each time showDialog runs.
     */
    static final int METADATA_DIALOG = 2;

    /**
     * Id of the indeterminate progress dialog; showing it is what starts a fetch, because
     * onPrepareDialog launches the loader for pendingItem.
     */
    private static final int GETTING_INFO_DIALOG = 3;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate only when
     * savedInstanceState is non-null; writer and reader must use the same constant.
     */
    private static final String SAVED_STARTED_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATUS_TEXT = "StatusText";
    private static final String SAVED_LAST_HTML = "LastBad7Html";
    private static final String SAVED_PENDING_AUDIO_ITEM_KEY = "GettingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Request code for the system write-settings screen started with startActivityForResult;
     * onActivityResult matches on it to continue a pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Permission request codes that also pick the sound type: handleRingtonePermission and
     * onRequestPermissionsResult map 1, 2 and 3 to ringtone, notification and alarm.
     */
    private static final int REQUEST_WRITE_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_FOR_ALARM = 3;

    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not chosen yet; onCreate replaces it with ColorNames.getDefault, and share text
     * falls back to ColorNames.getName of this value.
     */
    int accentColor = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshItem;
    private Playlist playlist;

    private AudioCacheListener cacheBinder;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleView;
    /**
     * True while the metadata dialog should be showing; it survives recreation through the bundle
     * and is cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Mirrors the text last given to setTrackTitle, even when the view is missing, so it can be
     * saved and compared with the no_track string.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set when the refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu starts the animation once refreshItem is available.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set only for playlists that the manager
     * service can expand.
     */
    private boolean needRefreshAction;
    private int toolbarColor;

    /**
     * True when the resource arrays need the playlist manager; it selects loading and saving
     * through the service instead of building the playlist inline.
     */
    private boolean playlistExpandable;
    /**
     * Binding flags for the two service connections; onStop uses them to decide which
     * unbindService calls to make.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before onServiceConnected arrives, so onStart does not
     * bind twice and onStop unbinds even a connection still pending.
     */
    private boolean bindRequested = false;
    /**
     * Flipped by the blinker on each tick so the current time alternates between visible and
     * invisible.
     */
    private boolean blinkState = false;

    private int lastRotation = -1;
    private View trackInfoView;
    /**
     * Colours for enabled and disabled controls; applyThemeColors overwrites both from the theme
     * or toolbar swatch before the controls are coloured.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * One Toast is kept and its text replaced, so quick repeated toggles replace the message
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Switches for the row context menu entries; each is also rechecked when its entry is
     * selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Set true when a configuration change retains an instance and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * Autoplay requests consumed once by whichever runs with both playlist and service present:
     * onServiceConnected or refreshPlaylistView. Index -1 means the launching intent asked for no
     * track.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    /**
     * Contents of the metadata dialog, which onPrepareDialog renders and onSaveInstanceState
     * keeps; trackInfoScrollY restores the dialog's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared against a stream uri by isNewBadHtml; volatile, so a write made on another thread
     * is seen by reads on the main thread.
     */
    volatile String lastBadHtml;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Carry a ringtone request across the permission dialog, the system settings screen and the
     * permission callback; -1 in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created with the activity, so posted runnables run on the main thread; loader results use it
     * to touch dialogs and fields.
     */
    private final Handler handler = new Handler();
    /**
     * The single running cache reconciliation; syncCache cancels it before replacing it and onStop
     * cancels it.
     */
    private Audio507998.CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The running track info loader and the item it was started for. A non-null pendingItem is
     * saved in the bundle, so a recreated activity knows a fetch was under way.
     */
    LoadTask trackInfoTask;
    AudioItem pendingItem;

    /**
     * Runs while playback of this playlist is paused, making the elapsed time blink; resetBlink
     * stops it and forces the text visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once per second. It reschedules itself only while the service reports
     * playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // postDelayed on the seek bar ties the next tick to that view, and the seekBar
                    // null check above stops the loop after onStop clears the field.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Reconciles this screen with the player service once bound: UI first, then playlist
     * ownership, then any autoplay request, then the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes out of the binder's serviceReference, which can yield null, hence
            // the audioService checks that follow.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null) {
                // A service already paused on this playlist resumes the blinking elapsed time, so
                // reopening the screen shows the paused state.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            // A non-empty service playlist that matches this one replaces the local object, so
            // both sides share one current index and order. An empty or missing one is replaced by
            // the local list, and a different non-empty list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.pendingSeekPosition = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) playlistAdapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // Every hand-over of a playlist to the service also zeroes pendingSeekPosition
                    // and clears resume playback, as here.
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // An index from the launching intent wins over autoPlayPending. It plays only if
                // the service is stopped, or paused on another playlist; for example, index 3 with
                // the service paused on this playlist starts nothing, yet both requests are still
                // cleared.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist()))
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the stored preferences, not the service's playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is given its two data file names before the first sync, so row
     * cache states match the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.checkCache("Audio507998_cache.dat");
            syncCache();
        }

        // Only the flag and binder field are cleared here; onStop clears cacheService when it
        // unbinds.
        @Override public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinder = null;
        }
    };

    /**
     * Builds share text for one item, wrapped in the listening_to string.
     */
    private String describeItem(final AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = audioItem.artist;
                String itemAlbum = audioItem.album;
                String itemYear = audioItem.year;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                // Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)";
                // with none of the three the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += itemArtist;
                        if (hasAlbum)
                            itemTitle += ", " + itemAlbum;
                        if (hasYear)
                            itemTitle += ", " + itemYear;
                    } else if (hasAlbum) {
                        itemTitle += itemAlbum;
                        if (hasYear)
                            itemTitle += ", " + itemYear;
                    } else if (hasYear)
                        itemTitle += itemYear;
                    itemTitle += ")";
                }
                description = itemTitle;
                // Remote items append their uri after a space so the shared text points at the
                // stream.
                if (audioItem.isRemote()) {
                    if (description.length() > 0) description += " ";
                    description += audioItem.uri;
                }
            } else {
                // Without a title the uri is the whole description; when the uri is empty too, an
                // empty string goes into the format string.
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0)
                    description = audioItem.uri;
            }
        }

        // The item is null-checked above, so a null item yields the format string with an empty
        // description.
        return getString(R.string.listening_to, description);
    }

    /**
     * Second stage of setting a sound. It stores the request so the asynchronous permission result
     * can find the track, and then either acts at once or asks for storage access. The caller has
     * already made sure system settings are writable.
     */
    private void handleRingtonePermission(int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        // When storage access is already granted, the switch at the end sets the sound right away
        // and clears the pending request.
        final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // After a previous denial a rationale dialog comes first; only its OK button requests
            // the permission, and Cancel, other buttons or back clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio507998.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            // Maps the request code to the RingtoneManager type; an unknown code sets nothing but
            // still clears the pending fields.
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_STORAGE_FOR_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand from
     * resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent serviceIntent = new Intent("com.almevio.straykids.Audio507998.PlaylistManager.action.LOAD", null, this, Audio507998_PlaylistManager.class);
        serviceIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", "Audio507998_playlist.json");
        // onCreate passes AlarmManager.INTERVAL_DAY, 86,400,000 ms, normally and 0 while track
        // info is shown or being fetched; onRestart also passes a day.
        serviceIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(serviceIntent);
    }

    /**
     * Final step of a stream info fetch. Task and pending item are cleared at once so
     * onSaveInstanceState stops saving the fetch, and the dialog work is posted to the handler's
     * thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public final void run() {
                    removeDialog(GETTING_INFO_DIALOG);
                    String shoutcast;
                    // TrackInfo.empty() is compared by identity, so only that shared instance or
                    // null means there are no stream details to show.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Live" give "Radio", two line
                        // separators, then "Live"; an empty song title leaves "Radio".
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0
                                ? audioItem.title + separator + separator + trackInfo.getSongTitle()
                                : audioItem.title;
                        // A non-zero status picks the online text; current, unique, peak and max
                        // listener counts and the bitrate follow, one per line.
                        shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Streams carry no artist, album or year, so those sections are emptied and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(METADATA_DIALOG);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Ends a finished file or asset fetch, as showTrackInfo does for a stream, so
     * onSaveInstanceState no longer saves it.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Newly loaded info is shown from the top of the dialog.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Tints the shuffle button for the given mode: sequential resets the drawable and uses the
     * inactive colour, shuffle keeps the drawable and uses the active one.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                // Any other mode returns early after setting its own drawable and tint, skipping
                // the shared tint below.
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * icon, stores the mode under PLAYLIST_MODE and shows the optional message.
     */
    private void applyShuffleMode(final Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's playlist is only reshuffled when its order differs from the local one.
        // When onServiceConnected made both the same object it was just shuffled above,
        // hasSameOrder holds, and it is not shuffled a second time.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = true;
                if (playlist != null)
                    reshuffle = !servicePlaylist.hasSameOrder(playlist);
                if (reshuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so getShuffleMode called right after, for example from
        // onPrepareOptionsMenu, reads the new value.
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Chooses the repeat drawable and tint: OFF uses the plain icon and inactive colour, ONE_TRACK
     * the repeat-one icon, and ALL_TRACKS the plain icon, both active.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, redraws the icon and stores
     * the mode under REPEAT_MODE; the options menu passes a null message, so no toast appears
     * there.
     */
    private void applyRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * dismissing with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void updatePlayPauseButtons(boolean active) {
        // Pause shows only when the caller says playback is active and the service is playing this
        // playlist; otherwise play shows. Exactly one of the two is visible.
        final boolean showPause = active && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; onPrepareDialog uses it to choose
     * between fetching the stream's page and showing empty info at once.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First stage of setting a sound when system settings are not writable. OK opens the system
     * screen for this package, and onActivityResult then resumes with the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.almevio.straykids"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Empty or null messages are ignored; otherwise the single toast's text is replaced and shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colours the player bar. A colour of -1 means take the primary colour of the toolbar theme;
     * if that theme attribute is missing, activeColor keeps its previous value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                activeColor = color;
            }
        } else activeColor = color;

        // Without a toolbar theme, inactive equals active; with one, ThemeUtils derives the
        // inactive colour from the active one.
        inactiveColor = activeColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start inactive here; updateShuffleIcon and updateRepeatIcon later
        // retint them for the current modes.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid with an item,
     * not a live stream, telephony available for ringtones. Each failure shows a long toast;
     * otherwise SetRingtoneService gets the item, folder and sound type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.type.isLiveStream())
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    else {
                        // The folder travels with the item because item uris are relative to the
                        // playlist folder, the same way onPrepareDialog opens asset tracks.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.almevio.straykids.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.almevio.straykids.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.almevio.straykids.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(final String totalTime) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(totalTime);
    }

    /**
     * Starts playback of one row. The item comes from the adapter, so the index is in adapter
     * order, and nothing happens without both an item and a service reference.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null)
            item = (AudioItem) playlistAdapter.getItem(trackIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
            audioService.setResumePlayback(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.almevio.straykids.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes updatePlayerUi take the service's now-playing
            // text instead of the previous title.
            trackTitleView = null;
            // A reference without a live binding, for example after a disconnect, leads to a
            // rebind with the same play intent; otherwise the bar refreshes straight away.
            if (!serviceBound) {
                bindRequested = true;
                this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else updatePlayerUi();
        }
    }

    private void setCurrentTimeText(final String timeStr) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(timeStr);
    }

    /**
     * Lower-cases the literal, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, and setRingtone only receives the three handled types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * statusText is updated before the view lookup so the title survives in the bundle even when
     * no view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio507998_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Parent activity class names come from a resource array.
     */
    @Override public String[] getParentClassNamesArray() {
        final Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the static checker shared by all instances, with the "material" key.
     */
    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Rebuilds the playlist from the resource arrays in the playlist manager service. The
     * expander, carrying the stored shuffle and repeat modes, is handed over through
     * setCurrentPlaylist before the intent starts. The intent itself carries only resource ids and
     * the JSON file name that loadPlaylist and savePlaylist also use.
     */
    private void expandPlaylist() {
        final Intent serviceIntent = new Intent("com.almevio.straykids.Audio507998.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio507998_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio507998/playlist_948402_495624_507998";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio507998_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILES_RES_ID", R.array.Audio507998_track_files);
        serviceIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio507998_track_titles);
        serviceIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio507998_track_descriptions);
        serviceIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio507998_track_types);
        serviceIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", "Audio507998_playlist.json");
        serviceIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist. The adapter is created once with this activity as all three
     * listeners and later only gets the new playlist, and the scroll position comes from
     * savePlaylistState.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio507998));
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        // getPreferences is the activity's own file, separate from getAudioPreferences; listIndex
        // defaults to row 0.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Same autoplay rule as onServiceConnected, for when the playlist arrives after the
        // service binding. Without a service the requests stay pending for the connection
        // callback.
        if (playlist != null) {
            if (audioService != null) {
                boolean playingThis = false;
                if (autoPlayTrackIndex >= 0) {
                    playingThis = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playingThis = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * A fixed file name rather than getPreferences, so the stored modes do not depend on which
     * activity class reads them.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.almevio.straykids.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored REPEAT_MODE wins, defaulting to OFF; the playlist, then the service, then OFF are
     * used only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default and final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the list scroll position, and the player state and current track when a playlist
     * exists, into the activity's preferences; refreshPlaylistView reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example one tall row or an empty list, so row 0 is stored instead.
            if (listIndex == -1)
                listIndex = 0;
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * False when either side is missing; otherwise the playlists' isSameAs decides, not object
     * identity.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThis = false;
        if (audioService != null) {
            if (playlist != null)
                playingThis = playlist.isSameAs(audioService.getPlaylist());
        }
        return playingThis;
    }

    private boolean canWriteSettings() {
        // Writing system settings became a runtime-granted permission in API 23, so older versions
        // are always treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else return true;
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, as on Wi-Fi-only
        // devices, hides the ringtone option and blocks setting one.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request, and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean shouldProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            shouldProgress = false;
        }
        progressWhenReady = shouldProgress;
    }

    /**
     * Also clears any recorded request, so a menu created afterwards does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    /**
     * Does nothing until the time view has been looked up, which setCurrentTimeText does lazily.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles the cache records of the playlist's tracks in the background. A sync still
     * running is cancelled, so the newest state wins.
     */
    private void syncCache() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * The playlist object reaches the manager through setCurrentPlaylist before the SAVE intent
     * starts; only the file name travels in the intent.
     */
    private void savePlaylist() {
        final Intent serviceIntent = new Intent("com.almevio.straykids.Audio507998.PlaylistManager.action.SAVE", null, this, Audio507998_PlaylistManager.class);
        serviceIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", "Audio507998_playlist.json");
        Audio507998_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(serviceIntent);
    }

    // Hands a reloaded playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // By the time receivers call this, playlist already holds newPlaylist, so this
                // compares the service's list with the new one; a service list of another playlist
                // returns without touching the service.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's own index is kept when it still points at its current item;
                    // otherwise the current item is looked up in the new list.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Lookup by item first, then by uri; for example, a current item with
                            // uri "b.mp3" at position 2 of the reloaded list gives index 2. With
                            // no match, -1 fails isValidIndex and the new list keeps its index.
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                        } else trackIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // Carries the service's playback state onto the new list before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.pendingSeekPosition = 0;
        }
    }

    /**
     * Group ids encode the action and item ids the track index, both read back by
     * onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share, and the
     * cache entries 11 download and play, 12 download, 13 cancel, 18 restart, 19 delete. Ringtone
     * appears only on devices with telephony.
     */
    @Override public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                // With no item the header is generic and the info and cache entries are skipped,
                // but ringtone, notification, alarm and share are still offered.
                final AudioItem item = playlist.getItem(itemIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
                } else menu.setHeaderTitle(R.string.audio_context_menu_title);
                if (ringtoneEnabled && hasTelephony())
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
                // Cache entries, for downloadable tracks that are not live streams: a cached file
                // can be restarted or deleted, a queued or running download cancelled, anything
                // else downloaded.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Without a bound cache service or a record for the uri, an empty CacheItem is
                    // used, which leads to the two download entries.
                    final CacheItem cacheItem = cacheService != null && cacheService.isAvailable(item.uri)
                            ? cacheService.getCacheItem(item.uri) : CacheItem.createEmpty();
                    if (cacheItem.cached) {
                        menu.add(18, itemIndex, 0, R.string.audio_context_menu_restart);
                        menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
                    } else if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING)
                        menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                    else {
                        menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }

    /**
     * Brings the player bar in line with the service. The seek bar is looked up again each time
     * because onStop clears it, and it is enabled only while the service plays this playlist.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no status is known, or
                    // the status is the no_track text, so an error message already on screen
                    // stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    // Position -1 from the service shows 0:00 and an empty bar.
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Duration -1 shows 0:00; the seek bar maximum above is set from the same
                    // getDuration call.
                    int totalTime = audioService.getDuration();
                    setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    // Restarts the one-second progress loop; the loop stops by itself once
                    // playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, int position, boolean fromUser) {
                        // Only user drags act: the service seeks only when it plays this playlist,
                        // while the elapsed text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Nothing of this playlist is playing: the bar resets to no_track and zero times,
                // and rows are redrawn so no row stays highlighted.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Returning from the system write-settings screen: when writing is now allowed and a
        // request is pending, it continues to the storage permission step; otherwise the request
        // is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    handleRingtonePermission(permissionRequestCode, permissionTrackIndex);
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player bar buttons to the service as start-service intents; previous and next
     * fall back to moving the local playlist when the service is not playing it.
     */
    @Override public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the local playlist's current index, or 0 without a playlist, after
                    // handing the service this playlist.
                    intent.putExtra("com.almevio.straykids.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio507998.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays another list or is missing, previous only moves the local
                // index and redraws rows so the highlight follows.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, and the toast names the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, based on the
                // stored mode rather than the icon.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the track index, as set by
     * onCreateContextMenu.
     */
    @Override public boolean onContextItemSelected(MenuItem contextMenuItem) {
        final int trackIndex = contextMenuItem.getItemId();
        // Menu items without an item id go straight to the base class.
        if (trackIndex != -1) {
            int id = contextMenuItem.getGroupId();
            switch (id) {
                case 6:
                    if (playlist != null) {
                        final AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            playlistItem.type.isLiveStream();
                            // Setting pendingItem before showDialog matters: onPrepareDialog for
                            // the progress dialog reads it to start the loader.
                            pendingItem = playlistItem;
                            showDialog(GETTING_INFO_DIALOG);
                        }
                    }
                    break;

                case 1:
                    if (ringtoneEnabled) {
                        // Sound entries first make sure system settings are writable, then go
                        // through the storage permission; both stages keep the code and index in
                        // the pending fields.
                        if (canWriteSettings())
                            handleRingtonePermission(Audio507998.REQUEST_WRITE_STORAGE_FOR_RINGTONE, trackIndex);
                        else requestWriteSettingsPermission(Audio507998.REQUEST_WRITE_STORAGE_FOR_RINGTONE, trackIndex);
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            handleRingtonePermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, trackIndex);
                        else
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, trackIndex);
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            handleRingtonePermission(REQUEST_WRITE_STORAGE_FOR_ALARM, trackIndex);
                        else
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_ALARM, trackIndex);
                    }
                    break;

                // Share sends describeItem's text for the row as plain text; errors show a toast
                // and fall through to the final return true.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem playlistItem = playlist.getItem(trackIndex);
                            if (playlistItem != null) {
                                String message = describeItem(playlistItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            ColorNames.getName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                // The remaining groups are cache and playback actions; unknown groups go to the
                // base class.
                default:
                    switch (id) {
                        case 12:
                            if (playlist != null) {
                                final AudioItem playlistItem = playlist.getItem(trackIndex);
                                if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    // With a bound cache service the download starts directly;
                                    // otherwise an intent starts the service with AUTOPLAY false.
                                    if (cacheService != null)
                                        cacheService.downloadFile(playlistItem.uri);
                                    else {
                                        final Intent serviceIntent = new Intent(
                                                "com.almevio.straykids.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.almevio.straykids.extra.FROM_URI", playlistItem.uri);
                                        serviceIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY", false);
                                        this.startService(serviceIntent);
                                    }
                                    return true;
                                }
                            }
                            break;

                        case 11:
                            if (playlist != null) {
                                final AudioItem playlistItem = playlist.getItem(trackIndex);
                                if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    // Download and play: a PLAY intent for AudioService is wrapped
                                    // in a PendingIntent and handed to the cache service together
                                    // with the download.
                                    final int requestId = IdGenerator.next();
                                    final Playlist pendingPlaylist = playlist;
                                    final String title = playlistItem.title;
                                    Intent playIntent = new Intent("com.almevio.straykids.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.almevio.straykids.extra.TRACK_INDEX", trackIndex);
                                    playIntent.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
                                    // The playlist id, manager prefix and a nested load intent for
                                    // the saved JSON travel with the play intent, so it carries
                                    // everything needed to find its playlist when fired.
                                    if (pendingPlaylist != null)
                                        playIntent.putExtra("com.almevio.straykids.extra.PLAYLIST_ID", pendingPlaylist.id);
                                    playIntent.putExtra("com.almevio.straykids.extra.PLAYLIST_MANAGER_PREFIX", Audio507998_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty())
                                        playIntent.putExtra("com.almevio.straykids.extra.TITLE", title);
                                    Intent loadIntent = Audio507998_PlaylistManager.createLoadIntent(this, "Audio507998_playlist.json");
                                    // Each PendingIntent gets its own IdGenerator request code;
                                    // intents differing only in extras would otherwise match one
                                    // existing PendingIntent and reuse its old extras.
                                    PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                    playIntent.putExtra("com.almevio.straykids.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                    final PendingIntent pendingIntent = PendingIntent.getService(
                                            this, requestId, playIntent, 0);
                                    if (pendingIntent != null) {
                                        // A bound cache service takes the PendingIntent directly;
                                        // otherwise it goes in the DOWNLOAD intent with AUTOPLAY
                                        // true.
                                        if (cacheService != null) {
                                            cacheService.download(
                                                    playlistItem.uri, false, true, pendingIntent);
                                        } else {
                                            final Intent serviceIntent = new Intent(
                                                    "com.almevio.straykids.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            serviceIntent.putExtra("com.almevio.straykids.extra.FROM_URI", playlistItem.uri);
                                            serviceIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY", true);
                                            serviceIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY_INTENT", pendingIntent);
                                            this.startService(serviceIntent);
                                        }
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                    Audio507998.getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                            }
                            break;

                        case 13:
                            // Cancelling needs a bound cache service; without one, nothing
                            // happens.
                            if (playlist != null && cacheService != null) {
                                final AudioItem playlistItem = playlist.getItem(trackIndex);
                                if (playlistItem != null) {
                                    cacheService.cancelDownload(playlistItem.uri);
                                    return true;
                                }
                            }
                            break;

                        // Delete works through the bound service or, failing that, a DELETE intent
                        // to the cache service.
                        case 19:
                            if (playlist != null) {
                                final AudioItem playlistItem = playlist.getItem(trackIndex);
                                if (playlistItem != null) {
                                    if (cacheService != null)
                                        cacheService.deleteDownload(playlistItem.uri);
                                    else {
                                        final Intent serviceIntent = new Intent(
                                                "com.almevio.straykids.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.almevio.straykids.extra.FROM_URI", playlistItem.uri);
                                        this.startService(serviceIntent);
                                    }
                                    return true;
                                }
                            }
                            break;

                        // Plain play of a row, the same path as tapping it.
                        case 14:
                        case 15:
                            playTrack(trackIndex);
                            Audio507998.getEventName();
                            getActivityTitleForAnalytics();
                            return true;

                        // Pause and stop act only when the service plays this playlist and this
                        // row is its current track.
                        case 16:
                            if (audioService != null) {
                                if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                    audioService.pendingSeekPosition = 0;
                                    audioService.setResumePlayback(false);
                                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    this.startService(intent);
                                    return true;
                                }
                            }
                            break;

                        case 17:
                            if (audioService != null) {
                                if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                    audioService.pendingSeekPosition = 0;
                                    audioService.setResumePlayback(false);
                                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    this.startService(intent);
                                    return true;
                                }
                            }
                            break;

                        // Restart resets the row's cache progress to 0. When the row is the
                        // service's current track it also seeks to 0 and rows redraw even without
                        // a cache service; otherwise a cache service is required.
                        case 18:
                            if (audioService != null && playlist != null) {
                                boolean doCacheUpdate = false;
                                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                    audioService.pendingSeekPosition = 0;
                                    audioService.setResumePlayback(false);
                                    audioService.seekTo(0);
                                    if (cacheService != null)
                                        cacheService.setCacheProgress(
                                                playlist.getItemUri(trackIndex), 0);
                                    doCacheUpdate = true;
                                } else {
                                    if (cacheService != null) {
                                        cacheService.setCacheProgress(
                                                playlist.getItemUri(trackIndex), 0);
                                        doCacheUpdate = true;
                                    }
                                }
                                if (doCacheUpdate) {
                                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break;

                        default:
                            return super.onContextItemSelected(contextMenuItem);

                    }
                    break;

            }
            // Any recognised group reports the selection as handled, even when its conditions
            // failed and nothing happened.
            return true;
        }

        return super.onContextItemSelected(contextMenuItem);
    }

    /**
     * Builds the screen, restores saved dialog and menu state, and picks the playlist source: the
     * manager service for expandable playlists, inline resource arrays otherwise, or waiting when
     * the manager is already busy.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio507998_activity_title);
        // The player controls live in a ViewStub and must be inflated before the button lookups
        // below.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated view keep the id from its own
            // layout.
            stub.setInflatedId(-1);
            final View stubView = stub.inflate();
            if (stubView == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's own size, so the RecyclerView can skip relayout of itself
        // when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // accentColor is still -1 here on a fresh instance, so the default colour name source is
        // used.
        if (accentColor == -1)
            accentColor = ColorNames.getDefault(this);

        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_HTML);
            pendingItem = savedInstanceState.getParcelable(SAVED_PENDING_AUDIO_ITEM_KEY);
            // A saved pendingItem means a fetch was under way; it makes the playlist load below
            // pass a max age of 0.
            if (pendingItem != null)
                gettingInfo = true;
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            // Scroll defaults to the top when no offset was saved.
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(SAVED_STARTED_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_EXPANDABLE);
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the launching intent carries no AutoPlayTrack extra.
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false on every create, so only an explicit intent index triggers
        // autoplay from here.
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its JSON file and the
        // receiver fills the list later, while any other playlist is built here synchronously.
        if (!Audio507998_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio507998_track_types, R.array.Audio507998_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved playlist up to one day old is accepted; with the info dialog
                // involved the max age is 0.
                loadPlaylist(
                        !showingTrackInfo && !gettingInfo
                                ? AlarmManager.INTERVAL_DAY
                                : 0L);
            } else {
                // Non-expandable playlists are built from the four resource arrays, with the
                // stored modes and this class name as the playlist id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio507998/playlist_948402_495624_507998";
                expander = expander
                        .withResources(this, R.array.Audio507998_track_files, R.array.Audio507998_track_titles,
                                R.array.Audio507998_track_descriptions, R.array.Audio507998_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading or expanding, so its broadcast will deliver the
            // playlist. On a fresh create the refresh flags are recomputed, and the animation
            // restarts if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio507998_track_types, R.array.Audio507998_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio507998_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes the colours come from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: the framework caches what this returns per id until removeDialog drops it.
     */
    @Override protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = null;
        Dialog dialog;
        switch (id) {
            case METADATA_DIALOG:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                // Both OK and cancel clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case GETTING_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the loader and removes the dialog, so the next showDialog
                // builds a fresh one and onPrepareDialog starts a new fetch; with no task running,
                // cancelling changes nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu, keeps share as an always-visible action when enabled, and keeps
     * the refresh item only for expandable playlists.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);

        // The refresh item is remembered so startRefreshAnimation can expand it; a request made
        // before the menu existed is run now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        } else {
            // Clearing refreshItem makes later start and stop calls only track the flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout as onCreate once the base class signals a
     * delayed load.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancels a running info loader and drops the pending item and service reference before the
     * activity goes away.
     */
    @Override protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items left unhandled are passed to the base class, whose answer is
     * returned.
     */
    @Override public boolean onOptionsItemSelected(final MenuItem item) {
        boolean wasHandled = true;
        switch (item.getItemId()) {
            // Always only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so the reloaded list can return to
                // it.
                savePlaylistState();
                expandPlaylist();
                Audio507998.getEventName();
                getActivityTitleForAnalytics();
                break;

            // Repeat items need a playlist; without one the base class gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null)
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else wasHandled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                else wasHandled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else wasHandled = false;
                break;

            // Share prefers the service's now-playing text, skipping the no_track placeholder,
            // with the uri appended for remote items. Without a service track it describes the
            // playlist's current item, and the accent colour name is the last fallback.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, trackTitle);
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    message = describeItem(playlist.getCurrentItem());
                if (message.length() == 0)
                    message = getString(R.string.listening_to,
                            ColorNames.getName(this, accentColor));
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;

            // The mode is applied and the item is still marked unhandled, so the base class's
            // result decides the return value.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                wasHandled = false;
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                wasHandled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                break;

            default:
                wasHandled = false;
                break;
        }

        if (!wasHandled) {
            boolean handledByBase = super.onOptionsItemSelected(item);
            if (handledByBase)
                return true;
            else return false;
        } else return true;
    }

    /**
     * Saves scroll position and player state each time the screen leaves the foreground.
     */
    @Override protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Runs before each showing of a managed dialog: it fills the metadata dialog, or starts the
     * fetch behind the progress dialog.
     */
    @Override protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == Audio507998.METADATA_DIALOG) {
            // Each of the five sections shows heading, divider and text only when its value is
            // non-empty; empty sections are hidden completely.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                // Artist, album and year use the same show-or-hide pattern as the shoutcast and
                // description sections further down.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View bar = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (bar != null)
                        bar.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (bar != null)
                        bar.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                bar = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (bar != null)
                        bar.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (bar != null)
                        bar.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                bar = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (bar != null)
                        bar.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (bar != null)
                        bar.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                bar = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (bar != null)
                        bar.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (bar != null)
                        bar.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                bar = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (bar != null)
                        bar.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling at once would be clamped to the old height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (bar != null)
                        bar.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == Audio507998.GETTING_INFO_DIALOG) {
            // Reads the item that onContextItemSelected or the bundle left in pendingItem.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch their page through HtmlTrackInfoLoader unless the uri equals
                // lastBadHtml, in which case empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        final HtmlTrackInfoLoader htmlLoader = new HtmlTrackInfoLoader(new Audio507998StreamInfoListener(this, item));
                        trackInfoTask = htmlLoader;
                        htmlLoader.execute(new String[]{item.uri});
                    } else showTrackInfo(item, TrackInfo.empty());
                } else {
                    // Non-stream items get metadata through a callback, from an asset descriptor
                    // or from a file path.
                    pendingItem = item;
                    TrackInfoCallback callback = new Audio507998MetadataCallback(this, item);
                    if (item.isAsset()) {
                        final AssetInfoLoader assetLoader = new AssetInfoLoader(callback);
                        trackInfoTask = assetLoader;
                        try {
                            String assetPath = item.uri;
                            // Asset uris are relative to the playlist folder; for example uri
                            // "a.mp3" becomes the folder, a slash and "a.mp3". An empty folder
                            // leaves the uri as it is.
                            final String folder = playlist != null ? playlist.folder : "Audio507998/playlist_948402_495624_507998";
                            if (folder != null && !"".equals(folder))
                                assetPath = folder + "/" + assetPath;
                            final AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetLoader.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioex) {
                            // If the asset cannot be opened, the fetch state is cleared so it is
                            // not saved, and a fallback runnable is posted to handle the item.
                            ioex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio507998TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Other items are read from their uri as a file path.
                        final FileInfoLoader fileLoader = new FileInfoLoader(callback);
                        trackInfoTask = fileLoader;
                        fileLoader.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Without a pending item, an error toast is posted instead of starting a loader.
                handler.post(new Audio507998TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; an unmatched repeat mode checks off.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem submenuItem = shuffleMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatId;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem submenuItem = repeatMenu.findItem(repeatId);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a ringtone request after the permission prompt. The track index comes from the
     * pending field, and only the first result is checked since a single permission was requested.
     */
    @Override public void onRequestPermissionsResult(int requestCode,
                                                     String permissions[],
                                                     int[] grantResults) {
        switch (requestCode) {
            case Audio507998.REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_WRITE_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared whatever the outcome, including codes passed to the base
        // class.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * For expandable playlists, refreshes ads and re-syncs with the manager's last status:
     * EXPANDED expands again, SAVED reloads the file with a one-day max age, and any other status
     * does nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio507998_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(AlarmManager.INTERVAL_DAY);
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining an instance; onPause resets the flag.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, fetch and menu state that onCreate reads back.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is stored only while a fetch runs; onCreate treats its presence as a
        // fetch in progress.
        if (pendingItem != null)
            savedInstanceState.putParcelable(SAVED_PENDING_AUDIO_ITEM_KEY, pendingItem);
        savedInstanceState.putString(SAVED_LAST_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the open dialog and stored; when no dialog is open,
        // the key is omitted and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(SAVED_STARTED_PROGRESS, progressWhenReady);
        savedInstanceState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(SAVED_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player and cache services and registers the local receivers each time the screen
     * becomes visible; onStop reverses each step.
     */
    @Override protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent binds with BIND_AUTO_CREATE; bindRequested blocks a second bind until
        // onStop unbinds.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                final Intent startIntent = new Intent("com.almevio.straykids.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
                this.bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is bound while the screen is shown, for the rows' cache operations.
        if (!cacheBound)
            cacheBound = this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, and onStop nulls the fields
        // after unregistering, so start and stop stay paired.
        if (cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.almevio.straykids.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.almevio.straykids.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.almevio.straykids.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.almevio.straykids.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.almevio.straykids.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.almevio.straykids.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        if (audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.almevio.straykids.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.almevio.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.almevio.straykids.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.almevio.straykids.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.almevio.straykids.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.almevio.straykids.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.almevio.straykids.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        // Listens for the manager's load, expand, save and error results for this playlist's
        // action prefix.
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.almevio.straykids.Audio507998.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.almevio.straykids.Audio507998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.almevio.straykids.Audio507998.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.almevio.straykids.Audio507998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.almevio.straykids.Audio507998.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Until the player connection arrives, this shows the disabled no_track state.
        updatePlayerUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, stops the sync,
     * unbinds both services and unregisters all receivers.
     */
    @Override protected void onStop() {
        super.onStop();

        // Only expandable playlists are saved; inline-built playlists are rebuilt from resources
        // on every create.
        if (playlistExpandable && !Audio507998_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Unbinds even when the connection never arrived, since bindService was already called.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drops cached views so the next updatePlayerUi and title update look them up again.
        trackTitleView = null;
        seekBar = null;
        resetBlink();
        stopRefreshAnimation();
    }

    /**
     * Receives the toolbar swatch: a primary colour other than -1 becomes the controls'
     * background, and the text colour is passed to applyThemeColors, where -1 again means use the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryColor,
                                        final int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            final LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Sets this screen's layout for the base class.
     */
    @Override protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override public final void onItemClick(final int trackIndex) {
        // Negative row indexes are ignored.
        if (trackIndex < 0) return;
        playTrack(trackIndex);
        Audio507998.getEventName();
        this.getActivityTitleForAnalytics();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // Every cache broadcast redraws the rows; a loaded cache or a downloaded, deleted or
            // failed file also changes their cache state, a status change comes from the sync.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            // STATUS_CHANGE does not resync, so status writes by a sync do not start another sync.
            if (!"com.almevio.straykids.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction()))
                syncCache();
        }
    }

    /**
     * Updates the player bar from service broadcasts, but only while the service plays this
     * playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio507998.this.isPlayingThisPlaylist()) return;
            if ("com.almevio.straykids.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.almevio.straykids.extra.STATE");
                intent.getIntExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
                // The state extra is a PlaybackState name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows pause, stops blinking and resets the elapsed time before the
                    // track starts.
                    case Preparing:
                        if (audioService != null)
                            Audio507998.this.setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        Audio507998.this.setCurrentTimeText("0:00");
                        break;

                    // Playing runs the full refresh, which also restarts the progress loop.
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }

                    // Paused shows play and starts the blink; the progress loop has already
                    // stopped because the service no longer reports playing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    // Stopped resets position and buttons, and blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) Audio507998.this.findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        Audio507998.this.setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            Audio507998.this.setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing row's look follows the
                // state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.almevio.straykids.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions pushed by the service update the bar without waiting for the
                // one-second loop.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.almevio.straykids.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    Audio507998.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.almevio.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.almevio.straykids.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track; while stopped, any other text is
                // blanked unless no_track is already shown.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null)
                    if (!statusText.equals(getString(R.string.no_track)))
                        title = "";
                Audio507998.this.setTrackTitle(title);
            } else if ("com.almevio.straykids.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.almevio.straykids.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title with their message.
                final String message = intent.getStringExtra("com.almevio.straykids.extra.ERROR_MESSAGE");
                if (message != null)
                    Audio507998.this.setTrackTitle(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.almevio.straykids.SetRingtoneService.RINGTONE_SET".equals(action))
                return;
            if ("com.almevio.straykids.SetRingtoneService.ERROR".equals(action))
                return;
        }
    }

    /**
     * Applies the manager's results. Loaded and expanded playlists replace the local one and take
     * the stored modes, an unloadable file triggers expansion from resources, and only an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.almevio.straykids.Audio507998.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, against the old local playlist; a service with no
                // playlist also counts as playing this one.
                boolean playingThis = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes override whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio507998_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service is synced while playlist already holds the new
                    // list, then the view picks it up.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back, so the file carries the current modes.
                    savePlaylist();
                    // When the service was on this playlist or had none, it is given the new list
                    // outright.
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                    Audio507998.this.updatePlayerUi();
                    // Resumes the blink if the service is paused on the new list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.almevio.straykids.Audio507998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old file leads to a fresh expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.almevio.straykids.Audio507998.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, without the save.
                boolean playingThis = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio507998_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }
                // The animation stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.almevio.straykids.Audio507998.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist has been saved.
            } else if ("com.almevio.straykids.Audio507998.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name; only ERROR_EXPANDING acts, since only
                // expansion runs the animation.
                final String statusStr = intent.getStringExtra(
                        "com.almevio.straykids.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    // Load and save errors leave the current list as it is.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with the player on a background thread, then
     * redraws rows on the main thread if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; syncCache does so.
         */
        Audio507998 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean shouldUpdateUi = false;
            // Owner fields are read once, so a service bound or unbound mid-run is not seen until
            // the next sync.
            final AudioCacheService cache = owner.cacheService;
            final Playlist list = owner.playlist;
            final AudioService player = owner.audioService;
            // Without a playlist or a bound cache service, nothing is checked and no redraw
            // follows.
            if (list != null && cache != null) {
                final boolean cacheEnabled = CachePolicy.isCacheEnabled();
                final boolean queueEnabled = CachePolicy.isAutoDownloadEnabled();

                final int trackCount = list.size();
                if (player != null) {
                    // With a player, the loop also fixes playback statuses; without one, only the
                    // file checks run.
                    final boolean playingThis = list.isSameAs(player.getPlaylist());
                    // The empty placeholder never matters on its own, since each use of
                    // itemIsCurrent also requires playingThis.
                    final AudioItem currentItem = playingThis
                            ? player.getCurrentItem()
                            : AudioItem.empty();

                    // Cancellation is checked once per track, so cancel(true) from syncCache or
                    // onStop stops partway through the list.
                    for (int trackIndex = 0; trackIndex < trackCount; ) {
                        if (isCancelled()) break;
                        final AudioItem item = list.getItem(trackIndex);
                        if (item != null) {
                            final String fileName = item.uri;
                            // Compared once per item and used both for clearing stale playing
                            // states and for marking the current track.
                            final boolean itemIsCurrent = item.isSameAs(currentItem);

                            // Items with no cache record are not reconciled, only given a playback
                            // status below.
                            if (cache.isAvailable(fileName)) {
                                final CacheItem cacheItem = cache.getCacheItem(fileName);
                                // A cached flag needs caching enabled and the file present. For
                                // example, with caching switched off, a flagged track is unflagged
                                // even though its file still exists.
                                if (cacheItem.cached) {
                                    // The same file check is repeated for DOWNLOADED records and
                                    // in the branch without a player.
                                    boolean fileExists = cacheEnabled && (cache != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 &&
                                            new File(cache.getCachePath(
                                                    cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        cache.setCacheFlag(fileName, false);
                                        shouldUpdateUi = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A finished download is promoted to cached when its file
                                    // exists, or reset to NONE when it does not; either way rows
                                    // need redrawing.
                                    boolean fileExists = cacheEnabled && (cache != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 &&
                                            new File(cache.getCachePath(
                                                    cacheItem.fileName)).exists());
                                    // Uses the record fetched before the promotion, so the queue
                                    // and playing checks below read that earlier status.
                                    if (fileExists)
                                        cache.setCacheFlag(fileName, true);
                                    else
                                        cache.setCacheStatus(fileName, CacheItem.CacheStatus.NONE);
                                    shouldUpdateUi = true;
                                }
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items start downloading only when auto-download is
                                // enabled and the item is a downloadable non-stream.
                                if (queueEnabled && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        cache.downloadFile(item.uri);
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING status on any track that is not the
                                    // service's current one is reset to STOPPED.
                                    if (!playingThis || !itemIsCurrent) {
                                        cache.setCacheStatus(fileName, CacheItem.CacheStatus.STOPPED);
                                        shouldUpdateUi = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player, whether or not it has a cache record.
                            if (playingThis && itemIsCurrent) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cache.setCacheStatus(fileName, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cache.setCacheStatus(fileName, CacheItem.CacheStatus.PLAYING);
                                    }
                                    shouldUpdateUi = true;
                                } else if (player.isPaused()) {
                                    cache.setCacheStatus(fileName, CacheItem.CacheStatus.PAUSED);
                                    shouldUpdateUi = true;
                                }
                            }
                        }

                        ++trackIndex;
                    }
                } else {
                    // Without a player only the cached and downloaded file checks run; playback
                    // statuses are left as they are.
                    for (int trackIndex = 0; trackIndex < trackCount; ) {
                        if (isCancelled()) break;
                        final AudioItem item = list.getItem(trackIndex);
                        if (item != null) {
                            final String fileName = item.uri;
                            if (cache.isAvailable(fileName)) {
                                final CacheItem cacheItem = cache.getCacheItem(fileName);
                                if (cacheItem.cached) {
                                    boolean fileExists = cacheEnabled && (cache != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 &&
                                            new File(cache.getCachePath(
                                                    cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        cache.setCacheFlag(fileName, false);
                                        shouldUpdateUi = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && (cache != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 &&
                                            new File(cache.getCachePath(
                                                    cacheItem.fileName)).exists());
                                    if (fileExists)
                                        cache.setCacheFlag(fileName, true);
                                    else
                                        cache.setCacheStatus(fileName, CacheItem.CacheStatus.NONE);
                                    shouldUpdateUi = true;
                                }
                            }
                        }

                        ++trackIndex;
                    }
                }
            }

            // True when any record changed, which tells onPostExecute to redraw.
            return new Boolean(shouldUpdateUi);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground.
         */
        @Override protected final void onPostExecute(Object result) {
            final Boolean shouldUpdateUi = (Boolean) result;
            // A cancelled sync redraws nothing; the sync that replaced it will do so.
            if (!isCancelled()) {
                if (shouldUpdateUi && owner.recyclerView != null) {
                    final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
