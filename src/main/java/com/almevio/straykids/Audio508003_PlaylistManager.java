/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts that carry a filename,
 * playlist id or status name. Every state change goes through setStatus, which keeps the status in
 * a volatile field and in private SharedPreferences, so the static helpers can query progress from
 * any Context without a service instance. A successful load or expand replaces the static
 * currentPlaylist, which later expand and save requests use as input, so those need a prior load
 * or setCurrentPlaylist. Cancel requests skip the queue: onStartCommand flags and stops the active
 * loader or expander on the main thread while the worker is still busy.
 */
package com.almevio.straykids;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio508003_PlaylistManager extends IntentService {
    // Actions and extra element key names for IntentService requests and broadcasts
    private static final String ACTION_PREFIX = "com.almevio.straykids.Audio508003.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.almevio.straykids.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.almevio.straykids.Audio508003.PlaylistManager";

    /**
     * Request actions: LOAD, EXPAND and SAVE do their work in onHandleIntent, while CANCEL takes
     * effect in onStartCommand.
     */
    static final String action_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    static final String action_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    static final String action_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    static final String action_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcast actions. ERROR reports bad input, cancellation and expand or save failures, while
     * a load that runs but yields no playlist sends PLAYLIST_NOT_LOADED.
     */
    static final String broadcast_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String broadcast_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String broadcast_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String broadcast_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String broadcast_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Extra keys. The resource-id extras name string-array resources read during expansion, and
     * STATUS carries a PlaylistStatus name.
     */
    static final String extra_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String extra_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String extra_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String extra_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String extra_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String extra_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String extra_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String extra_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String extra_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent assigns them on the worker thread. savePlaylist also reuses loader, so it may
     * hold a save rather than a load.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared in this class, so once it is set, every later
     * load or expand handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives service instances. It is written by a successful load or expand and
     * by setCurrentPlaylist, and read as the input of expand and save.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    // Construct a Playlist from a predefined playlist file.
    // Return null on error.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Only the catch blocks set errorStatus, and finally stores it. A cancelled load returns
        // null and leaves status as the caller set it; a failed one sets ERROR_LOADING.
        PlaylistStatus errorStatus = null;
        // The loader's result is read back from its isCancelled and hasFailed flags, while
        // FileNotFoundException and other IOExceptions become NOT_FOUND and ERROR_LOADING.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // Okay, we loaded a file.  Check the file age.
                        long millisecsSinceLastModification = now - loader.timestamp;
                        // maxAgeMillisecs <= 0 turns the age check off. With the 86,400,000 ms
                        // default, a file changed 2 h ago (7,200,000) is FRESH, and one changed 25
                        // h ago (90,000,000) is STALE. A negative age, where the timestamp is
                        // later than now, is stale unless the check is off.
                        if (maxAgeMillisecs <= 0 || (millisecsSinceLastModification >= 0 &&
                                                     millisecsSinceLastModification <= maxAgeMillisecs)) {
                            Playlist playlist = loader.build(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before the caller replaces currentPlaylist and
                            // broadcasts PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(playlist);
                            return playlist;
                        }
                        // The loaded data is dropped and null is returned with STALE, which the
                        // caller reports as PLAYLIST_NOT_LOADED.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException fne) { errorStatus = PlaylistStatus.NOT_FOUND; }
            catch (IOException ioe)           { errorStatus = PlaylistStatus.ERROR_LOADING; ioe.printStackTrace(); }
            finally { if (errorStatus != null) setStatus(errorStatus); }
        }
        return null;
    }

    /**
     * Works from any ContextWrapper and returns UNKNOWN when nothing has been stored yet. valueOf
     * throws IllegalArgumentException for a string that is not a constant name, but setStatus only
     * writes name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other components seed currentPlaylist, so EXPAND or SAVE can run without a LOAD in this
     * service.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a loader for writing, and the SAVING status keeps onDestroy from
     * cancelling that loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                boolean saved = false;
                // saved becomes true only after save returns and SAVED is stored, so any
                // IOException leads to ERROR_SAVING and an ERROR broadcast.
                try { loader.save(this, filename); setStatus(PlaylistStatus.SAVED); saved = true; }
                catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_SAVING); }
                if (!saved) {
                    broadcastError(filename, null);
                }
                else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(broadcast_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(extra_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus from another component sees the new value as
     * soon as this returns. The field and the preference always end up holding the same status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name so receivers can tell which failure occurred, so setStatus
     * must run first. The filename and id extras are left out when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(broadcast_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(extra_STATUS, status.name());
        if (filename != null) broadcast.putExtra(extra_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(extra_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * These helpers read the stored status rather than the field, so they still report the last
     * state after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A MAX_AGE of 0 turns off the age check, so any existing file loads; without this extra,
     * onHandleIntent would apply its one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(action_LOAD_PLAYLIST, null, context, Audio508003_PlaylistManager.class);
        intent.putExtra(extra_FILENAME, filename);
        intent.putExtra(extra_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio508003_PlaylistManager() {
        super("Audio508003_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this); // So we can send broadcast intents
    }

    @Override public void onDestroy() {
        // Unless we're saving, stop a running loader; a running expander is always stopped.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding is true while loadPlaylist
                // runs; an empty filename turns it straight into ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extra_FILENAME);
                // When the extra is absent: 24*60*60*1000 = 86,400,000 ms, one day.
                final long maxAgeMillisecs = intent.getLongExtra(extra_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over the result. A cancel during the load makes
                    // loadPlaylist return null with status still LOADING, and here it becomes
                    // CANCELLED_LOADING. A cancelled expander left from an earlier expand also
                    // marks this load cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(broadcast_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is NOT_FOUND, ERROR_LOADING or STALE.
                        broadcast.putExtra(extra_STATUS, status.name());
                        broadcast.putExtra(extra_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(broadcast_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only on success, so a failed or cancelled load keeps the
                            // previous playlist for later expand and save requests.
                            currentPlaylist = playlist;
                            broadcast.putExtra(extra_FILENAME, filename);
                            broadcast.putExtra(extra_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }
            }
            else if (action_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist base = currentPlaylist;
                // Expansion builds on currentPlaylist, so with none set it fails at once with
                // ERROR_EXPANDING and no id.
                if (base == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = base.id;
                // Each resource-id extra is 0 when missing and is passed unchanged to
                // getStringArray.
                int filesResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(extra_FILENAME);
                // "".equals(null) is false, so a missing filename still turns saving on when the
                // flag is set; savePlaylist then reports ERROR_SAVING.
                boolean saveResults = (!"".equals(filename) && intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false));

                // If we got cancelled in the meantime, don't expand; send a broadcast.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, base.id);
                    return;
                }
                else if (base != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from base's id and folder, and the lines after it
                        // copy base's load, shuffle and repeat modes.
                        expander = new Playlist.PlaylistExpander(base.id, base.folder);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.loadMode = base.loadMode;
                            expander.shuffleMode = base.shuffleMode;
                            expander.repeatMode = base.repeatMode;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expansion to catch a cancel that arrived while expand ran; in that
                // case no EXPANDED status or broadcast follows.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(base);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(broadcast_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(extra_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // Runs after the EXPANDED broadcast, so receivers learn of the expansion
                    // before any SAVED or ERROR broadcast for the file.
                    if (saveResults) savePlaylist(playlist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (action_SAVE_PLAYLIST.equals(action)) {
                // SAVING is stored before savePlaylist checks its input. currentPlaylist is what
                // gets saved, so a null one gives ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(extra_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (action_CANCEL_PLAYLIST.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Service callbacks run on the main thread, so this acts even while onHandleIntent is busy on
     * the worker thread. The cancel intent is still passed to super and queued, and onHandleIntent
     * ignores it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Ends the service, after which onDestroy cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
