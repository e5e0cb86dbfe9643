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

/**
 * This service loads a playlist from a file, expands it with data from string arrays
 * whose resource ids are supplied in the Intent, and saves it. Progress is reported
 * through local broadcasts and a status kept in shared preferences.
 */
public class Audio507999_PlaylistManager extends IntentService {

    /**
     * An action that causes this IntentService to load a playlist.
     */
    private static final String ACTION_LOAD =
            "com.almevio.straykids.Audio507999.PlaylistManager.action.LOAD";
    /**
     * An action that causes this IntentService to expand the current playlist
     */
    private static final String ACTION_EXPAND =
            "com.almevio.straykids.Audio507999.PlaylistManager.action.EXPAND";
    /**
     * An action that causes this IntentService to save the current playlist.
     */
    private static final String ACTION_SAVE =
            "com.almevio.straykids.Audio507999.PlaylistManager.action.SAVE";
    /**
     * An action that stops any thread this IntentService has going on in parallel
     */
    public static final String ACTION_CANCEL =
            "com.almevio.straykids.Audio507999.PlaylistManager.action.CANCEL";

    /**
     * An action to notify a receiver that a playlist has been loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.almevio.straykids.Audio507999.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * An action to notify a receiver that a playlist has not been loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.almevio.straykids.Audio507999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * An action to notify a receiver that a playlist has been saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.almevio.straykids.Audio507999.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * An ACTION sent when a playlist is expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.almevio.straykids.Audio507999.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * An ACTION sent when an error occurs or an operation is cancelled
     */
    public static final String BROADCAST_ERROR =
            "com.almevio.straykids.Audio507999.PlaylistManager.broadcast.ERROR";

    // Parameters for LOAD
    private static final String EXTRA_FILENAME =
            "com.almevio.straykids.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.almevio.straykids.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. This applies only when a LOAD Intent has no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS =
            // How many milliseconds in a day
            24 * 60 * 60 * 1000L;

    // Parameters for EXPAND
    /**
     * A boolean parameter of EXPAND that, when true, saves the expanded playlist
     * to EXTRA_FILENAME after the expand finishes
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.almevio.straykids.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Stores the resource id of the R.array field containing audio file names as an Integer
     * extra in an ACTION_EXPAND Intent
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.almevio.straykids.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Stores the resource id of the R.array field containing audio file titles as an Integer
     * extra in an ACTION_EXPAND Intent
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.almevio.straykids.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Stores the resource id of the R.array field containing audio file descritions as an Integer
     * extra in an ACTION_EXPAND Intent
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.almevio.straykids.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Stores the resource id of the R.array field containing track Types as an Integer
     * extra in an ACTION_EXPAND Intent
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.almevio.straykids.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Parameters for broadcasts
    /**
     * Stores the PlaylistManager status code in error and not-loaded broadcasts
     */
    private static final String EXTRA_STATUS =
            "com.almevio.straykids.PlaylistManager.extra.STATUS";
    /**
     * Stores the playlist id in error, loaded or expanded broadcasts
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.almevio.straykids.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * We need this so we can test PlaylistManager status outside this service
     */
    private static final String STATUS_SP_KEY =
            "com.almevio.straykids.Audio507999.PlaylistManager";

    /**
     * Key inside the preferences file named STATUS_SP_KEY. Its value is always a PlaylistStatus
     * name written by setStatus.
     */
    protected static final String STATUS_KEY = "STATUS";

    /**
     * The most recently loaded or expanded playlist
     */
    private static Playlist currentPlaylist = null;

    /**
     * Current status of this service, also stored in shared preferences by setStatus
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Sends the local broadcasts of this service
     */
    private LocalBroadcastManager manager;

    /**
     * Set cancelled to true if you're cancelling a thread from the UI
     */
    private volatile boolean cancelled;

    /**
     * We keep a link to the loader to be able to cancel it running
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * We keep a link to the playlist builder to be able to cancel it running
     */
    private volatile Playlist.PlaylistExpander expander;

    public Audio507999_PlaylistManager() {
        // This name is given to the IntentService worker thread.
        super("Audio507999_PlaylistManager");
    }

    /**
     * Creates an Intent that makes this service load a playlist from a file, whatever its age.
     * If the service is already performing a task this action will be queued.
     * <p/>
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio507999_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, which only tests ages when the
        // max age is positive.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file unless the loader is cancelled or fails, or the file
     * is older than max_age_in_msecs when that is positive.
     *
     * @return the new playlist or null if the data won't load
     */
    private Playlist loadPlaylist(String filename, long max_age_in_msecs) {
        // Every path through the loop breaks, so the load runs at most once.
        Playlist ret = null;
        loader = new Playlist.PlaylistLoader();
        while (loader != null) {
            PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
            try {
                // The age is measured from before the load starts, not after it.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns null, storing ERROR_LOADING on a failure. The caller checks for
                // cancellation afterwards.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        newStatus = PlaylistStatus.ERROR_LOADING;
                    }
                    break;
                }
                long age = now - loader.timestamp;
                // A negative age means the file's timestamp is in the future, and that counts as
                // stale. Example: with a 86,400,000 ms limit, a file saved 90,000,000 ms ago is
                // STALE.
                if (max_age_in_msecs > 0L && (age < 0L || age > max_age_in_msecs)) {
                    // Too old
                    setStatus(PlaylistStatus.STALE);
                    break;
                }
                ret = loader.build(this);
                // FRESH is stored before AudioService is told, so a status read from there sees
                // the load as finished.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(ret);
                break;
            } catch (FileNotFoundException fnfe) {
                newStatus = PlaylistStatus.NOT_FOUND;
                break;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                break;
            } finally {
                // UNKNOWN means no exception path picked a status, so the status set inside the
                // try stands.
                if (newStatus != PlaylistStatus.UNKNOWN) {
                    setStatus(newStatus);
                }
            }
        }
        return ret;
    }


    /**
     * Reads the status last stored by setStatus
     */
    static PlaylistStatus readStatus(ContextWrapper parent) {
        // Stays UNKNOWN when setStatus has never run for this preferences file.
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = parent.getSharedPreferences(
                Audio507999_PlaylistManager.STATUS_SP_KEY, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                // valueOf throws if the stored string is not a current constant name. Renaming a
                // PlaylistStatus constant breaks reading values stored earlier.
                ret = PlaylistStatus.valueOf(statusString);
            }
        }
        return ret;
    }


    public static String getActionPrefix() {
        // This prefix is shared by the ACTION_ and BROADCAST_ constants, but not by the EXTRA_
        // keys.
        return "com.almevio.straykids.Audio507999.PlaylistManager.";
    }


    /**
     * Set currentPlaylist
     * @param newPlaylist the new playlist
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        // The field is static, so the playlist outlives any one service instance.
        currentPlaylist = newPlaylist;
    }

    /**
     * Implement ACTION_SAVE
     *
     */
    private void savePlaylist(Playlist newPlaylist, String filename) {
        // A null playlist or a null or empty filename never reaches the loader. The error
        // broadcast carries ERROR_SAVING.
        if (newPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
        }
        // This replaces any loader a load left in loader. onDestroy leaves it alone while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(newPlaylist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Tell the world about it if you succeeded
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            // manager is set in onCreate, so saving must happen after the service has been
            // created.
            manager.sendBroadcast(intent);
            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // Reached only when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Tell the world what PlaylistManager is doing
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(STATUS_SP_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast the current playlist manager status
     *
     * @param filename Name of file that was being loaded or saved when the error occurred.
     *                 Only used for LOAD, SAVE, and EXPAND with EXTRA_SAVE_AFTER_EXPANDING.
     */
    private void broadcastError(String filename, String playlist_id) {
        // Tell the world what you're doing
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports the field, so callers must call setStatus before broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        manager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * @param parent the current context
     * @return true if build is currently running or false if it isn't
     */
    static boolean isExpanding(ContextWrapper parent) {
        // Reads the stored status, not the field, so this works from outside the service.
        PlaylistStatus status = readStatus(parent);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * @param parent the current context
     * @return true if either loader or expander is running right now.
     */
    static boolean isLoadingOrExpanding(ContextWrapper parent) {
        PlaylistStatus status = readStatus(parent);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * @param parent the current context
     * @return true if either saver or expander is running right now.
     */
    static boolean isSavingOrExpanding(ContextWrapper parent) {
        PlaylistStatus status = readStatus(parent);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }

    }


    @Override
    public void onCreate() {
        super.onCreate();
        manager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles incoming intents on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs queued Intents one at a time on its worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports it right away.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day applies only when the extra is absent. createLoadIntent always puts 0.
                long max_age_in_msecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(filename, max_age_in_msecs);
                // Cancellation wins over whatever loadPlaylist stored, even when a playlist came
                // back.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        // Tell the world about it
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only when a load succeeds.
                        currentPlaylist = newPlaylist;
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        manager.sendBroadcast(newIntent);
                    }
                } else {
                    // Broadcast the current playlist loader status
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // At this point the status is whatever loadPlaylist stored, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    newIntent.putExtra(EXTRA_STATUS, status.name());
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    // broadcast it
                    manager.sendBroadcast(newIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // This local variable hides the static field. Writing the field needs the
                // class-qualified name, as done further down.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // A missing extra gives 0, which names no resource.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts skips the resource reads
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Build all the data into the playlist
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                            if (expander != null) {
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(descriptions_res_id);
                                String[] trackTypes = res.getStringArray(track_types_res_id);
                                // If you've got the data, construct the new playlist from them
                                expander.loadMode = currentPlaylist.loadMode;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                newPlaylist = null;
                            }
                        }
                    }
                    // Cancellation during the expand takes precedence over any result it built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (newPlaylist != null) {
                            // Tell the world about it
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Class-qualified so that the static field is updated, not the local
                            // copy.
                            Audio507999_PlaylistManager.currentPlaylist = newPlaylist;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            manager.sendBroadcast(newIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the stored status then
                        // moves on to SAVING and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Save it after expanding
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand yet.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves the static currentPlaylist, which may be null. savePlaylist handles that
                // case.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * When cancel has been requested, quit the service ASAP.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL is handled here on the main thread, because onHandleIntent would only reach
            // it after the running task ends.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // onDestroy also cancels a running expander and any loader that is not saving.
                stopSelf();
            }
        }
        // Every Intent, CANCEL included, is still queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
