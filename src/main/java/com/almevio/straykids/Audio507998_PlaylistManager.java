package com.almevio.straykids;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service (running in a background thread) that handles the loading and/or expanding and/or
 * saving of playlists.
 */
public class Audio507998_PlaylistManager extends IntentService
{
    /*
     static constants for Intent actions specific to this service.
     */
    static final String QUALIFIED_BASE = "com.almevio.straykids.Audio507998.PlaylistManager.";
    /**
     * Action names share QUALIFIED_BASE, which getActionPrefix() exposes; the extra keys below use
     * a different prefix, so senders and receivers must use these constants rather than rebuild
     * the strings.
     */
    static final String ACTION_CANCEL = QUALIFIED_BASE + "action.CANCEL";
    static final String ACTION_LOAD = QUALIFIED_BASE + "action.LOAD";
    static final String ACTION_EXPAND = QUALIFIED_BASE + "action.EXPAND";
    static final String ACTION_SAVE = QUALIFIED_BASE + "action.SAVE";
    static final String BROADCAST_LOADED = QUALIFIED_BASE + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_EXPANDED = QUALIFIED_BASE + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_SAVED = QUALIFIED_BASE + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = QUALIFIED_BASE + "broadcast.ERROR";
    static final String BROADCAST_NOT_LOADED = QUALIFIED_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    /*
    static constants for extras specific to this service.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.almevio.straykids.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.almevio.straykids.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.almevio.straykids.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.almevio.straykids.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.almevio.straykids.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.almevio.straykids.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * When this extra is absent, onHandleIntent falls back to MAX_AGE_MILLISECONDS (86,400,000 ms,
     * one day); zero or a negative value turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.almevio.straykids.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.almevio.straykids.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS= "com.almevio.straykids.PlaylistManager.extra.STATUS";
    /**
     * static default for max age (1 day); reload if it's older than this.
     */
    static final long MAX_AGE_MILLISECONDS = 1000 * 60 * 60 * 24;
    // the thing that loads and saves playlists.
    private volatile Playlist.PlaylistLoader loader;
    // the thing that expands the playlist from resource arrays.
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * setStatus writes this file and key and readStatus reads them, so both must change together.
     */
    private static final String SHARED_PREFS_FILENAME = "com.almevio.straykids.Audio507998.PlaylistManager";
    private static final String SHARED_PREFS_STATUS_KEY = "STATUS";
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives any one service instance; it is replaced only after a successful load
     * or expand.
     */
    private static Playlist currentPlaylist;


    /**
     * Constructs a new {@link Audio507998_PlaylistManager}.
     */
    public Audio507998_PlaylistManager()
    {
        // Names the worker thread on which onHandleIntent runs, one intent at a time.
        super("Audio507998_PlaylistManager");
    }
    
    
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(Audio507998_PlaylistManager.ACTION_LOAD,
                null, context, Audio507998_PlaylistManager.class);
        loadIntent.putExtra(Audio507998_PlaylistManager.EXTRA_FILENAME, filename);
        // An age of 0 makes loadPlaylist skip the staleness check, so this intent loads the file
        // however old it is.
        loadIntent.putExtra(Audio507998_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return loadIntent;
    }

    /**
     * Loads the playlist from local storage if it exists.
     *
     * <p>
     *     If the platlist is older than {@code maxAgeMillisecs}, then no playlist
     *     is loaded, and a status of
     *     {@link com.almevio.straykids.PlaylistStatus#STALE} is set.
     * </p>
     * @param filename The name of the file to read the Playlist from.
     * @param maxAgeMillisecs The maximum age in milliseconds beyond which the file is
     *                        stale and should not be loaded.
     * @return A new Playlist, or null on any failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if(loader != null)
        {
            long now;
            long fileAge;

            try
            {
                // The time is taken before reading, so the age is measured from when the read
                // started.
                now = System.currentTimeMillis ();
                loader.load(this, filename);

                // A cancelled read returns null without changing the status, a failed one with
                // ERROR_LOADING; onHandleIntent then reports the cancellation or sends NOT_LOADED.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Check the age of the file.
                    fileAge = now - loader.timestamp;

                    // A negative age means a modification time in the future, which counts as
                    // stale; for example, now 1000 and lastModified 1500 give -500.
                    if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs))
                    {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // This runs before onHandleIntent assigns currentPlaylist, so
                        // getCurrentPlaylist() still returns the previous playlist here.
                        AudioService.onPlaylistLoaded(playlist);


                    }
                    else
                    {
                        // File is stale.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status, distinct from a read error. This catch must
                // precede the IOException catch, because FileNotFoundException is a subclass of
                // IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    public static String getActionPrefix()
    {
        return QUALIFIED_BASE;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    /**
     * Saves the given playlist to local storage.
     *
     * @param playlist The Playlist to save.
     * @param filename The name of the file to write the Playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean success = false;

        // A null playlist or a null or empty filename skips the write and falls through to the
        // ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if(loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    success = true;
                    setStatus (PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(Audio507998_PlaylistManager.BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Audio507998_PlaylistManager.EXTRA_FILENAME, filename);
                    // broadcaster is set in onCreate, which always runs before any intent is
                    // handled.
                    broadcaster.sendBroadcast(broadcast);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }

        // An IOException from write also leaves success false, so every failure is reported with
        // ERROR_SAVING.
        if (!success)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status to the value param.
     *
     * <p>
     *      Also caches this value into the shared preferences.
     *</p>
     * @param value The new PlaylistStatus value.
     */
    private void setStatus(PlaylistStatus value)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        // The field is set first, so broadcastError, which reads it, reports this value. commit()
        // writes synchronously, so readStatus sees the new status as soon as this method returns.
        status = value;
        prefs = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);

        if(prefs != null)
        {
            editor = prefs.edit();

            if(editor != null)
            {
                editor.putString(SHARED_PREFS_STATUS_KEY, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Read the status from cache.
     *
     * @param context The Context of the caller.
     * @return The status, or {@code UNKNOWN} if it's not found in the cache.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus output = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;

        // Any component can call this with its own context. The persisted value outlives the
        // service, so it holds the last status written even after the service has stopped.
        prefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);

        if(prefs != null && prefs.contains(SHARED_PREFS_STATUS_KEY))
        {
            // valueOf throws if the stored name matches no constant, so renaming or removing a
            // PlaylistStatus constant breaks stored values.
            output = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return output;
    }


    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast the error with the current status.
        Intent errorBroad = new Intent();
        errorBroad.setAction(BROADCAST_ERROR);
        errorBroad.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so callers must call setStatus before calling this
        // method.
        errorBroad.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            errorBroad.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            errorBroad.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(errorBroad);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }


    /**
     * Do basic initialization.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Part of Service life-cycle. Called when Service finally dies.
     */
    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the loader is left running so that a write is not cut off
        // when the service is destroyed.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            // Cancel the loader if not saving.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // The status is set before validation, so isLoadingOrExpanding() reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, MAX_AGE_MILLISECONDS);
                Intent broadcast;
                boolean success = false;

                Playlist playlist = null;

                // A null or empty filename is rejected before any file access.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMilliseconds);;

                // Cancellation can arrive from onStartCommand while the load is running; any of
                // the three flags aborts the load with CANCELLED_LOADING.
                if (cancelled ||  (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist == null)
                {
                    success = false;
                    // Nothing loaded; fall through to the NOT_LOADED broadcast.
                }
                else
                {
                    success = true;
                }
                
                if(success && playlist != null)
                {
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast, so receivers that call getCurrentPlaylist()
                    // get the playlist that was just loaded.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
                else
                {
                    // Notify that no playlist was loaded, along with the status.
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded, for example STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a concurrent setCurrentPlaylist() cannot swap the source
                // playlist in the middle of expansion.
                final Playlist myPlaylist = currentPlaylist;
                final String myPlaylistId = myPlaylist != null ? myPlaylist.id : null;
                // All four resource-array extras must be supplied; a missing one reads as 0, and 0
                // is never a valid resource id.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables the follow-up save. A null filename still passes this
                // check, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Intent broadcast;
                boolean success = false;

                if(myPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, myPlaylistId);
                    return;
                }
                else
                {
                    final Resources resources = getResources();

                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistExpander (myPlaylist.id, myPlaylist.folder);

                        if (expander != null)
                        {
                            final String[] addresses = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(typesResId);
                            // Set target instance variables of PlaylistExpander to the same values
                            // as the source instance variables of myPlaylist, so the expanded
                            // playlist keeps the source's id, folder and modes.
                            expander.loadMode = myPlaylist.loadMode;
                            expander.shuffleMode = myPlaylist.shuffleMode;
                            expander.repeatMode = myPlaylist.repeatMode;
                            // Build the expanded playlist.
                            playlist = expander.expand(addresses, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives during expand() takes precedence over any result it
                // produced.
                if(expander != null && expander.isCancelled())
                {
                    // If cancelled, return immediately.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, myPlaylistId);
                    return;
                }

                if(playlist != null)
                {
                    success = true;
                }
                
                if(success && playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(myPlaylist);

                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers see the expanded playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Error expanding.
                    broadcastError(null, myPlaylistId);
                    return;
                }

                // Reached only after a successful expansion; every failure path above returns
                // first.
                if(saveAfterExpanding)
                {
                    savePlaylist(playlist, filename);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Save the current playlist at this path.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Handles the CANCEL action right away, then passes the {@link Intent} on to
     * {@link #onHandleIntent(Intent)} through the superclass.
     *
     * @param intent Actions and parameters for the needed operations.
     * @param flags Passed on to the superclass.
     * @param startId A unique ID for this request.
     * @return The result of the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // On CANCEL, flag cancellation, stop the loader and expander, and stop the service.
        if (intent != null &&
                Audio507998_PlaylistManager.ACTION_CANCEL.equals(intent.getAction ()))
        {
            // onStartCommand runs on the main thread right away, while queued intents wait for the
            // worker thread, so these flags reach the work that is already running.
            cancelled = true;
            if(loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // The CANCEL intent is still passed to the superclass below, and onHandleIntent
            // ignores it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

                
}
