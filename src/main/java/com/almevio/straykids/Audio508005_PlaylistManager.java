/*
 * Runs playlist work on the IntentService worker thread: loading a named playlist file with an age
 * check, expanding the current playlist from four string-array resources, and saving a playlist to
 * a file. Each step records its progress as a PlaylistStatus, both in a volatile field and in
 * private shared preferences, so other components can poll it through readStatus and its helpers.
 * Outcomes are reported as local broadcasts. A loaded or expanded result goes into the static
 * currentPlaylist, which expand and save requests then read. Cancel intents are caught on the main
 * thread in onStartCommand, which sets flags and cancels the active loader or expander; the worker
 * checks these after each step.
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

// Worker service that loads, expands and saves playlists in the background and reports status with
// local broadcasts.
public class Audio508005_PlaylistManager extends IntentService
{
  /**
   * Actions handled by onHandleIntent; CANCEL is also acted on earlier, in onStartCommand, before
   * it reaches the queue.
   */
  private static final String  ACTION_LOAD               = "com.almevio.straykids.Audio508005.PlaylistManager.action.LOAD";
  private static final String  ACTION_EXPAND             = "com.almevio.straykids.Audio508005.PlaylistManager.action.EXPAND";
  private static final String  ACTION_SAVE               = "com.almevio.straykids.Audio508005.PlaylistManager.action.SAVE";
  private static final String  ACTION_CANCEL             = "com.almevio.straykids.Audio508005.PlaylistManager.action.CANCEL";

  /**
   * Local broadcast actions; receivers must register for these exact strings with
   * LocalBroadcastManager, since nothing is sent system-wide.
   */
  static final String          BROADCAST_PLAYLIST_LOADED = "com.almevio.straykids.Audio508005.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String          BROADCAST_PLAYLIST_NOT_LOADED = "com.almevio.straykids.Audio508005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String          BROADCAST_PLAYLIST_EXPANDED = "com.almevio.straykids.Audio508005.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String          BROADCAST_PLAYLIST_SAVED  = "com.almevio.straykids.Audio508005.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String          BROADCAST_ERROR           = "com.almevio.straykids.Audio508005.PlaylistManager.broadcast.ERROR";

  /**
   * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
   * match them.
   */
  private static final String  EXTRA_FILENAME            = "com.almevio.straykids.PlaylistManager.extra.FILENAME";
  private static final String  EXTRA_MAX_AGE_MILLISECS   = "com.almevio.straykids.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String  EXTRA_PLAYLIST_ID         = "com.almevio.straykids.PlaylistManager.extra.PLAYLIST_ID";
  private static final String  EXTRA_TITLES_RES_ID       = "com.almevio.straykids.PlaylistManager.extra.TITLES_RES_ID";
  private static final String  EXTRA_DESCRIPTIONS_RES_ID = "com.almevio.straykids.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String  EXTRA_TRACK_TYPES_RES_ID  = "com.almevio.straykids.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String  EXTRA_FILES_RES_ID        = "com.almevio.straykids.PlaylistManager.extra.FILES_RES_ID";
  private static final String  EXTRA_STATUS              = "com.almevio.straykids.PlaylistManager.extra.STATUS";
  private static final String  EXTRA_SAVE_AFTER_EXPANDING = "com.almevio.straykids.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Preferences file and key holding the status name; setStatus writes it and readStatus reads it,
   * so it outlives the service instance.
   */
  static final String          PREF_NAME                 = "com.almevio.straykids.Audio508005.PlaylistManager";
  static final String          PREF_STATUS_KEY           = "STATUS";

  /**
   * Set in onCreate and used for every broadcast this service sends.
   */
  private LocalBroadcastManager broadcaster;

  // Volatile variables are all used across threads.
  private volatile Playlist.PlaylistLoader playlistFile;
  /**
   * Created per expand request; onStartCommand and onDestroy read it on the main thread to cancel
   * a running expansion.
   */
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Mirror of the last setStatus value; broadcastError and the not-loaded broadcast report this
   * field.
   */
  private volatile PlaylistStatus      status    = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a cancel intent; nothing in this class clears it.
   */
  private volatile boolean     cancelled = false;

  /**
   * Static so it outlives each service instance; expand and save requests act on it, and outside
   * code reads or replaces it through the accessors at the end.
   */
  private static Playlist      currentPlaylist;

  /**
   * Prefix shared by every ACTION_ and BROADCAST_ constant above.
   */
  public static String getActionPrefix()
  {
    return "com.almevio.straykids.Audio508005.PlaylistManager.";
  }

  // Convenience method for starting load of a file from outside this class.
  static Intent createLoadIntent(Context context, String filename)
  {
    // Explicit intent aimed at this service. A max age of 0 turns off the age check in
    // loadPlaylist, so any readable file is accepted whatever its timestamp.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio508005_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }

  // Convenience method for checking status from outside this class.
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences statusPrefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    if (statusPrefs != null && statusPrefs.contains(PREF_STATUS_KEY))
    {
      // valueOf throws IllegalArgumentException for an unknown name, so renaming or removing a
      // PlaylistStatus constant makes previously stored values fail here.
      result = PlaylistStatus.valueOf(statusPrefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  // Convenience methods for determining whether playlist manager is busy doing something.
  static boolean isExpanding(ContextWrapper context)
  {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }
  /**
   * These read the persisted status, not the field, so they work from any component without a
   * reference to the service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING)  || (status == PlaylistStatus.EXPANDING);
  }

  public Audio508005_PlaylistManager() {
    // The name passed to IntentService names its worker thread.
    super("Audio508005_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Check for cancellation intents so we don't have to wait until they reach head of queue.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      // Runs on the main thread while the worker may be blocked in load or expand; the flag and
      // the loader state are what the worker checks afterwards.
      cancelled = true;
      if (playlistFile != null)
      {
        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null)
      {
        expander.cancel();
      }
      // The cancel intent still goes to super below, so it is also queued and reaches
      // onHandleIntent, where it does nothing.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // LOADING is persisted before the read starts, so isLoadingOrExpanding reports busy during
        // it.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Get max age from the intent if present, otherwise default to 24 hours.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        // A null or empty filename creates no loader and ends in ERROR_LOADING with an error
        // broadcast.
        if (filename != null && ! "".equals(filename))
        {
          Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

          // Cancellation is checked only after loadPlaylist returns, so a playlist built by a
          // cancelled request is discarded and currentPlaylist stays as it was.
          if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if ((expander != null) && expander.isCancelled())
          {
            // An expander left over from an earlier, cancelled expand request also makes this load
            // report CANCELLED_LOADING.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            if (newPlaylist != null)
            {
              // Broadcast only if we were successful.
              if (newPlaylist != null)
              {
                Intent internalIntent = new Intent();
                internalIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                internalIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // currentPlaylist is replaced only by a load that succeeded and was not cancelled.
                currentPlaylist = newPlaylist;
                internalIntent.putExtra(EXTRA_FILENAME, filename);
                internalIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcaster.sendBroadcast(internalIntent);
              }
            }
            else
            {
              // Not an error broadcast; it carries the status loadPlaylist left behind, for
              // example STALE when the file was older than maxAgeMillis.
              Intent internalIntent = new Intent();
              internalIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              internalIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
              internalIntent.putExtra(EXTRA_STATUS, status.name());
              internalIntent.putExtra(EXTRA_FILENAME, filename);
              broadcaster.sendBroadcast(internalIntent);
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = currentPlaylist;
        String playlistId = null;
        String filename = null;
        Playlist newPlaylist = null;
        boolean saveWhenDone = false;

        if (playlist != null)
        {
          playlistId = playlist.id;

          // Missing ids default to 0, and getStringArray throws Resources.NotFoundException for an
          // id it cannot find, so callers must supply all four arrays.
          int filesId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          filename  = intent.getStringExtra(EXTRA_FILENAME);
          // Example: filename "list" with the flag true gives a save. A missing filename is null,
          // which "".equals rejects, so the flag decides, and savePlaylist then reports
          // ERROR_SAVING for the null name.
          saveWhenDone = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // Expand the playlist from the file, title, description and track type resource arrays.
          if (cancelled)
          {
            // A cancel that arrived before expansion starts returns here without creating an
            // expander.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Stored in the field before expanding so that onStartCommand can cancel it
              // mid-expansion.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
              if (expander != null)
              {
                String[] fileUrls     = resources.getStringArray(filesId);
                String[] titles       = resources.getStringArray(titlesId);
                String[] descriptions = resources.getStringArray(descriptionsId);
                String[] trackTypes   = resources.getStringArray(trackTypesId);

                // Copies the current playlist's load, shuffle and repeat modes onto the expander
                // before it runs.
                expander.loadMode = playlist.loadMode;
                expander.shuffleMode = playlist.shuffleMode;
                expander.repeatMode = playlist.repeatMode;

                // Expansion and build both run on the worker thread; the arrays are passed as
                // files, titles, descriptions, track types.
                newPlaylist = expander.expand(fileUrls, titles, descriptions, trackTypes).build();
              }
            }
          }
        }

        // Cancellation is tested first, so a cancelled expansion reports CANCELLED_EXPANDING
        // whatever expand returned.
        if ((playlist != null) && (expander != null) && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (newPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is passed the playlist read at the start of this request; currentPlaylist
          // is only replaced after this call.
          AudioService.onPlaylistExpanded(playlist);

          // Broadcast only if we were successful.
          if (newPlaylist != null)
          {
            Intent internalIntent = new Intent();
            internalIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            internalIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = newPlaylist;
            internalIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcaster.sendBroadcast(internalIntent);
          }
          // Chain off to saving the playlist if a filename was specified for the purpose.
          if (saveWhenDone)
          {
            // savePlaylist moves the status on to SAVING and then to SAVED or ERROR_SAVING.
            savePlaylist(newPlaylist, filename);
            // Note this leaves us sitting in state SAVING (or ERROR_SAVING) until saving completes.
          }
          // Otherwise, we're done; in the EXPANDED state.
        }
        else
        {
          // Reached when there was no current playlist, no Resources, or expand produced nothing.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // SAVING is set before savePlaylist validates its arguments; a null playlist or filename
        // then switches it to ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // This does nothing in the worker thread.
      }
    }
  }

  @Override
  public void onDestroy()
  {
    // Stop any loading or expanding still in progress when the service is destroyed.

    if (status != PlaylistStatus.SAVING)
    { // Leave a save in progress to finish.
      // The loader is cancelled by setting its state directly, the same way onStartCommand does.
      if ((playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending()))
      {
        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // The expander is cancelled whatever the status, unlike the loader above.
    if ((expander != null) && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Returns the built playlist only when the read succeeded, was not cancelled, and the file
   * timestamp is within maxAgeMillis; otherwise returns null with the status explaining why.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist result = null;

    // Stored in the field before load so a cancel can reach this loader during the read.
    playlistFile = new Playlist.PlaylistLoader();
    if ((playlistFile != null))
    {
      try
      {
        long now = System.currentTimeMillis();
        playlistFile.load(this, filename);

        // A cancelled read returns null and leaves status as the caller set it (LOADING); a failed
        // read returns null with ERROR_LOADING.
        if (playlistFile.isCancelled() || playlistFile.hasFailed())
        {
          if (! playlistFile.isCancelled())
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
        else if ((maxAgeMillis <= 0) || (((now - playlistFile.timestamp) >= 0) && ((now - playlistFile.timestamp) <= maxAgeMillis)))
        {
          // Age example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
          // the age is too large and the status becomes STALE. A timestamp after now gives a
          // negative age and is also STALE. maxAgeMillis of 0 or less accepts any timestamp.
          result = playlistFile.build(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent checks for cancellation, so it may see a
          // playlist that the caller then discards.
          AudioService.onPlaylistLoaded(result);
        }
        else
        {
          setStatus(PlaylistStatus.STALE);
        }
      }
      catch(FileNotFoundException e)
      {
        // FileNotFoundException is caught before its parent IOException, so a missing file gives
        // NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean error = false;

    // A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
    // error broadcast.
    if ((playlist == null) || (filename == null) || ("".equals(filename)) )
    {
      error = true;
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so a later cancel from onStartCommand targets this save loader;
      // onDestroy skips it while the status is SAVING.
      playlistFile = new Playlist.PlaylistLoader(playlist);
      if (playlistFile == null)
      {
        return;
      }
      else
      {
        try
        {
          playlistFile.save(this, filename);
          // SAVED is stored before the broadcast, so receivers that call readStatus see it.
          setStatus(PlaylistStatus.SAVED);

          Intent internalIntent = new Intent();
          internalIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
          internalIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(internalIntent);
        }
        catch(IOException e)
        {
          error = true;
          e.printStackTrace();
        }
      }
    }
    if (error)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit writes synchronously, blocking the worker until the value is stored, so readStatus
   * elsewhere sees the new status as soon as this returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences statusPrefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    SharedPreferences.Editor editor = null;

    if (statusPrefs != null)
    {
      editor = statusPrefs.edit();
      if (editor != null)
      {
        editor.putString(PREF_STATUS_KEY, status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId)
  {
    // The status extra is the field at call time, so every caller sets the status first; for
    // example a failed expand sends ERROR_EXPANDING plus the playlist id and no filename.
    Intent internalIntent = new Intent();
    internalIntent.setAction(BROADCAST_ERROR);
    internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
    internalIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      internalIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      internalIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(internalIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  /**
   * Lets outside code replace the playlist that later expand and save requests act on.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
}
