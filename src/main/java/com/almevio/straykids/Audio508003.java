/*
 * Drives a playlist screen that lists tracks in a RecyclerView, with play, pause, previous, next,
 * shuffle and repeat controls. Playback goes to AudioService and downloads to AudioCacheService.
 * The track list comes from resource arrays at once, or asynchronously from
 * Audio508003_PlaylistManager, which answers by local broadcast. onStart binds both services and
 * registers four local receivers, and onStop undoes all of it, so the service fields are null
 * whenever the screen is stopped. Service, cache and manager broadcasts feed back into
 * refreshPlayerUi, refreshPlaylistAdapter and startCacheSync. Shuffle and repeat modes persist in
 * shared preferences, and per-track context menu groups dispatch track info, sound setting,
 * sharing and cache actions.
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
 * Serves as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener. Taps on the strip arrive in onClick, row taps in onItemClick, and long
 * presses in onCreateContextMenu, with the row's playlist index passed along.
 */
public class Audio508003 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The trackInfo fields hold the text that the track info dialog (id 2) shows. They are written
     * by showTrackInfo, saved in onSaveInstanceState and read back in onCreate, so an open dialog
     * reappears with the same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured while saving state
     * and reapplied by a posted scrollTo in onPrepareDialog, and it is zero for freshly fetched
     * info.
     */
    int trackInfoScrollY;
    /**
     * pendingItem is the track whose info is being looked up and pendingTask the loader running
     * for it; both are null when no lookup is in flight. A non-null pendingItem at save time is
     * parcelled, so after recreation dialog 3 starts the lookup again.
     */
    AudioItem pendingItem;
    LoadTask pendingTask;
    /**
     * -1 means no sound-setting request is waiting. Otherwise it holds the request code 1, 2 or 3
     * given to setRingtoneWithPermission, kept with pendingTrackIndex across the permission dialog
     * and settings screen round trips.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    boolean trackInfoShowing;
    /**
     * Compared with a live stream's uri by isDifferentHtml; a stream whose uri equals it gets
     * empty info without any fetch. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    private static boolean firstRun = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * with the "material" argument.
     */
    private static AndromoActivity.ParentChecker navigator = new AndromoActivity.ParentChecker();
    /**
     * True when the track resources must be expanded by the playlist manager. The playlist then
     * arrives by broadcast and is written to a file when the screen stops; otherwise onCreate
     * builds it synchronously from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both a playlist and a bound service exist;
     * refreshPlaylistAdapter or the audio connection clears it after acting.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    private CacheSyncTask cacheTask;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheListener playbackListener;
    /**
     * -1 until onCreate fills it from ColorNames.getDefault; the name it selects fills the share
     * text when no track can be described.
     */
    int fallbackNameRes;
    private int toolbarColor;
    /**
     * Tints for the control icons and labels, resolved by applyThemeColors. inactiveColor marks
     * shuffle and repeat when they are off, activeColor when they are on and for all other
     * controls.
     */
    private int activeColor;
    private int inactiveColor;
    private View trackInfoView;
    /**
     * Each receiver reference is non-null only while it is registered: onStart creates and
     * registers it when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * bindRequested is set as soon as bindService is called, and audioBound once the connection
     * arrives. onStop unbinds when either is set, so a bind that has not connected yet is released
     * too, and onStart binds again only when both are false.
     */
    private boolean audioBound;
    private boolean bindRequested;
    /**
     * Holds the value bindService returned and is set again on connect; onStop unbinds only while
     * it is true.
     */
    private boolean cacheBound;
    /**
     * Switches for the context menu's ringtone, notification, alarm and share entries; all start
     * true and gate both the menu entries and their handlers.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode;
    /**
     * The refresh action, kept only while refreshNeeded is true. It is null before the menu exists
     * or after the item was removed, and startRefreshSpinner then defers the spinner through
     * refreshSpinning.
     */
    private MenuItem refreshItem;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, the no-track string included. refreshPlayerUi and the
     * broadcast handlers compare against it to tell a real title from the placeholder, and it is
     * saved across recreation.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The blink timer's runnable toggles currentTimeView, not the title view, between visible and
     * invisible on every tick. titleVisible records which of the two the next tick applies.
     */
    private boolean titleVisible;
    private BlinkTimer titleBlinker;
    /**
     * Remembers a spinner request made before the menu item existed, so onCreateOptionsMenu can
     * start it; saved across recreation.
     */
    private boolean refreshSpinning;
    private Toast toast;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * Created in the constructor, which runs on the main thread, so runnables posted from loader
     * callbacks run on the main thread where dialogs may be touched.
     */
    private final Handler uiHandler;
    private int lastRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * refreshPlaylistAdapter or the audio connection first sees both playlist and service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack;

    /**
     * Sets the -1 sentinels and default switches and builds the blink timer. uiHandler is created
     * here, before any loader can call showTrackInfo, which posts to it.
     */
    public Audio508003() {
        this.fallbackNameRes = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playbackMode = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.audioBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.titleVisible = false;
        // Runs on each timer tick; it does nothing until the time label has been found, and
        // flipping titleVisible after each change makes consecutive ticks alternate.
        this.titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio508003.this.currentTimeView != null) {
                    TextView textView;
                    int visibility;
                    if (Audio508003.this.titleVisible) {
                        textView = Audio508003.this.currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        textView = Audio508003.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    textView.setVisibility(visibility);
                    Audio508003.this.titleVisible = !Audio508003.this.titleVisible;
                }
            }
        });
        this.uiHandler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
    }

    /**
     * Lower-cases the activity type and adds a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the text for sharing one track, wrapped in the listening_to string. With a title, the
     * non-empty artist, album and year follow in parentheses joined by ", ", and a remote track
     * also gets its uri after a space. Without a title the uri alone is used, and a null item, or
     * one with neither, yields listening_to of an empty string. Example: title "Song", artist "A",
     * album "B" on a local file gives listening_to("Song (A, B)").
     */
    private String describeItem(final AudioItem item) {
        String description = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                description = title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of the three parts is present; the
                // nested branches pick whichever comes first so the list never starts with a
                // comma.
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasYear) {
                            description = String.valueOf(description) + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description = String.valueOf(description) + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                // Local tracks end here; remote ones get their uri appended so the recipient can
                // open the stream.
                if (!item.isRemote()) {
                    return this.getString(R.string.listening_to, new Object[] { description });
                }
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.uri;
                return this.getString(R.string.listening_to, new Object[] { description });
            }
            // An untitled track falls back to its bare uri; with no uri either, the final return
            // formats the empty description.
            final String uri = item.uri;
            if (uri != null && uri.length() > 0) {
                return this.getString(R.string.listening_to, new Object[] { item.uri });
            }
        }
        return this.getString(R.string.listening_to, new Object[] { description });
    }

    /**
     * True when the telephony service is missing or reports a phone type other than 0, which
     * TelephonyManager defines as PHONE_TYPE_NONE. A device without voice telephony therefore gets
     * false, which hides the ringtone entry and makes setTrackAsSound refuse type 1.
     */
    private boolean isNonGsmPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * From API 23 the WRITE_SETTINGS permission is granted in a separate system screen, and
     * Settings.System.canWrite reports it; on earlier versions the install-time grant suffices, so
     * the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * requestCode is 1 (ringtone), 2 (notification) or 3 (alarm), and trackIndex the track. Both are
     * parked in the pending fields until the storage permission answer arrives, and every path
     * that ends the request resets them to -1.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0, PERMISSION_GRANTED, when the permission is held; any
        // other value starts the runtime request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says an explanation is due, a dialog comes first. OK
            // (BUTTON_POSITIVE, -1) forwards to the system request with the parked code; Cancel
            // (BUTTON_NEGATIVE, -2), any other button or dismissal clears the parked request, so
            // no permission result will be waited for.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -1: {
                                ActivityCompat.requestPermissions(Audio508003.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio508003.this.pendingRequestCode);
                                return;
                            }
                            case -2: {
                                Audio508003.this.pendingRequestCode = -1;
                                Audio508003.this.pendingTrackIndex = -1;
                                return;
                            }
                            default: {
                                Audio508003.this.pendingRequestCode = -1;
                                Audio508003.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio508003.this.pendingRequestCode = -1;
                        Audio508003.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The answer arrives in onRequestPermissionsResult under requestCode, which takes the
            // track from pendingTrackIndex.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
        }
        else {
            // Already granted: the request code maps to a sound type, 1 to 1, 2 to 2 and 3 to 4,
            // the values getSoundTypeName accepts. Example: an alarm request (3) for track 5 calls
            // setTrackAsSound(5, 4). The parked fields are cleared afterwards.
            switch (requestCode) {
                case 1: {
                    this.setTrackAsSound(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.setTrackAsSound(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.setTrackAsSound(trackIndex, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to grant WRITE_SETTINGS in the system screen, parking the request first. On OK
     * the settings screen starts under request code 50, and onActivityResult re-checks the
     * permission and, if granted, resumes through setRingtoneWithPermission. Cancel, other buttons
     * and dismissal clear the parked request.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Audio508003.this.pendingRequestCode = -1;
                        Audio508003.this.pendingTrackIndex = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri opens the settings page for this package rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.almevio.straykids"));
                        Audio508003.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio508003.this.pendingRequestCode = -1;
                        Audio508003.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio508003.this.pendingRequestCode = -1;
                Audio508003.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * maxAge is the maximum age in milliseconds of a saved playlist file the manager may reuse; 0
     * is passed when restoring.
     */
    private void loadPlaylistFile(final long maxAge) {
        // The manager's answer arrives as a local broadcast: PlaylistManagerReceiver installs a
        // PLAYLIST_LOADED playlist and answers PLAYLIST_NOT_LOADED by expanding from resources.
        final Intent intent = new Intent("com.almevio.straykids.Audio508003.PlaylistManager.action.LOAD", null, this, Audio508003_PlaylistManager.class);
        // The same file name is used by savePlaylistFile, expandPlaylist and the load intent built
        // for download-and-play, so all of them read and write one playlist file.
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", "Audio508003_playlist.json");
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigator.isReachable(this, "material");
    }

    /**
     * True for a non-null url that differs from lastBadHtml. A null url counts as not different,
     * so dialog 3 shows such a stream with empty info instead of fetching.
     */
    private boolean isDifferentHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Confirms that a cache entry's file exists on disk; false without a bound cache service or
     * with a null or empty file name. CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Loader callbacks end here. The pending lookup is cleared at once, so a later cancel of the
     * progress dialog finds nothing to abort; the dialog work is posted to the main thread, where
     * it closes the progress dialog (3), fills the trackInfo fields and shows the info dialog (2).
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio508003.this.removeDialog(3);
                    String shoutcast;
                    // Stream data is used only when trackInfo is non-null and not the object
                    // TrackInfo.empty() returns, compared by reference. Its song title is appended
                    // under the track title after a blank line, and status, listener counts and
                    // bitrate fill the Shoutcast section, one per line.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            Audio508003.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        }
                        else {
                            Audio508003.this.trackInfoTitle = item.title;
                        }
                        // Status 0 is shown as offline and any other value as online.
                        shoutcast = Audio508003.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio508003.this.getString(R.string.metadata_current_listeners, new Object[] { trackInfo.currentListeners, trackInfo.uniqueListeners }) + lineSeparator + Audio508003.this.getString(R.string.metadata_peak_listeners, new Object[] { trackInfo.peakListeners }) + lineSeparator + Audio508003.this.getString(R.string.metadata_max_listeners, new Object[] { trackInfo.maxListeners }) + lineSeparator + Audio508003.this.getString(R.string.metadata_bitrate, new Object[] { trackInfo.bitrate });
                    }
                    else {
                        Audio508003.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    Audio508003.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied in both branches, so onPrepareDialog
                    // hides those rows and only title, Shoutcast section and description can show.
                    Audio508003.this.trackInfoArtist = "";
                    Audio508003.this.trackInfoAlbum = "";
                    Audio508003.this.trackInfoYear = "";
                    Audio508003.this.trackInfoDescription = item.description;
                    // Fresh info opens scrolled to the top; only a restored dialog keeps an older
                    // offset.
                    Audio508003.this.trackInfoScrollY = 0;
                    Audio508003.this.trackInfoShowing = true;
                    Audio508003.this.showDialog(2);
                    Audio508003.this.isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the finished lookup without cancelling it, so neither the progress dialog's cancel
     * listener nor onSaveInstanceState finds it pending.
     */
    void resetTrackInfo() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    // New info starts at the top of the dialog; only a restored dialog keeps its scroll offset.
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise refreshSpinning records
     * the request, and onCreateOptionsMenu starts the spinner once the item has been found.
     */
    private void startRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
        this.refreshSpinning = (this.refreshItem == null);
    }

    /**
     * Collapses the action view if it exists and drops any deferred start request, so a later menu
     * creation does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Hands the playlist to the manager through its static holder before starting the SAVE action,
     * so the service finds it when it runs; the file name matches the one loadPlaylistFile reads.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.almevio.straykids.Audio508003.PlaylistManager.action.SAVE", null, this, Audio508003_PlaylistManager.class);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", "Audio508003_playlist.json");
        Audio508003_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * An activeColor of -1 means take the toolbar theme's primary colour; if the theme attribute
     * is missing, the previous activeColor stays. inactiveColor starts equal to it and, with a
     * toolbar theme, is derived from it by ThemeUtils. Play, pause, previous, next, title and time
     * labels get the active colour, and shuffle and repeat the inactive one until
     * updateModeIndicators retints them.
     */
    private void applyThemeColors(final int activeColor) {
        if (activeColor == -1) {
            final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            this.activeColor = activeColor;
        }
        this.inactiveColor = this.activeColor;
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.activeColor);
        }
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleLabel = (TextView)this.findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(this.activeColor);
        }
        final TextView currentTimeLabel = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.activeColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeLabel = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.activeColor);
        }
    }

    /**
     * Puts the playlist into the adapter, creating the adapter on first use, scrolls to the saved
     * row and handles any pending autoplay. Autoplay starts only when the service is stopped, or
     * paused on another playlist, so playback the user left paused on this list is not restarted.
     * Example: autoPlayTrack 3 with the service stopped plays track 3 and resets autoPlayTrack to
     * -1; with the service playing nothing starts, but the reset still happens.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio508003));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences(0) opens this activity's private preference file, written by
        // savePlaybackState.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            boolean sameAsService = false;
            // An explicit track from the launching intent wins over the generic autoplay flag, and
            // both are cleared after one attempt.
            if (this.autoPlayTrack >= 0) {
                sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // With nothing pending the method returns here and leaves autoPlayPending
                // untouched.
                if (!this.autoPlayPending) {
                    return;
                }
                sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Preference file named after AudioActivity, holding PLAYLIST_MODE and REPEAT_MODE. It is
     * separate from getPreferences, which holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.almevio.straykids.AudioActivity", 0);
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), the playlist's player
     * state and its current index. It runs on pause and before a manual refresh, so a reloaded
     * list can scroll back; commit writes synchronously.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only with a bound service whose playlist isSameAs ours. The controls and receivers gate
     * service commands and UI updates on it, so playback started from another playlist is left
     * alone.
     */
    private boolean isPlayingOurPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The stored name is parsed with valueOf, which throws IllegalArgumentException for a name
     * that is not a ShuffleMode. Since getString supplies a default, savedMode stays null only
     * when prefs is null; then the playlist's mode, the service's mode and finally SEQUENTIAL are
     * tried in that order.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode savedMode = null;
        if (prefs != null) {
            savedMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (savedMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            savedMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return savedMode;
    }

    /**
     * Same fallback chain as getSavedShuffleMode, with OFF as the last default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode savedMode = null;
        if (prefs != null) {
            savedMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (savedMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            savedMode = Playlist.RepeatMode.OFF;
        }
        return savedMode;
    }

    /**
     * SEQUENTIAL sets the shuffle icon and tints it inactive; SHUFFLE keeps the current drawable
     * and tints it active. Any other mode resets the icon to inactive and returns early.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int tintColor;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    tintColor = this.activeColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, and
     * ALL_TRACKS the plain icon active; the shared colour filter after the switch applies the
     * chosen tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tintColor = this.inactiveColor;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = this.activeColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Redraws both indicators from the stored modes, which remain authoritative after a playlist
     * swap or a service connection.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getSavedShuffleMode());
        this.updateRepeatIndicator(this.getSavedRepeatMode());
    }

    /**
     * Applies the mode to our playlist and to the service's, then stores it and toasts when a
     * message is given. The service's list is reshuffled only when hasSameOrder reports a
     * different order from ours, or when we have no playlist. When the service already holds our
     * object, shuffling ours has reordered that same list, and the check skips a second shuffle.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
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
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((this.playlist != null) ? (!servicePlaylist.hasSameOrder(this.playlist)) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The service receives the mode through its setter and our playlist through its field, and the
     * mode is stored under REPEAT_MODE. A null or empty message suppresses the toast, which is how
     * the menu handlers call it.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument:
     * BUTTON_POSITIVE is -1 and BUTTON_NEGATIVE -2. The cancel listener covers the back key and
     * touches outside the dialog.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Reuses one Toast, so rapid mode changes replace the message instead of queuing several;
     * duration 0 is LENGTH_SHORT.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Rebuilds the control strip from the service. With our playlist in the service, the seek bar
     * is enabled, its maximum set to the duration, both times formatted, the title filled if empty
     * or showing no-track, and a one-second progress tick started while playing. Otherwise
     * everything resets to 0:00 and the no-track title, and the rows redraw. The seek bar is
     * looked up again on every call because onStop clears it.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingOurPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text replaces the title only when nothing meaningful is shown,
                    // so an error message put there by a broadcast is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    String currentTime;
                    // A position of -1 from the service means none is known yet, shown as 0:00
                    // with the bar at zero.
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
                        // progressUpdater reschedules itself every second until the service stops
                        // playing or the seek bar is cleared.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags (fromUser) seek. Programmatic setProgress calls from the
                        // ticker and broadcasts must not send the player back.
                        if (fromUser && Audio508003.this.audioService != null) {
                            if (Audio508003.this.isPlayingOurPlaylist()) {
                                Audio508003.this.audioService.seekTo(progress);
                            }
                            Audio508003.this.setCurrentTimeText(TimeFormatter.format(progress));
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
                this.stopTitleBlink();
                // recyclerView is read without a null check; onCreate assigns it before onStart
                // first calls this method.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Play and pause are shown in turn: pause only while playing and while the service holds our
     * playlist. Visibility 8 is GONE and 0 is VISIBLE, and both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingOurPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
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
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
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

    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    /**
     * Stops the blink and forces the time label visible, so it is not left hidden mid-blink;
     * nothing happens until the label has been found.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Zeroes the seek bar and time label after a stop; the seek bar is looked up first if onStop
     * cleared it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the comparisons in
     * refreshPlayerUi and the receivers see what should be shown.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * trackIndex is the playlist index and soundType is 1, 2 or 4. The work needs external storage
     * in the "mounted" state and a non-live track. The outcome arrives later as a RINGTONE_SET or
     * ERROR broadcast from SetRingtoneService.
     */
    private void setTrackAsSound(final int trackIndex, final int soundType) {
        // Any storage state other than "mounted" ends with a toast naming the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
            else {
                // An index outside the playlist gives null and the could-not-get-item toast.
                final AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(soundType) }), 1).show();
                    }
                    else if (!this.isNonGsmPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                    else {
                        // The service receives the item, the playlist's folder and the sound type;
                        // its result comes back through SetRingtoneReceiver.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.almevio.straykids.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.almevio.straykids.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.almevio.straykids.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(soundType) }), 1).show();
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their label strings; any other value, 3 included, throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType) {
        int nameRes = 0;
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 1: {
                nameRes = R.string.ringtone;
                break;
            }
            case 2: {
                nameRes = R.string.notification_sound;
                break;
            }
            case 4: {
                nameRes = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(nameRes);
    }

    /**
     * Wires the controls and then obtains the playlist in one of three ways. If the manager is
     * already loading or expanding, the screen waits for its broadcast and shows the spinner while
     * expanding. If the resources need expansion, the manager is asked to load the saved file.
     * Otherwise the playlist is built from resource arrays at once. Saved state is read before
     * this, so the load's maximum age can depend on the track info being restored.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio508003_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated root with the id from its own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.fallbackNameRes == -1) {
            this.fallbackNameRes = ColorNames.getDefault(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo: the info dialog was showing or a lookup was in flight at save time.
        // That forces the cached playlist to be reloaded with a maximum age of 0.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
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
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent; a valid index starts that track once both playlist and
            // service exist.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While another load or expansion is under way, this instance only waits for that
        // broadcast instead of starting another.
        if (!Audio508003_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio508003_track_types, R.array.Audio508003_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // a playlist cached within the last day is reused unless track info is being restored
                this.loadPlaylistFile(!this.trackInfoShowing && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A list that needs no expansion is built synchronously from four parallel
                // resource arrays with the stored shuffle and repeat modes, and the activity's
                // class name becomes the playlist id.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio508003/playlist_948402_495624_508003";
                final Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Audio508003_track_files, R.array.Audio508003_track_titles, R.array.Audio508003_track_descriptions, R.array.Audio508003_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = this.getSavedShuffleMode();
                trackBuilder.repeatMode = this.getSavedRepeatMode();
                trackBuilder.id = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshPlaylistAdapter();
            }
        }
        else {
            // On first creation the flags are computed here; after recreation they were read from
            // the bundle.
            if (bundle == null) {
                this.refreshNeeded = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio508003_track_types, R.array.Audio508003_track_files));
            }
            if (Audio508003_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume
        // on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 selects the toolbar theme's colour; onToolbarSwatchReady may later apply another.
        this.applyThemeColors(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Writes everything onCreate reads back. The dialog's live scroll offset is captured only
     * while it is showing and its view exists, so a restored dialog reopens at the same place.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // An in-flight lookup is stored as its item, so dialog 3 restarts it after recreation;
        // resetTrackInfo and showTrackInfo clear it once results arrive.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if (this.trackInfoShowing && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = viewById.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Share is pinned to the action bar with 2, SHOW_AS_ACTION_ALWAYS, or removed when disabled.
     * Refresh is kept only for expandable playlists, and a spinner requested before the menu
     * existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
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
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * A stopped screen with an expandable playlist checks the manager's status on return: EXPANDED
     * triggers a new expansion, and SAVED reloads the file if it is at most 86400000 ms, 24 hours,
     * old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus readStatus = Audio508003_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (readStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio508003_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * swatchColor -1 means no toolbar colour; the controls keep their background. textColor -1 makes
     * applyThemeColors take the icon colour from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    /**
     * Checks the submenu entries that match the stored modes, read from preferences like the
     * indicator buttons, so menu and buttons agree.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Any stored shuffle mode other than SEQUENTIAL checks the on entry.
                final MenuItem shuffleChoice = shuffleSubMenu.findItem((this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode savedRepeatMode = this.getSavedRepeatMode();
                int repeatChoiceId = R.id.repeat_mode_off;
                switch (savedRepeatMode) {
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
     * Dialog 2 is the track info dialog built around an inflated view kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; dismissing it by OK or cancel clears
     * trackInfoShowing. Dialog 3 is an indeterminate progress dialog whose cancellation aborts the
     * running lookup. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio508003.this.trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio508003.this.trackInfoShowing = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Only a running lookup is cancelled. cancel(true) may interrupt the
                        // loader's thread, and removing the managed dialog makes the next
                        // showDialog(3) create a fresh one and prepare a new lookup.
                        if (Audio508003.this.pendingTask != null) {
                            Audio508003.this.pendingTask.cancel(true);
                            Audio508003.this.pendingTask = null;
                            Audio508003.this.pendingItem = null;
                            Audio508003.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Runs every time a managed dialog is shown. For dialog 2 it fills the view from the trackInfo
     * fields, each optional section (heading, divider, text) visible only when its text is
     * non-empty; for dialog 3 it starts the lookup.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled when the dialog was already dismissed or its view was never
            // inflated.
            if (!this.trackInfoShowing || this.trackInfoView == null) {
                return;
            }
            final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                final String trackInfoTitle = this.trackInfoTitle;
                String title = null;
                // A null or empty title shows the track_has_no_title string.
                if (trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    title = this.trackInfoTitle;
                }
                else {
                    title = this.getString(R.string.track_has_no_title);
                }
                titleText.setText(title);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(0);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(0);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(0);
                    // Restoring the scroll has to wait until the dialog has been laid out, hence
                    // the post; the offset is applied only in this branch, when a description is
                    // shown.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio508003.this.trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(8);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(8);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(8);
                }
            }
            return;
        }
        else if (id == 3) {
            // Dialog 3 is the "getting track info" progress dialog, and preparing it starts the
            // lookup. Each loader reports through its Audio508003StreamInfoListener or
            // Audio508003MetadataCallback, which removes this dialog and shows dialog 2.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem == null) {
                // With no item to look up, as after a restore without one, the dialog removes
                // itself and a toast says no info could be had. The removal is posted so it runs
                // after prepare has finished.
                if (this.uiHandler != null) {
                    this.uiHandler.post(new Audio508003TrackInfoErrorToast(this));
                }
                return;
            }
            // Live streams go to HtmlTrackInfoLoader with their uri unless the uri matches
            // lastBadHtml, in which case the dialog shows empty info at once.
            if (pendingItem.type.isLiveStream()) {
                if (this.isDifferentHtml(pendingItem.uri)) {
                    this.pendingItem = pendingItem;
                    final HtmlTrackInfoLoader streamInfoLoader = new HtmlTrackInfoLoader(new Audio508003StreamInfoListener(this, pendingItem));
                    this.pendingTask = streamInfoLoader;
                    streamInfoLoader.execute(new String[] { pendingItem.uri });
                    return;
                }
                this.showTrackInfo(pendingItem, TrackInfo.empty());
                return;
            }
            this.pendingItem = pendingItem;
            final Audio508003MetadataCallback fileInfoCallback = new Audio508003MetadataCallback(this, pendingItem);
            // Bundled assets are opened by file descriptor under the playlist's folder, or the
            // default folder without a playlist; an empty folder makes the uri itself the asset
            // path. Example: folder "F" and uri "a.mp3" open "F/a.mp3".
            if (pendingItem.isAsset()) {
                final AssetInfoLoader assetInfoLoader = new AssetInfoLoader(fileInfoCallback);
                this.pendingTask = assetInfoLoader;
                try {
                    final String uri = pendingItem.uri;
                    final String folder = this.playlist != null ? this.playlist.folder : "Audio508003/playlist_948402_495624_508003";
                    final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    assetInfoLoader.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    this.pendingTask = null;
                    this.pendingItem = null;
                    if (this.uiHandler != null) {
                        this.uiHandler.post(new Audio508003TrackInfoFallback(this, pendingItem));
                    }
                    return;
                }
            }
            // Any other track is handed to FileInfoLoader by its uri; both file loaders report
            // through the same metadata callback.
            final FileInfoLoader fileInfoLoader = new FileInfoLoader(fileInfoCallback);
            this.pendingTask = fileInfoLoader;
            fileInfoLoader.execute(new String[] { pendingItem.uri });
        }
    }

    /**
     * Unhandled items fall through to the superclass. Repeat choices need a playlist; share builds
     * text from the service's now-playing text and remote uri, else from our current item, else
     * the fallback name; stop sends the service's stop action.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved first, so the reloaded list can scroll back to it.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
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
            // Example: now-playing text "X" on a remote item with uri U gives listening_to("X")
            // followed by a space and U. A no-track text is not quoted, leaving only the uri or
            // the fallback.
            case R.id.share: {
                String listeningText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        listeningText = this.getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningText = this.describeItem(this.playlist.getCurrentItem());
                }
                String shareText;
                if (listeningText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { ColorNames.getName(this, this.fallbackNameRes) });
                }
                else {
                    shareText = listeningText;
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    // Commands go to the service as start intents carrying its own action strings,
                    // so they pass through its start-command handling like the other controls.
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels any cache sync, unbinds both services and unregisters every receiver,
     * then drops cached views. Each flag and reference is reset, so the next onStart binds and
     * registers again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio508003_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // bindRequested covers a bind whose connection has not arrived; unbinding releases it as
        // well.
        if (this.audioBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.stopTitleBlink();
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * Binds AudioService with an explicit START action and player type 0, and AudioCacheService;
     * flag 1 is BIND_AUTO_CREATE. It then registers receivers for player, cache, ringtone and
     * playlist-manager broadcasts on the local manager and finishes with refreshPlayerUi, which
     * shows the idle state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        if (!this.audioBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.almevio.straykids.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, 1);
        }
        if (!this.cacheBound) {
            // Stores whether the bind was accepted, so onStop does not unbind a refused one.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.almevio.straykids.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.almevio.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.almevio.straykids.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.almevio.straykids.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.almevio.straykids.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.almevio.straykids.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.almevio.straykids.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.almevio.straykids.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.almevio.straykids.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.almevio.straykids.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.almevio.straykids.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.almevio.straykids.Audio508003.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.almevio.straykids.Audio508003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.almevio.straykids.Audio508003.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.almevio.straykids.Audio508003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.almevio.straykids.Audio508003.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        this.refreshPlayerUi();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running info lookup so its result is not delivered to a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the manager to rebuild the playlist from resource arrays. A template carrying folder,
     * load mode, stored modes and id goes through the static holder, and the array resource ids
     * travel as extras. SAVE_AFTER_EXPANDING requests that the result be written to the shared
     * playlist file. Completion arrives as PLAYLIST_EXPANDED, which stops the spinner started
     * here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.almevio.straykids.Audio508003.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio508003_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio508003/playlist_948402_495624_508003";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getSavedShuffleMode();
        builder.repeatMode = this.getSavedRepeatMode();
        builder.id = this.getClass().getName();
        Audio508003_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILES_RES_ID", R.array.Audio508003_track_files);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio508003_track_titles);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio508003_track_descriptions);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio508003_track_types);
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", "Audio508003_playlist.json");
        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu; the item id carries the track index.
     * Group 6 is info, 1 to 3 sound setting, 4 share, 11 download and play, 12 download, 13
     * cancel, 14 and 15 play, 16 pause, 17 stop, 18 restart and 19 delete. Every known group
     * returns true, even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingItem = item;
                    // The lookup itself starts in onPrepareDialog for id 3, which reads
                    // pendingItem.
                    this.showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
            case 1: {
                // A sound request without WRITE_SETTINGS goes through the settings screen first;
                // with it, straight to the storage permission check.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                return true;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                return true;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                return true;
            }
            case 4: {
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = this.describeItem(item);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, new Object[] { ColorNames.getName(this, this.fallbackNameRes) });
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
                    }
                }
                return true;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Download and play: the cache receives a PendingIntent for the PLAY
                        // action, carrying track index, player type, playlist id, manager prefix,
                        // title and a second PendingIntent that reloads the saved playlist file.
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // the request code is part of a PendingIntent's identity and two intents
                        // differing only in extras would otherwise match.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.almevio.straykids.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.almevio.straykids.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.almevio.straykids.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.almevio.straykids.extra.PLAYLIST_MANAGER_PREFIX", Audio508003_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.almevio.straykids.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio508003_PlaylistManager.createLoadIntent(this, "Audio508003_playlist.json");
                        playIntent.putExtra("com.almevio.straykids.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            return true;
                        }
                        // With the cache bound the call is direct; otherwise the DOWNLOAD action
                        // starts the cache service with the same uri and autoplay intent.
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri, false, true, autoPlayIntent);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.almevio.straykids.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.almevio.straykids.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            this.startService(downloadIntent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(item.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.almevio.straykids.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.almevio.straykids.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                    }
                }
                return true;
            }
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause and stop act only when the chosen row is the current track of our playlist
                // in the service; the pending seek is zeroed and resume turned off before the
                // command is sent.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.pendingSeekPosition = 0;
                    this.audioService.setResumePlayback(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.pendingSeekPosition = 0;
                    this.audioService.setResumePlayback(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Restart rewinds the playing track and zeroes its cache progress. For any other row
            // only the cached progress is cleared, which needs the cache service, and the rows
            // redraw only if something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.pendingSeekPosition = 0;
                        this.audioService.setResumePlayback(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setCacheProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setCacheProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteDownload(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.almevio.straykids.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.almevio.straykids.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer bound,
     * are ignored.
     */
    @Override
    public void onItemClick(final int n) {
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds entries whose group id selects the action in onContextItemSelected and whose item id
     * is the track index n; an invalid index yields no entries. The ringtone entry also needs a
     * device with a phone type.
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
            if (this.ringtoneEnabled && this.isNonGsmPhone()) {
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
            // Cache entries for downloadable tracks that are not live streams: a cached track can
            // be restarted or deleted, a queued or running download cancelled, any other
            // downloaded.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Without a bound cache or an entry for the uri, CacheItem.createEmpty() is
                // consulted, which offers the download entries.
                final CacheItem cacheItem = this.cacheService != null && this.cacheService.isAvailable(item.uri) ? this.cacheService.getCacheItem(item.uri) : CacheItem.createEmpty();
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
     * Request code 50 returns from the WRITE_SETTINGS screen. Its result code is not consulted;
     * canWriteSettings is read instead, and a parked request resumes if granted or is cleared if
     * not.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission; on a grant (result 0) the parked track is
     * set as sound type 1, 2 or 4. The parked request is cleared whatever the outcome, including
     * for codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Play hands our playlist to the service and plays its current index, or 0 without a playlist;
     * pause and stop forward actions. Previous and next command the service only while it holds
     * our playlist; otherwise they move the playlist's index and redraw the rows. The indicators
     * cycle the stored modes with a toast: shuffle toggles SEQUENTIAL and SHUFFLE, and repeat goes
     * OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex = 0;
                if (this.playlist != null) {
                    trackIndex = this.playlist.getCurrentIndex();
                }
                intent.putExtra("com.almevio.straykids.extra.TRACK_INDEX", trackIndex);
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
            if (this.isPlayingOurPlaylist()) {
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
            if (this.isPlayingOurPlaylist()) {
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
            if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode savedRepeatMode = this.getSavedRepeatMode();
            switch (savedRepeatMode) {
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
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Sets the current index, then, if the adapter has an item at n and a service reference
     * exists, hands our playlist over and starts PLAY for n. Clearing trackTitleView makes the
     * next setTrackTitle look the view up again. If the service is not bound, the same intent is
     * used to bind and the connection callback refreshes the controls; otherwise they are
     * refreshed now.
     */
    private void playTrack(final int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(n) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.pendingSeekPosition = 0;
            this.audioService.setResumePlayback(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.almevio.straykids.extra.TRACK_INDEX", n);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.audioBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, 1);
                return;
            }
            this.refreshPlayerUi();
        }
    }

    // Carries the service's current track over into a freshly loaded copy of the same playlist.
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still holds our previous object, only the player state is
                // copied. A service holding an unrelated playlist leaves the new one untouched,
                // and the early return skips handing it over.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is used only if it still points at the service's current
                    // item; otherwise that item is searched in the new list, first as an item and
                    // then by uri. Example: a track inserted before it moves the item from index 2
                    // to 3, and indexOf finds 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service holds a playlist, the new list inherits the service's
                // playback state before being handed over.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.pendingSeekPosition = 0;
        }
    }

    /**
     * On connect it takes the service from the binder, refreshes the controls and starts blinking
     * if paused on our playlist. A non-empty service playlist that isSameAs ours replaces our
     * object, so both share one instance; an empty or absent one is filled with ours; a different
     * one is left alone. Pending autoplay is then handled as in refreshPlaylistAdapter.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Audio508003.this.audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            Audio508003.this.audioBound = true;
            Audio508003.this.refreshPlayerUi();
            if (Audio508003.this.audioService != null && Audio508003.this.isPlayingOurPlaylist() && Audio508003.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio508003.this.startTitleBlink();
            }
            if (Audio508003.this.playlist != null && Audio508003.this.audioService != null) {
                final Playlist servicePlaylist = Audio508003.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio508003.this.playlist.isSameAs(servicePlaylist)) {
                        Audio508003.this.playlist = servicePlaylist;
                        Audio508003.this.audioService.pendingSeekPosition = 0;
                        Audio508003.this.audioService.setResumePlayback(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)Audio508003.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Audio508003.this.audioService.setPlaylist(Audio508003.this.playlist);
                    Audio508003.this.audioService.pendingSeekPosition = 0;
                    Audio508003.this.audioService.setResumePlayback(false);
                }
                // A requested track is played here when the service binds after the playlist was
                // ready, unless that would interrupt playback.
                if (Audio508003.this.autoPlayTrack >= 0) {
                    if (Audio508003.this.audioService.isStopped() || (Audio508003.this.audioService.isPaused() && !Audio508003.this.isPlayingOurPlaylist())) {
                        Audio508003.this.playTrack(Audio508003.this.autoPlayTrack);
                    }
                    Audio508003.this.autoPlayTrack = -1;
                    Audio508003.this.autoPlayPending = false;
                }
                else if (Audio508003.this.autoPlayPending) {
                    Audio508003.this.playTrack(0);
                    Audio508003.this.autoPlayPending = false;
                }
            }
            // The indicators are redrawn last, after the playlist object may have been replaced.
            Audio508003.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only audioBound is cleared here; audioService keeps its value.
            Audio508003.this.audioBound = false;
        }
    };

    /**
     * Ticks once a second while playing, moving the seek bar and time label. Rescheduling stops
     * when playback ends, when onStop has cleared the seek bar, or when the service reference is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio508003.this.audioService == null) {
                return;
            }
            if (Audio508003.this.seekBar != null) {
                final int position = Audio508003.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio508003.this.seekBar.setProgress(position);
                    Audio508003.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    Audio508003.this.seekBar.setProgress(position);
                    Audio508003.this.setCurrentTimeText("0:00");
                }
                if (Audio508003.this.audioService.isPlaying()) {
                    Audio508003.this.seekBar.postDelayed(Audio508003.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * On connect the cache service is given the shared and per-screen cache file names through
     * switchFile and checkCache, and a sync starts so the rows reflect the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Audio508003.this.cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            Audio508003.this.cacheBound = true;
            Audio508003.this.cacheService.switchFile("audio_cache.dat");
            Audio508003.this.cacheService.checkCache("Audio508003_cache.dat");
            Audio508003.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio508003.this.cacheBound = false;
            Audio508003.this.playbackListener = null;
        }
    };

    /**
     * Registered in onStart for the cache service's LOADED, DOWNLOADED, DELETED and STATUS_CHANGE
     * broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Every cache broadcast redraws the rows; a status change comes from the sync itself.
            final RecyclerView.Adapter adapter = Audio508003.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (!"com.almevio.straykids.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())) {
                Audio508003.this.startCacheSync();
            }
        }
    }

    // Brings the rows' cache states up to date; a sync still running is replaced.
    private void startCacheSync() {
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheSyncTask();
        // The task reads the activity's fields directly, so it is given the activity before
        // execute.
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    /**
     * Ignores every broadcast unless the service holds our playlist. STATE_CHANGED sets buttons,
     * title and blinking for the new state, then redraws rows and resyncs cache statuses;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows
     * its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio508003.this.isPlayingOurPlaylist()) {
                return;
            }
            if ("com.almevio.straykids.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.almevio.straykids.extra.STATE");
                intent.getIntExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio508003.this.audioService != null) {
                            Audio508003.this.setTrackTitle(Audio508003.this.audioService.getNowPlayingText());
                        }
                        Audio508003.this.updatePlayPauseButtons(true);
                        Audio508003.this.stopTitleBlink();
                        if (Audio508003.this.seekBar != null) {
                            Audio508003.this.seekBar.setProgress(0);
                        }
                        Audio508003.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio508003.this.resetProgress();
                        Audio508003.this.updatePlayPauseButtons(false);
                        Audio508003.this.stopTitleBlink();
                        // After a stop a real title is blanked, while the no-track text stays.
                        if (Audio508003.this.statusText != null && !Audio508003.this.statusText.equals(Audio508003.this.getString(R.string.no_track))) {
                            Audio508003.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio508003.this.refreshPlayerUi();
                        Audio508003.this.updatePlayPauseButtons(true);
                        Audio508003.this.stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        Audio508003.this.updatePlayPauseButtons(false);
                        Audio508003.this.startTitleBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio508003.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (Audio508003.this.cacheService != null) {
                    Audio508003.this.startCacheSync();
                }
            }
            else if ("com.almevio.straykids.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio508003.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.almevio.straykids.extra.SEEK_POSITION", 0);
                    Audio508003.this.seekBar.setProgress(position);
                    Audio508003.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.almevio.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.almevio.straykids.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; new text arriving while stopped is
                // blanked unless the no-track string is already shown, matching the Stopped
                // handling.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio508003.this.getString(R.string.no_track);
                }
                else if (Audio508003.this.audioService != null && Audio508003.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio508003.this.statusText != null && !Audio508003.this.statusText.equals(Audio508003.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio508003.this.setTrackTitle(nowPlayingText);
            }
            else if (!"com.almevio.straykids.broadcast.TRACK_CHANGED".equals(action) && "com.almevio.straykids.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.almevio.straykids.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio508003.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.almevio.straykids.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.almevio.straykids.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; the background pass reads the activity's playlist,
         * services and cachedFileExists through it.
         */
        Audio508003 activity;

        /**
         * Runs on a worker thread over every item and stops early once cancelled. For each
         * available cache entry, a cached flag is dropped when caching is off or the file is
         * missing, and a DOWNLOADED entry becomes cached if its file exists or reverts to NONE
         * otherwise. It returns whether any entry changed, so onPostExecute redraws only then.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            final AudioService audioService = this.activity.audioService;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                final boolean cacheEnabled = CachePolicy.isCacheEnabled();
                final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    // The service's current item is used only when the service holds our playlist;
                    // otherwise it is AudioItem.empty() and isCurrent is decided against that.
                    final boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                    final AudioItem currentItem = sameAsService ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.cacheService.isAvailable(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setCacheFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setCacheFlag(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setCacheStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // With auto-download on, queued downloadable non-live items start
                                // downloading. A PLAYING or STREAMING status on any row other than
                                // the service's current track of our playlist is reset to STOPPED,
                                // so only one row keeps a playing marker.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!sameAsService || !isCurrent)) {
                                    this.activity.cacheService.setCacheStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is left
                            // unchanged and the loop continues.
                            if (sameAsService && isCurrent) {
                                CacheItem.CacheStatus newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                this.activity.cacheService.setCacheStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached-flag and DOWNLOADED checks run; the
                    // continue statements skip entries that already agree with the disk, so they
                    // do not set changed.
                    final int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.isAvailable(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setCacheFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setCacheFlag(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setCacheStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the adapter redraws only after an uncancelled pass that changed
         * something.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED install the
     * manager's playlist with the stored modes, carry over the service's position, refresh list
     * and indicators, and update the service if it was on our old list; LOADED also saves the list
     * again and refreshes the controls. PLAYLIST_NOT_LOADED falls back to expanding from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean updateService = true;
            if ("com.almevio.straykids.Audio508003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced, so it compares against the playlist
                // shown until now. A service with no playlist counts as ours, and no service means
                // false, so the dereference under if (updateService) is always on a bound service.
                if (Audio508003.this.audioService == null || Audio508003.this.audioService.getPlaylist() != null && !Audio508003.this.audioService.getPlaylist().isSameAs(Audio508003.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode savedRepeatMode = Audio508003.this.getSavedRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = Audio508003.this.getSavedShuffleMode();
                final Playlist currentPlaylist = Audio508003_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio508003.this.playlist = currentPlaylist;
                    Audio508003.this.playlist.repeatMode = savedRepeatMode;
                    Audio508003.this.playlist.shuffleMode = savedShuffleMode;
                    Audio508003.this.syncWithServicePlaylist(Audio508003.this.playlist);
                    Audio508003.this.refreshPlaylistAdapter();
                    Audio508003.this.updateModeIndicators();
                    // The loaded list is written back, now carrying the stored shuffle and repeat
                    // modes.
                    Audio508003.this.savePlaylistFile();
                    if (updateService) {
                        Audio508003.this.audioService.setPlaylist(Audio508003.this.playlist);
                        Audio508003.this.audioService.pendingSeekPosition = 0;
                    }
                    Audio508003.this.refreshPlayerUi();
                    if (Audio508003.this.audioService != null && Audio508003.this.isPlayingOurPlaylist() && Audio508003.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio508003.this.startTitleBlink();
                    }
                }
                return;
            }
            if ("com.almevio.straykids.Audio508003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio508003.this.expandPlaylist();
                return;
            }
            if ("com.almevio.straykids.Audio508003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same service check as for PLAYLIST_LOADED, made before the playlist is replaced.
                if (Audio508003.this.audioService == null || Audio508003.this.audioService.getPlaylist() != null && !Audio508003.this.audioService.getPlaylist().isSameAs(Audio508003.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode savedRepeatMode = Audio508003.this.getSavedRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = Audio508003.this.getSavedShuffleMode();
                final Playlist currentPlaylist = Audio508003_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio508003.this.playlist = currentPlaylist;
                    Audio508003.this.playlist.repeatMode = savedRepeatMode;
                    Audio508003.this.playlist.shuffleMode = savedShuffleMode;
                    Audio508003.this.syncWithServicePlaylist(Audio508003.this.playlist);
                    Audio508003.this.refreshPlaylistAdapter();
                    Audio508003.this.updateModeIndicators();
                    if (updateService) {
                        Audio508003.this.audioService.setPlaylist(Audio508003.this.playlist);
                        Audio508003.this.audioService.pendingSeekPosition = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over.
                Audio508003.this.stopRefreshSpinner();
                return;
            }
            // PLAYLIST_SAVED needs no action; only ERROR reads the status extra, and only
            // ERROR_EXPANDING changes the screen by stopping the spinner.
            if (!"com.almevio.straykids.Audio508003.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.almevio.straykids.Audio508003.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.almevio.straykids.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio508003.this.stopRefreshSpinner();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }
}
