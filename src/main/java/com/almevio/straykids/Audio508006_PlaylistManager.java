/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, rejects it when it is older than the allowed age, and on success makes
 * it the shared current playlist. An expand builds a fuller playlist from four string-array
 * resources on top of that current playlist and may then save it, while a save writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so the static helpers can query progress from any context. A cancel intent is acted
 * on in onStartCommand on the main thread, where it flags the worker and stops the running loader
 * or expander.
 */
package com.almevio.straykids;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Extends IntentService, so intents handled in onHandleIntent queue up and run serially on one
 * background thread, while onCreate, onStartCommand and onDestroy run on the main thread; the
 * fields touched from both sides are volatile.
 */
public class Audio508006_PlaylistManager extends IntentService {

    // IntentService can perform, e.g. ACTION_LOAD playlists
    private static final String ACTION_LOAD =
        "com.almevio.straykids.Audio508006.PlaylistManager.action.LOAD";

    /**
     * Expands the current playlist from the resource arrays named by the *_RES_ID extras; a
     * non-empty FILENAME with SAVE_AFTER_EXPANDING also saves the result.
     */
    private static final String ACTION_EXPAND =
            "com.almevio.straykids.Audio508006.PlaylistManager.action.EXPAND";
    /**
     * Saves currentPlaylist to the file named by the FILENAME extra.
     */
    private static final String ACTION_SAVE =
            "com.almevio.straykids.Audio508006.PlaylistManager.action.SAVE";
    /**
     * Handled in onStartCommand before the intent joins the worker queue, so it can reach work
     * that is already in progress.
     */
    private static final String ACTION_CANCEL =
            "com.almevio.straykids.Audio508006.PlaylistManager.action.CANCEL";

    // Broadcast actions sent by this service
    private static final String ACTION_PLAYLIST_SAVED =
            "com.almevio.straykids.Audio508006.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent when loadPlaylist returns null without a cancel, meaning a stale, missing or unreadable
     * file; the STATUS extra tells which.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.almevio.straykids.Audio508006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_LOADED =
            "com.almevio.straykids.Audio508006.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carries the PLAYLIST_ID of the expanded playlist, which by then is also currentPlaylist.
     */
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.almevio.straykids.Audio508006.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries the STATUS extra, plus FILENAME and PLAYLIST_ID when known; used for bad input,
     * cancellation, and expand or save failures.
     */
    private static final String ACTION_ERROR =
            "com.almevio.straykids.Audio508006.PlaylistManager.broadcast.ERROR";

    // Shared preferences that keep the service status
    private static final String PREFS_NAME =
            "com.almevio.straykids.Audio508006.PlaylistManager";
    /**
     * Key under which setStatus stores the name of the enum constant.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Every action and broadcast string above starts with this prefix, so a receiver can match
     * them by it; the extra keys use a different prefix and do not match it.
     */
    public static String getActionPrefix() {
        return "com.almevio.straykids.Audio508006.PlaylistManager.";
    }

    // Helpers for use by the audio service
    static Intent createLoadIntent(Context context,
                                     String fileName) {
        // Names this class as the component, so the intent is delivered to this service only.
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio508006_PlaylistManager.class);
        intent.putExtra(Extras.FILENAME, fileName);
        // A max age of 0 skips the staleness test in loadPlaylist, which applies only to a
        // positive age limit; without this extra, onHandleIntent would default to one day.
        intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Static, so it outlives service instances and is shared with other callers; a load or a
     * successful expansion replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Extras supported by this service, such as filename, etc.
    private static class Extras {
        private static final String EXTRA_PREFIX = "com.almevio.straykids.PlaylistManager.extra.";

        public static final String FILENAME = EXTRA_PREFIX + "FILENAME";
        public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
        /**
         * Holds status.name() in error broadcasts, so receivers can tell, for example, NOT_FOUND
         * from STALE or ERROR_LOADING.
         */
        public static final String STATUS = EXTRA_PREFIX + "STATUS";
        public static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

        // Resource IDs of the string arrays used to expand a playlist
        public static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
        public static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
        /**
         * Honoured only when FILENAME is not the empty string; see the ACTION_EXPAND branch.
         */
        public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    }

    // The playlist loader that does the work, in this thread.
    // May be null if the thread is not loading anything.
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set for each expand request and kept afterwards, so onDestroy and a later cancel can reach
     * it; null until the first expand.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Used by the service to remember its status,
    // in case the service needs to be restarted
    private volatile PlaylistStatus status;

    // Set when a cancel action is received
    private volatile boolean cancelled;

    // Sends local broadcasts
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService needs a no-argument constructor; the name passed to super names the worker
     * thread.
     */
    public Audio508006_PlaylistManager() {
        super("Audio508006_PlaylistManager");

        // Default status until work starts
        status = PlaylistStatus.UNKNOWN;
    }

    // Loads the playlist from the given file; returns null if it is
    // stale, missing or could not be read.
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Returns null when the loader is cancelled or has failed, or the file is stale, missing
        // or unreadable. A failure or the last three set a status here; on cancel the status
        // stays LOADING.
        Playlist loadedPlaylist = null;

        // Stored in the field before loading starts, so a cancel handled on the main thread can
        // mark this loader while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // the age.
                long now = System.currentTimeMillis();

                // Try to load the playlist
                loader.load(this, fileName);

                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long lastSeenAt = loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age is 90,000,000, so the result is STALE; a timestamp in the future
                    // gives a negative age, which is also STALE.
                    long age = (now - lastSeenAt);
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hands the built playlist to the audio service before the caller
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }

                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and IntentService calls onCreate before
        // handling any intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading/expansion in progress unless saving
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            // Skipped while SAVING because the loader field then holds the loader doing the save;
            // setting the state directly marks a running load as cancelled.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first, so isLoadingOrExpanding reports true while the file is being read.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(Extras.FILENAME);
                // If the extra is absent, the default is one day, 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // An absent or empty file name is reported as a load error without creating a
                // loader.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);

                    // The cancel flag, a cancelled loader or a cancelled expander left from an
                    // earlier expand each turn the outcome into CANCELLED_LOADING, even if a
                    // playlist was built.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (loadedPlaylist != null) {
                            broadcastLoaded(fileName, loadedPlaylist);
                        } else {

                            // A null result without a cancel means stale, missing or unreadable;
                            // the status set in loadPlaylist travels in the broadcast.
                            broadcastUnableToLoad(fileName);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the shared static playlist; if it is null, the branch ends in
                // ERROR_EXPANDING with no IDs.
                Playlist loadedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                // Expand the current, unexpanded playlist
                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;

                    // A missing resource extra defaults to 0, which is not a valid resource ID, so
                    // getStringArray would throw Resources.NotFoundException.
                    int fileResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
                    int titleResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);

                    String fileName = intent.getStringExtra(Extras.FILENAME);
                    // Example: with FILENAME absent, fileName is null and !"".equals(null) is
                    // true, so the flag alone decides; savePlaylist then reports ERROR_SAVING for
                    // the null name.
                    boolean saveAfterExpanding =
                            (!"".equals(fileName) &&
                                    intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false));

                    // Checked once before the work starts; a cancel that arrives during expansion
                    // shows up afterwards through expander.isCancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    loadedPlaylist.id,
                                    loadedPlaylist.folder);
                            if (expander != null) {
                                String[] fileIds = res.getStringArray(fileResId);
                                String[] titles = res.getStringArray(titleResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(trackTypeResId);

                                // Copies the playback modes, so the expanded playlist keeps the
                                // settings of the loaded one.
                                expander.loadMode = loadedPlaylist.loadMode;
                                expander.shuffleMode = loadedPlaylist.shuffleMode;
                                expander.repeatMode = loadedPlaylist.repeatMode;

                                // Runs on the worker thread while a cancel from onStartCommand may
                                // call expander.cancel on the main thread.
                                expandedPlaylist = expander.expand(fileIds, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation takes precedence over a built result, so in that case
                    // currentPlaylist keeps the loaded playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Pass the unexpanded version to the audio service
                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        // Broadcast the created playlist to other modules that need it
                        if (expandedPlaylist != null) {
                            Intent expansionComplete = new Intent();
                            expansionComplete.setAction(
                                    ACTION_PLAYLIST_EXPANDED);
                            expansionComplete.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced only after an expansion that
                            // succeeded and was not cancelled.
                            currentPlaylist = expandedPlaylist;
                            expansionComplete.putExtra(Extras.PLAYLIST_ID,
                                    expandedPlaylist.id);

                            broadcastManager.sendBroadcast(expansionComplete);
                        }

                        // Runs within the same request, so the status goes from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING for a null playlist or an empty
                // file name.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(Extras.FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set the cancellation flag checked by the worker thread
                cancelled = true;

                // Tell the loader/expander to stop
                if (loader != null) {
                    // Marks the loader that the worker may be running right now; loadPlaylist and
                    // onHandleIntent read this state once load returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels again; the cancel intent
                // still goes to super and is queued, and onHandleIntent does nothing with it.
                stopSelf();
            }
        }

        // Delegating keeps IntentService queuing the intent; its default return is
        // START_NOT_STICKY unless setIntentRedelivery was called.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Uses commit rather than apply so the stored status is written before the next step runs, and
     * readStatus from another context sees it. Because it is stored, the status survives a restart
     * of the service.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is what onDestroy and broadcastError read; the stored copy is what the static
        // helpers read.
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS,
                        status.name());
                editor.commit();
            }
        }
    }

    // Reads the last stored status from shared preferences
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME,
                ContextWrapper.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored text names no
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(
                        prefs.getString(
                                PREF_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Reads the stored status rather than the field, so it works from any context, even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return
                (status == PlaylistStatus.LOADING ||
                        status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Also true during the save that may follow an expansion, since that save sets SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return
                (status == PlaylistStatus.SAVING ||
                        status == PlaylistStatus.EXPANDING);
    }

    // Saves the playlist to the given file and broadcasts the result.
    private void savePlaylist(Playlist playlist,
                              String fileName) {
        // Checked before SAVING is set, so bad input goes straight to ERROR_SAVING.
        if (playlist ==null || fileName == null ||
                "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, which is why onDestroy leaves the loader alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {

                // SAVED and the broadcast follow only if save returns without an IOException.
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent savingCompleteIntent = new Intent();
                savingCompleteIntent.setAction(
                        ACTION_PLAYLIST_SAVED);
                savingCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savingCompleteIntent.putExtra(Extras.FILENAME, fileName);
                broadcastManager.sendBroadcast(savingCompleteIntent);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void broadcastUnableToLoad(String fileName) {
        broadcastError(fileName, null, ACTION_PLAYLIST_NOT_LOADED);
    }

    /**
     * Uses ACTION_ERROR; broadcastUnableToLoad sends the same extras under
     * ACTION_PLAYLIST_NOT_LOADED.
     */
    private void broadcastError(String fileName, String playlistId) {
        broadcastError(fileName, playlistId, ACTION_ERROR);
    }

    private void broadcastError(String fileName,
                                String playlistId,
                                String action) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(action);

        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field when the broadcast is built, so every caller sets the status
        // before calling.
        errorIntent.putExtra(Extras.STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(Extras.FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(Extras.PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastLoaded(String fileName, Playlist playlist) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Loaded playlist replaces the current one
        currentPlaylist = playlist;
        loadedIntent.putExtra(Extras.FILENAME, fileName);
        // playlist is non-null here, because onHandleIntent calls this only with a non-null load
        // result.
        loadedIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(loadedIntent);
    }
}
