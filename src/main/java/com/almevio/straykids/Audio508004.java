/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound player service and a bound cache service from the music controls, the row clicks
 * and the row context menus. onCreate either builds the playlist straight from track resources or
 * asks the playlist manager service to load or expand it. The manager's LOADED and EXPANDED
 * broadcasts then replace the playlist field and push it into the player service. onStart binds
 * both services and registers four local receivers, and onStop undoes all of that. Player
 * broadcasts update the seek bar, title and play or pause buttons only while isPlayingThisPlaylist
 * holds, and cache broadcasts restart a background CacheSyncTask that reconciles each row's cache
 * status. The playlist field, audioService and audioCacheService are shared by all these paths,
 * and code that touches the service checks for null because the bindings arrive asynchronously
 * after onStart.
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
import android.content.res.AssetFileDescriptor;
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
 * The activity serves as the click listener for the control buttons, and as the PlaylistAdapter's
 * row-click and context-menu listener; refreshAdapter passes this for all three roles.
 */
public class Audio508004 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled = true;

  /**
   * Shared by every instance because it is static; isParentReachable asks it whether the parent
   * screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  // System services
  private LocalBroadcastManager localBroadcastManager;

  // Playlists
  private Playlist playlist;

  // Broadcast receivers
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * The receivers registered in onStart. A null field means that receiver is not registered, so
   * onStart registers only the null ones and onStop nulls each one after unregistering it.
   */
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;

  // Services
  private AudioService audioService;
  /**
   * Set by cacheConnection once the cache service binds, and null until then. The download, delete
   * and download-and-play menu actions fall back to starting AudioCacheService with an intent
   * while it is null.
   */
  private AudioCacheService audioCacheService;
  /**
   * At most one sync is kept. startCacheSync cancels the previous task before starting a new one,
   * and onStop cancels the running one.
   */
  private CacheSyncTask cacheSyncTask;

  // Service binding state
  private boolean serviceBound = false;
  /**
   * Set before each bindService call so that onStart and playTrack do not bind twice. onStop
   * unbinds when either this flag or serviceBound is set, so a binding that was requested but
   * never connected is still released.
   */
  private boolean serviceBindRequested = false;
  /**
   * onStart stores the result of bindService here, so a failed bind leaves it false and the next
   * onStart tries again.
   */
  private boolean cacheBound;
  private AudioCacheListener pendingBinding;

  // Auto-play
  private int autoPlayTrack = -1;

  /**
   * Holds the menu's refresh item only while refreshNeeded is true and the options menu exists. A
   * null value makes showRefreshProgress defer the spinner instead of showing it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
   * expandable and is saved across recreation under "NeedRefreshAction".
   */
  private boolean refreshNeeded;
  /**
   * True means the refresh progress should appear as soon as the refresh item exists.
   * onCreateOptionsMenu checks it, and it is saved under "StartProgressWhenActionReady".
   */
  private boolean refreshInProgress;

  /**
   * The request code that setAsSound uses for the sound being set: 1 ringtone, 2 notification, 3
   * alarm, -1 none. Together with pendingTrackIndex it carries the choice across the permission
   * dialogs and the settings screen.
   */
  private int pendingRequestCode = -1;
  /**
   * The playlist position of the track the pending sound request applies to, or -1.
   * onRequestPermissionsResult and onActivityResult read it to finish the request.
   */
  private int pendingTrackIndex = -1;
  /**
   * onRetainCustomNonConfigurationInstance sets this to true and onPause sets it back to false.
   */
  private boolean retainingInstance;
  /**
   * Filled from the default display's rotation in onCreate; it stays -1 when no display is
   * returned.
   */
  private int rotationAngle = -1;
  /**
   * Controls the Share entry in the row context menu; shareMenuEnabled controls the toolbar share
   * item.
   */
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * The value -1 means unset; onCreate replaces it with ColorNames.getDefault. The share actions
   * use its ColorNames name as fallback text when no track title can be built.
   */
  int accentColor = -1;

  // Track info
  boolean showingTrackInfo;
  /**
   * The track whose info is being fetched for the progress dialog (id 3). It is parcelled in
   * onSaveInstanceState, and while it is non-null onCreate loads the playlist with a max age of 0.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * The running metadata loader. The progress dialog's cancel listener and onDestroy cancel it;
   * showTrackInfo and resetTrackInfo drop the reference once a result is ready.
   */
  LoadTask trackInfoTask;
  /**
   * These track info strings are what onPrepareDialog shows in the info dialog (id 2). An empty or
   * null string hides that section's heading, line and text. All of them survive recreation
   * through the saved instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The vertical scroll of the info dialog's ScrollView. It is read in onSaveInstanceState while
   * the dialog is showing, restored by onPrepareDialog, and reset to 0 for each new result.
   */
  int trackInfoScrollY;
  /**
   * Inflated by onCreateDialog for id 2. onPrepareDialog fills its fields and onSaveInstanceState
   * reads its scroll position from it.
   */
  private View trackInfoView;
  /**
   * Uri of the last stream whose status page could not be fetched or read; saved under "LastBad7Html".
   */
  volatile String lastBadHtml;

  /** True if playlist needs to be re-expanded when activity returns to UI. */
  private boolean playlistExpandable;

  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Mirrors the last text given to setTrackTitle, even when the title view is missing. Several
   * paths compare it with the no_track string so they only overwrite the placeholder, and it is
   * saved under "StatusText".
   */
  private String statusText;

  /** True if auto-play needs to be started once the playlist is ready. */
  private boolean autoPlayPending;

  /** Color for normal text and icons. */
  private int normalColor = -536870913;

  /** Color for shuffle and repeat indicators. */
  private int activeColor = -536870913;

  /** Background color of the music controls. */
  private int toolbarColor;

  /**
   * Created with no arguments during construction, so it posts to the thread that built the
   * activity. showTrackInfo and onPrepareDialog use it to run dialog work from loader callbacks.
   */
  private final Handler handler = new Handler();

  /**
   * Set in onCreate. The receivers, playTrack and the cache sync call recyclerView.getAdapter()
   * directly, so they rely on onCreate having run.
   */
  protected RecyclerView recyclerView;

  /**
   * The list's LinearLayoutManager. savePlaybackState reads the first fully visible row from it,
   * and refreshAdapter scrolls back to that row.
   */
  protected LinearLayoutManager layoutManager;

  /**
   * A single reused Toast, so that quick successive shuffle or repeat messages replace the text of
   * the one toast instead of queueing new ones.
   */
  private Toast toast = null;

  /** True if Ringtone menu option should be enabled. */
  private boolean ringtoneEnabled = true;

  /** True if Notification sound menu option should be enabled. */
  private boolean notificationSoundEnabled = true;

  /** True if Alarm sound menu option should be enabled. */
  private boolean alarmSoundEnabled = true;

  /**
   * These control views are looked up lazily by the setters that use them. onStop and playTrack
   * null titleView, and onStop nulls seekBar, so the next use fetches the current view again.
   */
  private ImageButton pauseButton;
  private ImageButton playButton;
  private TextView titleView;
  private SeekBar seekBar;
  private TextView totalTimeView;
  private TextView currentTimeView;

  /**
   * The visibility the next blink tick applies to the current time label; each tick flips it.
   */
  private boolean blinkState = false;

  /**
   * Inner class:  AudioCacheServiceReceiver handles broadcast messages from the audio cache service.
   */

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Redraw the rows on every cache broadcast; a status change comes from the sync itself
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
      // Only LOADED, DOWNLOADED and DELETED restart the sync. STATUS_CHANGE only redraws the rows,
      // because the statuses it reports are the ones the sync task writes.
      if (!"com.almevio.straykids.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction()))
      {
        startCacheSync();
      }
    }
  }

  /**
   * Syncs the rows' cache state in the background, cancelling a sync still running.
   */
  private void startCacheSync()
  {
    if (cacheSyncTask != null)
    {
      // cancel(true) makes isCancelled() true, which ends the row loop of the old task early and
      // stops its onPostExecute from notifying the adapter.
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    // The activity is assigned before execute() because doInBackground reads the playlist, the
    // player service and the cache service through it on the worker thread.
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }



  /**
   * Inner class: SetRingtoneReceiver handles broadcast messages from the ringtone service.
   */

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.almevio.straykids.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.almevio.straykids.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Inner class: PlaylistManagerReceiver handles broadcast messages from the playlist manager.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // A stored playlist was loaded. The new instance takes the modes the user has chosen, takes
      // over the service's current track, and is saved back to storage.
      if ("com.almevio.straykids.Audio508004.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean active = false;
        if (audioService != null)
        {
          // Computed before the playlist field is replaced, because isSameAs() has to compare the
          // service playlist with the old instance. A service with no playlist counts as active,
          // so the fresh list is handed to it.
          active = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
        }
        // The modes are read from the preferences before the field is replaced, so the loaded
        // playlist keeps the user's current shuffle and repeat choices rather than the ones it was
        // stored with.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist updatedPlaylist = Audio508004_PlaylistManager.getCurrentPlaylist();
        if (updatedPlaylist != null)
        {
          playlist = updatedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncPlaylist runs before refreshAdapter so that the current index taken from the
          // service is already set when the rows are redrawn and the playing track is highlighted.
          syncPlaylist(playlist);
          refreshAdapter();
          refreshIndicators();
          savePlaylist();
          if (active)
          {
            // Only a service that was playing the old instance, or had no playlist, is switched to
            // the new one. A service playing another screen's playlist keeps it.
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
          }
          refreshPlaybackUi();
          // Handle pause state
          if (audioService != null && isPlayingThisPlaylist())
          {
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
              // The time label starts blinking again when the service is paused on this playlist,
              // because the redraw above does not restart the blink timer.
              pauseBlinking();
            }
          }
        }
      }
      else if ("com.almevio.straykids.Audio508004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // When the manager reports that no stored playlist was loaded, the activity rebuilds it
        // from the track resources. That raises the refresh progress until EXPANDED or an
        // expanding error arrives.
        expandPlaylist();
      }
      else if ("com.almevio.straykids.Audio508004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // This branch does the same as LOADED but does not save here, because expandPlaylist
        // already asks the manager to save after expanding. It also ends the refresh progress.
        boolean active = false;
        if (audioService != null)
        {
          active = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist updatedPlaylist = Audio508004_PlaylistManager.getCurrentPlaylist();
        if (updatedPlaylist != null)
        {
          playlist = updatedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          refreshAdapter();
          refreshIndicators();
          if (active)
          {
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
          }
        }
        // The progress is hidden even when no playlist came back, so a failed expansion does not
        // leave the spinner running.
        hideRefreshProgress();
      }
      else if ("com.almevio.straykids.Audio508004.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.almevio.straykids.Audio508004.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusText = intent.getStringExtra("com.almevio.straykids.PlaylistManager.extra.STATUS");
        if (statusText != null)
        {
          // Enum valueOf throws IllegalArgumentException for any text that is not a PlaylistStatus
          // constant name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status)
          {
            case ERROR_SAVING:
              break;

            case ERROR_LOADING:
              break;

            // Only expanding errors hide the progress, because expandPlaylist is the only path
            // that shows it.
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
          }
        }
      }
    }
  }

  /**
   * Inner class:  AudioServiceReceiver handles broadcast messages from the audio service.
   */

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingThisPlaylist())
      {
        // Service is playing a different playlist, ignore
        return;
      }

      if ("com.almevio.straykids.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.almevio.straykids.extra.STATE");
        intent.getIntExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
        // The STATE extra must be a PlaybackState constant name; a missing extra (null) or an
        // unknown name makes valueOf throw.
        AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
        switch (playerState)
        {
          // A new track is being prepared. Its title is shown and the button shows pause ahead of
          // actual playback; the progress restarts from zero.
          case Preparing:
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);    // Will show "Pause" instead of "Play"
            stopBlinking();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          case Playing:
            // refreshPlaybackUi sets the seek bar maximum to the track's duration and starts the
            // once-a-second progress updates.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);    // Will show "Pause" instead of "Play"
            stopBlinking();
            break;

          case Stopped:
            // On a stop the progress resets. A title other than the no_track placeholder is
            // blanked rather than left showing the finished track.
            resetPlaybackUi();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;

          case Paused:
            updatePlayPauseButtons(false);  // Will show "Play" instead of "Pause"
            // While paused, the current time blinks through blinkTask until a state change calls
            // stopBlinking.
            pauseBlinking();
            break;
        }
        // Update list
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.almevio.straykids.broadcast.POSITION_CHANGED".equals(action))
      {
        // Update progress
        if (seekBar != null)
        {
          // A missing extra counts as position 0, which also shows the time "0:00".
          int seek = intent.getIntExtra("com.almevio.straykids.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seek);
          setCurrentTime(TimeFormatter.format(seek));
        }
      }
      else if ("com.almevio.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.almevio.straykids.extra.NOW_PLAYING_TEXT");
        // An empty or missing text falls back to the no_track placeholder.
        if (text == null || text.length() == 0)
        {
          text = getString(R.string.no_track);
        }
        else if (audioService != null &&
                 audioService.getState() == AudioService.PlaybackState.Stopped &&
                 statusText != null &&
                 !statusText.equals(getString(R.string.no_track)))
        {
          // Keep the title cleared once playback has stopped
          text = "";
        }
        setTrackTitle(text);
      }
      else if ("com.almevio.straykids.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.almevio.straykids.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.almevio.straykids.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          // An error message replaces the title; an error without a message leaves the title as it
          // was.
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The service reference comes through the binder. The null checks on audioService below
      // allow for get() returning null.
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      serviceBound = true;

      // The controls are refreshed first so they match the service's state before the playlists
      // are reconciled.
      refreshPlaybackUi();

      if (audioService != null &&
          isPlayingThisPlaylist())
      {
        if (audioService.getState() == AudioService.PlaybackState.Paused)
        {
          pauseBlinking();
        }
      }

      // Set activity's playlist to match the active playlist in the service
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0)
        {
          // Service has no playlist, make the activity playlist active
          audioService.setPlaylist(playlist);
          audioService.pendingSeekPosition = 0;
          audioService.setResumePlayback(false);
        }
        else
        {
          if (playlist.isSameAs(servicePlaylist))
          {
            // Activity playlist is active, use the service's instance
            playlist = servicePlaylist;
            audioService.pendingSeekPosition = 0;
            audioService.setResumePlayback(false);

            // Refresh list adapter so current track is highlighted properly
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }

          }
        }
        // An explicit track from the launching intent takes precedence over a generic pending
        // auto-play. Both flags are cleared so auto-play runs only once. An explicit track uses
        // the same player-state check as refreshAdapter.
        if (autoPlayTrack >= 0)
        {
          // The requested track starts only if the service is stopped, or paused on another
          // playlist. For example, a service paused on this playlist, or playing any playlist,
          // keeps its track.
          if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist()))
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          // A pending generic auto-play starts the first track here.
          playTrack(0);
          autoPlayPending = false;
        }
      }

      refreshIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheBound = true;

      // Set cache files
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.checkCache("Audio508004_cache.dat");
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      pendingBinding = null;
    }
  };

  /**
   * Blinks the current time while playback is paused.
   */

  private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
        blinkState = !blinkState;
      }
    }
  });

  /**
   * Updates the seek bar and current time while playing.
   */

  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getCurrentPosition();
          // A position of -1 (no position known) shows "0:00" instead of a formatted time.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Stops blinking time and restores visible state.
   */

  private void stopBlinking()
  {
    // Blinking is stopped only when the time view is known, so the label is not left hidden after
    // the timer stops.
    if (blinkTask != null && currentTimeView != null)
    {
      blinkTask.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Starts blinking the time while paused.
   */

  private void pauseBlinking()
  {
    if (blinkTask != null)
    {
      blinkTask.start();
    }
  }

  /**
   * Builds the "listening to" share text. For example, title "T", artist "A" and year "Y" give "T
   * (A, Y)", and a remote item appends a space and its uri. With no title the uri alone is used,
   * and a null item yields the template with an empty string.
   */
  private String buildTrackTitle(AudioItem item)
  {
    String musicTitle = "";
    if (item != null)
    {
      if (item.title != null && item.title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        musicTitle = item.title;
        // The parenthesis is added only when at least one of artist, album or year is non-empty,
        // and the present parts are joined with ", " in that order.
        if (haveArtist || haveAlbum || haveYear)
        {
          musicTitle += " (";
          if (haveArtist)
          {
            musicTitle += artist;
            if (haveAlbum)
            {
              musicTitle += ", " + album;
              if (haveYear)
              {
                musicTitle += ", " + year;
              }
            }
            else if (haveYear)
            {
              musicTitle += ", " + year;
            }
          }
          else if (haveAlbum)
          {
            musicTitle += album;
            if (haveYear)
            {
              musicTitle += ", " + year;
            }
          }
          else if (haveYear)
          {
            musicTitle += year;
          }
          musicTitle += ")";
        }
        if (item.isRemote())
        {
          if (musicTitle.length() > 0)
          {
            musicTitle += " ";
          }
          musicTitle += item.uri;
        }
      }
      else if (item.uri != null && item.uri.length() > 0)
      {
        musicTitle = item.uri;
      }
    }
    String listeningToText = getString(R.string.listening_to, musicTitle);
    return listeningToText;
  }

  /**
   * Creates a name for the analytics event.
   */
  private static String buildEventName()
  {
    // Returns the lowercased type name joined to "_event", that is "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Gets a user-friendly name for a ringtone type.
   *
   * @return Name of ringtone type.
   */
  private String getTypeName(int ringtoneType)
  {
    // Gives the label shown in toasts for a RingtoneManager type. Every caller passes one of the
    // three types handled here; any other value throws.
    String typeName;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return typeName;
  }

  /**
   * Sets the ringtone, notification or alarm sound, asking for storage permission first if needed.
   */

  private void setAsSound(int requestCode, int position)
  {
    // The request is stored first, so the rationale dialog, onRequestPermissionsResult and the
    // settings screen result can all finish it later.
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // If the user has declined the storage permission before, an explanation dialog comes first.
      // OK then requests the permission with the stored code, and Cancel or dismissal forgets the
      // request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio508004.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio508004.this,
                                                  new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  pendingRequestCode);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(message, listener, cancelListener);
      }
      else
      {
        // The permission request uses the same code (1, 2 or 3), so onRequestPermissionsResult
        // knows which sound to set once access is granted.
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
      return;
    }

    // Request codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
    // nothing but still clears the pending request.
    switch (requestCode)
    {
      case 1:
        startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        startSetRingtone(position, RingtoneManager.TYPE_ALARM);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Shows a dialog with OK and Cancel buttons.
   */

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener)
  {
    // One listener handles both buttons and tells them apart by the button constant; the cancel
    // listener covers back-press or an outside tap.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Plays the given track.
   *
   * @param position Position of track in playlist.
   */

  private void playTrack(int position)
  {
    // Set playlist current position to given track
    if (playlist != null)
    {
      // The index is set on the playlist first. The service receives it along with the playlist,
      // and the intent also carries it as TRACK_INDEX.
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    // Without an adapter or a row at that position, or without a bound service, nothing is played.
    AudioItem currentItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
    if (currentItem != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.pendingSeekPosition = 0;
      audioService.setResumePlayback(false);

      // The play action comes from the service itself, so the intent targets whatever service
      // class is bound.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.almevio.straykids.extra.TRACK_INDEX", position);
      startService(intent);

      // The title view is dropped so the next setTrackTitle looks it up again.
      titleView = null;

      // When the binding has not been established, the same play intent is used to bind.
      // onServiceConnected then refreshes the controls; otherwise they refresh at once.
      if (!serviceBound)
      {
        // Bind to service
        serviceBindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        // Song is about to be playing, update UI state
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Loads the stored playlist in the background.
   */

  private void loadPlaylist(long maxAge)
  {
    // Asks the playlist manager to read the stored playlist file, giving it the max age in
    // milliseconds. The answer comes as a LOADED or NOT_LOADED broadcast to
    // PlaylistManagerReceiver.
    Intent intent = new Intent("com.almevio.straykids.Audio508004.PlaylistManager.action.LOAD", null, this,
                               Audio508004_PlaylistManager.class);
    intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", "Audio508004_playlist.json");
    intent.putExtra("com.almevio.straykids.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Expands the track lists into the actual playlist.
   */

  private void expandPlaylist()
  {
    // Expand playlist in background
    Intent intent = new Intent("com.almevio.straykids.Audio508004.PlaylistManager.action.EXPAND", null,
                               getApplicationContext(), Audio508004_PlaylistManager.class);

    // A playlist with the folder, modes and id but no tracks is set as the manager's current
    // playlist before the service starts. The resource arrays for the tracks travel in the intent
    // extras.
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.folder = "Audio508004/playlist_948402_495624_508004";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio508004_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILES_RES_ID", R.array.Audio508004_track_files);
    intent.putExtra("com.almevio.straykids.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio508004_track_titles);
    intent.putExtra("com.almevio.straykids.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio508004_track_descriptions);
    intent.putExtra("com.almevio.straykids.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio508004_track_types);

    intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", "Audio508004_playlist.json");

    // Asks the manager to store the result after expanding, which is why the EXPANDED branch of
    // the receiver does not save.
    intent.putExtra("com.almevio.straykids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Shows the "refresh" progress, or remembers to show it once the menu item exists.
   */

  private void showRefreshProgress()
  {
    // If the options menu does not exist yet, only the flag is set, and onCreateOptionsMenu calls
    // this again once it has found the refresh item.
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshInProgress = false;
    }
    else
    {
      refreshInProgress = true;
    }
  }

  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // The flag is cleared even without a menu item, so a later menu creation does not restart the
    // spinner.
    refreshInProgress = false;
  }

  /**
   * Sets the shuffle and repeat indicators from the stored modes.
   */

  private void refreshIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * The stored REPEAT_MODE preference wins and defaults to OFF when absent. Enum valueOf throws if
   * a stored name is not a RepeatMode constant. The playlist or the service supplies the mode only
   * when the preferences are null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null)
    {
      if (playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        repeatMode = audioService.getRepeatMode();
      }
      else
      {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                                                 Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  //region UI

  /**
   * Applies the given color to the music controls.
   *
   * @param color The color for the controls, or -1 to use the toolbar theme.
   */

  private void applyThemeColors(int color)
  {
    // Get text color from the toolbar theme (or use the given color)
    if (color == -1)
    {
      // With -1, the color comes from the toolbar theme's primary color. If no toolbar theme
      // attribute resolves, normalColor keeps its current value.
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
        normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
      }
    }
    else
    {
      normalColor = color;
    }
    // activeColor starts equal to normalColor and is replaced by ThemeUtils.getInactiveColor when
    // a toolbar theme exists. The shuffle and repeat indicators use it when their mode is off.
    activeColor = normalColor;
    int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0)
    {
      activeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), normalColor);
    }

    // Set color for buttons
    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null)
    {
      playIcon.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null)
    {
      pauseIcon.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    // Set color for track title
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
    {
      titleView.setTextColor(normalColor);
    }

    // Set color for current time
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
    {
      currentTimeView.setTextColor(normalColor);
    }

    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView)findViewById(R.id.time_total);
    if (totalView != null)
    {
      totalView.setTextColor(normalColor);
    }
  }

  /**
   * Shows current song and status line.
   */

  private void refreshPlaybackUi()
  {
    // Set progress to match playing state
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    // The seek bar is looked up again each time because onStop nulls it. Without a seek bar in the
    // layout, nothing here is updated.
    if (seekBar != null)
    {
      // The controls come alive only when the service is playing this activity's playlist; in
      // every other case they are reset to the placeholder state below.
      if (audioService != null && isPlayingThisPlaylist())
      {
        // Configure seekbar and track info state
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          // The seek bar maximum is the track duration, so progress values and positions share the
          // same units.
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when it is missing or still the placeholder, so an error
          // message or a blanked title set by a broadcast stays.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int currentPosition = audioService.getCurrentPosition();
          String timeText;
          // A position of -1 (unknown) shows as progress 0 and "0:00"; a duration of -1 is
          // likewise shown as "0:00".
          if (currentPosition != -1)
          {
            seekBar.setProgress(currentPosition);
            timeText = TimeFormatter.format(currentPosition);
          }
          else
          {
            seekBar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTime(timeText);

          int totalTime = audioService.getDuration();
          timeText = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
          setTotalTime(timeText);

          if (audioService.isPlaying())
          {
            // Start progress updates after a short delay
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          // No track, reset progress to zero
          seekBar.setProgress(0);
        }
        // A user drag seeks the service only while it plays this playlist; otherwise just the time
        // label follows the thumb. Changes made by code pass fromUser false and are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null)
            {
              if (isPlayingThisPlaylist())
              {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        // The other case covers no service or another playlist: the seek bar is disabled, the
        // times are zeroed, the placeholder is shown and the row highlight is cleared.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        // Update list to no longer show active track
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Resets the seek bar and current time.
   */

  private void resetPlaybackUi()
  {
    // The seek bar may have been nulled by onStop, so it is looked up again before being zeroed.
    if (seekBar == null)
    {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Sets text in the track title label.
   *
   * @param text Text to set.
   */
  private void setTrackTitle(String text)
  {
    // The text is recorded before the view lookup, so it is kept and saved even when the title
    // view is not inflated.
    statusText = text;
    if (titleView == null)
    {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null)
    {
      titleView.setText(text);
    }
  }

  /**
   * Refreshes playlist display.
   */

  private void refreshAdapter()
  {
    if (recyclerView == null)
    {
      return;
    }

    // The adapter is created the first time with this activity as all three listeners and the row
    // layout. Later calls only swap in the current playlist.
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio508004));
    }
    else
    {
      PlaylistAdapter audioListAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (audioListAdapter != null)
      {
        audioListAdapter.setPlaylist(playlist);
      }
    }

    // Scroll to previous position
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    // Scrolls back to the row saved as "listIndex" by savePlaybackState. These are the
    // activity-private preferences, separate from the shared mode preferences of getPrefs.
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Handle auto-play
    if (playlist != null && audioService != null)
    {
      // The auto-play rules match onServiceConnected: play only if the service is stopped or
      // paused on another playlist. For example, a paused service on this same playlist is left
      // alone, but both flags are still cleared so the request is not retried.
      if (autoPlayTrack >= 0)
      {
        boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist))
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending)
      {
        boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist))
        {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Sets the total time label.
   */
  private void setTotalTime(String time)
  {
    // Find total time view in case it hasn't been set yet
    if (totalTimeView == null)
    {
      // The view is looked up lazily, so calls made before the controls are inflated are ignored.
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    if (totalTimeView != null)
    {
      totalTimeView.setText(time);
    }
  }

  /**
   * Sets the current time label.
   */
  private void setCurrentTime(String time)
  {
    // Find current time view in case it hasn't been set yet
    if (currentTimeView == null)
    {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null)
    {
      currentTimeView.setText(time);
    }
  }

  /**
   * Shows the pause button while this playlist is playing, otherwise the play button.
   */

  private void updatePlayPauseButtons(boolean playing)
  {
    // The pause button is shown only when playing and the service plays this playlist. Otherwise
    // play is shown, and exactly one of the two buttons is visible.
    boolean showPause = playing && isPlayingThisPlaylist();

    // Pause/play button
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }

  }

  /**
   * Checks that the given address is not the last one that failed.
   */
  private boolean hasNewHtml(String url)
  {
    // A null address counts as not new. onPrepareDialog uses this to skip fetching again from the
    // last address that failed and to show empty info instead.
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Asks the user for permission to write system settings.  If permission is granted, the requested
   * action is completed in onActivityResult.
   *
   * @param requestCode
   * @param position
   */
  private void requestWriteSettingsPermission(final int requestCode, final int position)
  {
    // The request is stored before the dialog opens. OK opens the system screen for writing
    // settings for this package with request code 26 + 24, which onActivityResult matches; Cancel
    // or dismissal forgets the request.
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.almevio.straykids"));
            startActivityForResult(intent, 26 + 24);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
  }

  /**
   * Shows the track info dialog once the metadata has been fetched.
   */

  void showTrackInfo(final AudioItem item, final TrackInfo metrics)
  {
    // The request fields are cleared at once, so onSaveInstanceState stops saving a request that
    // already has its answer.
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (handler != null)
    {
      // The dialog work is posted to the handler's thread. It removes the progress dialog (id 3),
      // fills the fields, resets the scroll and shows the info dialog (id 2), which
      // onPrepareDialog then fills.
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);
          showTrackInfoText(item, metrics);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Updates details text for track info dialog.
   *
   * @param item
   * @param metrics
   */

  private void showTrackInfoText(AudioItem item, TrackInfo metrics)
  {
    // Status metadata is used only when metrics is neither null nor the TrackInfo.empty()
    // reference. Artist, album and year are cleared in both cases, so those sections stay hidden
    // for this kind of result.
    if (metrics != null && metrics != TrackInfo.empty())
    {
      // Shoutcast metadata
      String sep = System.getProperty("line.separator");
      String title = item.title;
      if (metrics.getSongTitle().length() > 0)
      {
        // A non-empty song title is added below the item title after a blank line, made of two
        // line separators.
        title += sep + sep + metrics.getSongTitle();
      }
      trackInfoTitle = title;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      // The status block has one line each for online or offline (status non-zero means online),
      // current and unique listeners, peak, maximum and bitrate.
      trackInfoShoutcast = getString(
          metrics.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                           sep +
                           getString(R.string.metadata_current_listeners,
                                     metrics.currentListeners,
                                     metrics.uniqueListeners) +
                           sep +
                           getString(R.string.metadata_peak_listeners, metrics.peakListeners) +
                           sep +
                           getString(R.string.metadata_max_listeners, metrics.maxListeners) +
                           sep +
                           getString(R.string.metadata_bitrate, metrics.bitrate);
      trackInfoDescription = item.description;
    }
    else
    {
      // No metadata found
      trackInfoTitle = item.title;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoShoutcast = "";
      trackInfoDescription = item.description;
    }
  }

  /**
   * Ends the finished track info request, as showTrackInfo does, so it is no longer saved.
   */
  void resetTrackInfo()
  {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
  }

  /**
   * New track info starts scrolled to the top.
   */
  void updateTrackInfoViews()
  {
    trackInfoScrollY = 0;
  }

  /**
   * Starts a service to write the ringtone, notification or alarm sound into the Android media library.
   */

  private void startSetRingtone(int position, int ringtoneType)
  {
    // External storage must report the "mounted" state. Live streams are refused, and so is the
    // ringtone type on devices without voice calling. Only then does SetRingtoneService receive
    // the item, the playlist folder and the type.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      AudioItem item = null;
      if (playlist != null)
      {
        // An index outside the playlist leaves the item null, which shows the could-not-get-item
        // toast.
        if (playlist.isValidIndex(position))
        {
          item = playlist.getItem(position);
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            String text = getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType));
            Toast.makeText(Audio508004.this, text, Toast.LENGTH_LONG).show();
          }
          else
          {
            // Ringtones are not set on devices without voice calling
            if (!hasVoiceCalling() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            {
              Toast.makeText(Audio508004.this,
                             R.string.unable_to_set_ringtone_on_wifi,
                             Toast.LENGTH_LONG).show();
            }
            else
            {
              // Set ringtone
              Intent intent = new Intent(Audio508004.this, SetRingtoneService.class);
              intent.putExtra("com.almevio.straykids.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.almevio.straykids.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.almevio.straykids.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        }
        else
        {
          Toast.makeText(Audio508004.this, R.string.error_could_not_get_selected_item,
                         Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(Audio508004.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      String text = getString(R.string.unable_to_set_no_external_storage,
                              getTypeName(ringtoneType));
      Toast.makeText(Audio508004.this, text, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Sets the repeat mode.
   *
   * @param newMode The option the user selected.
   */

  private void setRepeatMode(Playlist.RepeatMode newMode, String message)
  {
    // The new mode goes to the service, the playlist and the indicator, and is stored under
    // REPEAT_MODE. commit writes it synchronously, so getRepeatMode reads the new value at once.
    if (audioService != null)
    {
      audioService.setRepeatMode(newMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = newMode;
    }
    updateRepeatIndicator(newMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Sets the shuffle mode.
   *
   * @param newMode The option the user selected.
   */

  private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = newMode;
      // Switching to SHUFFLE reorders the activity's playlist; switching to SEQUENTIAL only
      // changes the mode field.
      if (newMode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = newMode;
      // The service's playlist is shuffled only when hasSameOrder reports that its order differs
      // from the activity's freshly shuffled one, so the two are not reshuffled separately when
      // they already agree.
      if (newMode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
      {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(newMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        // Stored under PLAYLIST_MODE, the key getShuffleMode and onPrepareOptionsMenu read.
        editor.putString("PLAYLIST_MODE", newMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Shows the shuffle indicator for sequential/shuffle mode.
   */

  private void updateShuffleIndicator(Playlist.ShuffleMode newMode)
  {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      // SHUFFLE is tinted normalColor; SEQUENTIAL and any other value get the shuffle icon tinted
      // activeColor.
      switch (newMode)
      {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          shuffleButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Shows the repeat indicator for off/single/all mode.
   */

  private void updateRepeatIndicator(Playlist.RepeatMode newMode)
  {
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and ONE_TRACK end with normalColor,
      // while OFF and unknown values use activeColor.
      switch (newMode)
      {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Shows message for a short time.
   *
   * @param message Text to show.
   */

  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      // The toast is created once and reused. An empty or null message shows nothing.
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Gets SharedPreferences for the activity.
   */

  private SharedPreferences getPrefs()
  {
    // These are named preferences shared by the whole app. They hold the shuffle and repeat modes,
    // unlike getPreferences, which is private to this activity.
    SharedPreferences prefs = getSharedPreferences("com.almevio.straykids.AudioActivity",
                                                   Context.MODE_PRIVATE);
    return prefs;
  }

  /**
   * Checks if the audio service is using this activity's playlist.
   */

  private boolean isPlayingThisPlaylist()
  {
    // Uses isSameAs, not reference equality, so a reloaded copy of the same playlist still counts
    // as the one being played.
    return (audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Called when storage permission requests are completed.
   *
   * @param requestCode  The request code passed in requestPermissions(android.app.Activity, String[], int)
   * @param permissions  The requested permissions.
   * @param grantResults The grant results for the corresponding permissions.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults)
  {

    // Codes 1 to 3 come from setAsSound and finish the pending request with the stored track index
    // once access is granted. Any other code goes to the superclass. The pending request is
    // cleared in every case.
    switch (requestCode)
    {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }
  // endregion

  //region Lifecycle
  /**
   * Saves list position and playback state.
   */

  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      // The first fully visible row is saved; -1, which means no row is fully visible, is saved as
      // 0.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
      {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          // Scroll position
          editor.putInt("listIndex", position);

          // Player state
          if (playlist != null)
          {
            // The player state name and the current index are saved only when a playlist exists.
            // The scroll row is always written once the layout manager exists.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio508004_activity_title);

    // Music controls overlay
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      // The music controls layout is inflated into the ViewStub. NO_ID keeps the inflated root's
      // own id, and a failed inflation hides the stub.
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
      {
        stub.setVisibility(View.GONE);
      }
    }
    // The play, pause, previous, next, shuffle and repeat buttons all route to onClick.
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      repeatIndicator.setOnClickListener(this);
    }

    // Get playlist recycler view
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1)
    {
      accentColor = ColorNames.getDefault(this);
    }

    // Track info
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A restored request lets onPrepareDialog fetch again when the managed progress dialog is
      // shown again after recreation.
      gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Refresh UI from stored state
      statusText = savedInstanceState.getString("StatusText");
      // The saved title text is shown before the services bind; refreshPlaybackUi later keeps it
      // unless it is the placeholder.
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null)
    {
      // A track index from the launching intent, or -1; refreshAdapter and onServiceConnected
      // start it once the playlist and the service are both ready.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // Fetch playlist
    if (!Audio508004_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio508004_track_types, R.array.Audio508004_track_files);
      // An expandable playlist is loaded from storage with a one-day max age, or with 0 while
      // track info is showing or pending. Otherwise it is built straight from the resource arrays
      // and shown without the manager.
      if (playlistExpandable)
      {
        refreshNeeded = true;
        long timeout = DateUtils.DAY_IN_MILLIS;
        if (showingTrackInfo || gettingTrackInfoItem != null)
        {
          timeout = 0;
        }
        loadPlaylist(timeout);
      }
      else
      {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio508004/playlist_948402_495624_508004";
        Playlist.PlaylistExpander trackBuilder = builder.withResources(this,
                                                          R.array.Audio508004_track_files,
                                                          R.array.Audio508004_track_titles,
                                                          R.array.Audio508004_track_descriptions,
                                                          R.array.Audio508004_track_types);
        trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.id = getClass().getName();
        playlist = trackBuilder.build();

        refreshAdapter();
      }
    }
    else
    {
      // While the manager is busy, the expandable and refresh flags are computed only on a fresh
      // start, since a recreation restored them from the saved state.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio508004_track_types, R.array.Audio508004_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Audio508004_PlaylistManager.isExpanding(this))
      {
        // Refresh is already running, so keep showing its progress
        showRefreshProgress();
      }
    }

    // The hardware volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      rotationAngle = display.getRotation();
    }

    // The theme colors are applied first, and onToolbarSwatchReady may later supply a specific
    // color.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case 2:
        // The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it on every
        // show. Both OK and cancel clear showingTrackInfo so it is not shown again after
        // recreation.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            })
            .create();

      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling the progress stops the loader and forgets the request. removeDialog makes
            // the next showDialog(3) build a fresh progress dialog.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      }

      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Each section (artist, album, year, status, description) is shown with its text when
    // non-empty and hidden with its heading and line otherwise. The title falls back to the
    // has-no-title string.
    if (id == 2)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null)
          {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null)
          {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // Restore the previous scroll position
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // The scroll is restored in a posted runnable so that it runs after the dialog has
              // laid out its text.
              scrollView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null)
          {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if (id == 3)
    {
      // Every showing of the progress dialog starts the fetch for gettingTrackInfoItem. Without an
      // item, a posted TrackInfoErrorRunnable ends the dialog.
      final AudioItem item = gettingTrackInfoItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          // For a live stream the status page is fetched from the item's address, unless that
          // address is the last one that failed, which gets the empty result at once.
          if (hasNewHtml(item.uri))
          {
            // Fetch stream metadata in background
            gettingTrackInfoItem = item;
            TrackInfoLoadListener streamCallback = new TrackInfoLoadListener(this, item);
            HtmlTrackInfoLoader shoutcastTask = new HtmlTrackInfoLoader(streamCallback);
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[]{ item.uri });
            return;
          }
          showTrackInfo(item, TrackInfo.empty());
          return;
        }
        // Read file metadata in background
        gettingTrackInfoItem = item;
        MetadataCallback fileCallback = new MetadataCallback(this, item);
        // Asset tracks are opened from the app's assets and read through a file descriptor, while
        // other tracks go to FileInfoLoader by uri.
        if (item.isAsset())
        {
          AssetInfoLoader assetTask = new AssetInfoLoader(fileCallback);
          trackInfoTask = assetTask;
          try
          {
            String fileName = item.uri;
            String folder = playlist != null ? playlist.folder : "Audio508004/playlist_948402_495624_508004";
            // The asset path is the playlist folder plus the item uri, for example folder "F" and
            // uri "a.mp3" give "F/a.mp3". A null or empty folder uses the uri alone.
            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the request is cleared and a TrackInfoFallback is
            // posted instead of leaving the progress dialog spinning.
            e.printStackTrace();
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            if (handler != null)
            {
              handler.post(new TrackInfoFallback(this, item));
            }
            return;
          }
        }
        FileInfoLoader fileTask = new FileInfoLoader(fileCallback);
        trackInfoTask = fileTask;
        fileTask.execute(new String[]{ item.uri });
        return;
      }
      // With no item, which happens after the request was cancelled or already answered, the
      // progress dialog is removed instead of spinning, with a toast.
      if (handler != null)
      {
        handler.post(new TrackInfoErrorRunnable(this));
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    // Every key written here is read back in onCreate; the pending item is stored only when a
    // fetch is under way.
    if (gettingTrackInfoItem != null)
    {
      savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        // The scroll position is read only while the info dialog is showing; otherwise the saved
        // value is not updated.
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The scroll row and player state are saved whenever the activity leaves the foreground, so
    // refreshAdapter can restore them.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists are refreshed on restart. If the manager last finished expanding,
    // the lists are expanded again; if it last saved, the stored file is loaded with a one-day max
    // age.
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio508004_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Connect to audio service
    if (!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;
      Intent intent = new Intent("com.almevio.straykids.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound)
    {
      // The result of bindService is stored as cacheBound, so a failed bind is tried again on the
      // next start.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // All four receivers are registered through LocalBroadcastManager, so they only receive
    // broadcasts sent inside this app's process.
    if (audioServiceReceiver == null)
    {
      // Start listening for audio service broadcast messages
      IntentFilter broadcastFilter = new IntentFilter("com.almevio.straykids.broadcast.STATE_CHANGED");
      broadcastFilter.addAction("com.almevio.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED");
      broadcastFilter.addAction("com.almevio.straykids.broadcast.POSITION_CHANGED");
      broadcastFilter.addAction("com.almevio.straykids.broadcast.TRACK_CHANGED");
      broadcastFilter.addAction("com.almevio.straykids.broadcast.ERROR");
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
      }
    }

    if (audioCacheServiceReceiver == null)
    {
      // Listen for audio cache service broadcast messages
      IntentFilter cacheFilter = new IntentFilter("com.almevio.straykids.AudioCache.broadcast.LOADED");
      cacheFilter.addAction("com.almevio.straykids.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.almevio.straykids.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.almevio.straykids.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
    }

    if (setRingtoneReceiver == null)
    {
      // Listen for ringtone service broadcast messages
      IntentFilter ringtoneFilter = new IntentFilter("com.almevio.straykids.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.almevio.straykids.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }
    }

    // Listen for playlist manager broadcast messages
    if (playlistManagerReceiver == null)
    {
      IntentFilter managerFilter = new IntentFilter(
          "com.almevio.straykids.Audio508004.PlaylistManager.broadcast.PLAYLIST_LOADED");
      managerFilter.addAction("com.almevio.straykids.Audio508004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      managerFilter.addAction("com.almevio.straykids.Audio508004.PlaylistManager.broadcast.PLAYLIST_SAVED");
      managerFilter.addAction("com.almevio.straykids.Audio508004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      managerFilter.addAction("com.almevio.straykids.Audio508004.PlaylistManager.broadcast.ERROR");
      managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
      }
    }

    // The controls are reset at once; they become active after the binding connects.
    refreshPlaybackUi();
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
  {
    // A toolbar color of -1 leaves the controls' background as it was. The accent color goes to
    // applyThemeColors, where -1 again means "use the theme".
    if (toolbarColor != -1)
    {
      this.toolbarColor = toolbarColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null)
      {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }

    applyThemeColors(accentColor);
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // Save playlist state if playlist is expandable
    if (playlistExpandable)
    {
      // The playlist is saved on every stop unless the manager is already saving or expanding,
      // since the manager stores the result of those operations itself.
      if (!Audio508004_PlaylistManager.isSavingOrExpanding(this))
      {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // The player binding is released even when it was only requested, and both flags are reset so
    // onStart binds again.
    if (serviceBound || serviceBindRequested)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (audioServiceReceiver != null)
    {
      // Stop listening for audio service broadcast messages
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioCacheServiceReceiver != null)
    {
      // Stop listening for audio cache service broadcast messages
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      // Stop listening for ringtone service broadcast messages
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      // Stop listening for playlist manager broadcast messages
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Reset UI state for recreation in next "start" cycle
    titleView = null;
    seekBar = null;
    stopBlinking();
    hideRefreshProgress();
  }

  /**
   * Saves the playlist to storage in the background.
   */

  private void savePlaylist()
  {
    Intent intent = new Intent("com.almevio.straykids.Audio508004.PlaylistManager.action.SAVE", null, this,
                               Audio508004_PlaylistManager.class);
    intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", "Audio508004_playlist.json");
    // The manager reads the playlist set here when it handles SAVE, so it must be set before the
    // service is started.
    Audio508004_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Syncs service playlist with the new playlist state.
   *
   * @param newPlaylist The playlist to sync with service.
   */
  private void syncPlaylist(Playlist newPlaylist)
  {
    // Nothing happens without a service or a new playlist. A service that holds no playlist simply
    // receives the new one.
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // When the service's playlist equals the current field, no track search is needed and only
        // the player state is copied.
        if (!servicePlaylist.equals(playlist))
        {
          // For the same playlist with a different instance, the service's current track is found
          // in the new list. For example, if the playing track moved from index 3 to 5 after a
          // reload, indexOf by item (then by uri) returns 5.
          if (servicePlaylist.isSameAs(newPlaylist))
          {
            // Find the service's current track in the new playlist
            int currentTrackIndex = servicePlaylist.getCurrentIndex();
            // The service's own index is kept only when it still points at the item the service is
            // actually playing; otherwise the new list is searched.
            if (currentTrackIndex == -1 ||
                !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
            {
              AudioItem trackItem = audioService.getCurrentItem();
              if (trackItem != null)
              {
                currentTrackIndex = newPlaylist.indexOf(trackItem);
                if (currentTrackIndex == -1)
                {
                  currentTrackIndex = newPlaylist.indexOf(trackItem.uri);
                }
              }
              else
              {
                currentTrackIndex = -1;
              }
            }
            if (newPlaylist.isValidIndex(currentTrackIndex))
            {
              newPlaylist.setCurrentIndex(currentTrackIndex);
            }
          }
          else
          {
            // Neither is current, ignore update
            return;
          }
        }
        // The new playlist takes the service's playback state before it is handed over with seek
        // 0.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.pendingSeekPosition = 0;
    }
  }

  @Override
  protected void onDestroy()
  {
    // A running metadata loader is cancelled so it does not call back into a destroyed activity;
    // the service reference is dropped as well.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }
  //endregion

  //region User Interaction
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
      // The repeat items take effect only when a playlist exists; without one they fall through to
      // the superclass.
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.stop:
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;

      case R.id.refresh:
        // Rebuild the playlist
        {
          // The scroll row is saved before the rebuild so refreshAdapter can return to it once the
          // expanded playlist arrives.
          savePlaybackState();
          expandPlaylist();
          buildEventName();
          getActivityTitleForAnalytics();
        }
        handled = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.share:
        String trackTitle = "";
        // The share text comes from the service's now-playing text, with the remote uri appended.
        // Failing that it comes from the playlist's current item. The last fallback uses the
        // accent color's name.
        if (audioService != null && audioService.hasTrack())
        {
          String trackName = audioService.getNowPlayingText();
          if (trackName != null && trackName.length() > 0 &&
              !trackName.equals(getString(R.string.no_track)))
          {
            trackTitle = getString(R.string.listening_to, trackName);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote())
          {
            if (trackTitle.length() > 0)
            {
              trackTitle += " ";
            }
            trackTitle += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          AudioItem currentItem = playlist.getCurrentItem();
          trackTitle = buildTrackTitle(currentItem);
        }
        if (trackTitle.length() == 0)
        {
          trackTitle = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
        startActivity(shareIntent);
        handled = true;
        break;

      case R.id.shuffle_mode_on:
        // The shuffle items leave handled false, so the superclass also sees them and its answer
        // decides the return value.
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
    }
    if (!handled)
    {
      if (!super.onOptionsItemSelected(item))
      {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Check the current shuffle and repeat modes
    final MenuItem itemShuffleMode = menu.findItem(R.id.shuffle_mode);
    if (itemShuffleMode != null)
    {
      SubMenu subMenu = itemShuffleMode.getSubMenu();
      if (subMenu != null)
      {
        // The submenu items matching the stored modes are checked. A repeat mode other than
        // ONE_TRACK or ALL_TRACKS checks the Off item.
        Playlist.ShuffleMode currentMode = getShuffleMode();
        MenuItem item = subMenu.findItem(
            currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }
    final MenuItem itemRepeatMode = menu.findItem(R.id.repeat_mode);
    if (itemRepeatMode != null)
    {
      SubMenu subMenu = itemRepeatMode.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode currentMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (currentMode)
        {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
        }
        final MenuItem item = subMenu.findItem(itemId);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    Intent intent;
    // onCreateContextMenu adds each row action with the action as group id and the playlist
    // position as item id, so the id gives the row and the group gives the action.
    int position = item.getItemId();
    if (position != -1)
    {
      int groupId = item.getGroupId();
      // Group 6 asks for track info: the row's item is stored and the progress dialog is shown,
      // and its onPrepareDialog starts the fetch.
      if (groupId == 6)   // Show track info
      {
        if (playlist != null)
        {
          AudioItem trackItem = playlist.getItem(position);
          if (trackItem != null)
          {
            trackItem.type.isLiveStream();
            gettingTrackInfoItem = trackItem;
            showDialog(3);
          }
        }
        return true;
      }
      switch (groupId)
      {
        case 1:   // Set as ringtone
          if (ringtoneEnabled)
          {
            // Setting a sound needs write-settings access first (from Android M on) and then
            // storage access, which setAsSound requests. The settings screen result resumes the
            // request in onActivityResult.
            if (canWriteSettings())
            {
              setAsSound(1, position);
            }
            else
            {
              requestWriteSettingsPermission(1, position);
            }
            return true;
          }
          break;

        case 2:   // Set as notification sound
          if (notificationSoundEnabled)
          {
            if (canWriteSettings())
            {
              setAsSound(2, position);
            }
            else
            {
              requestWriteSettingsPermission(2, position);
            }
            return true;
          }
          break;

        case 3:   // Set as alarm sound
          if (alarmSoundEnabled)
          {
            if (canWriteSettings())
            {
              setAsSound(3, position);
            }
            else
            {
              requestWriteSettingsPermission(3, position);
            }
            return true;
          }
          break;

        case 4:   // Share music
          if (shareEnabled)
          {
            intent = null;
            String musicTitle;
            if (playlist != null)
            {
              AudioItem sharedItem = playlist.getItem(position);
              if (sharedItem != null)
              {
                musicTitle = buildTrackTitle(sharedItem);
                if (musicTitle.length() == 0)
                {
                  musicTitle = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, musicTitle);
              }
              else
              {
                Toast.makeText(Audio508004.this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG)
                    .show();
              }
            }
            else
            {
              Toast.makeText(Audio508004.this,
                             R.string.error_no_playlist,
                             Toast.LENGTH_LONG)
                  .show();
            }

            // Start share activity
            if (intent != null)
            {
              startActivity(intent);
              return true;
            }
          }
          break;

        case 11:    // Download and play
          if (playlist != null)
          {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream())
            {
              // Download-and-play builds a PendingIntent that plays this position in AudioService
              // once the cache has the file. Separate IdGenerator request codes keep it apart from
              // the pending intent that starts the manager's load of the stored playlist.
              int requestId = IdGenerator.next();
              Playlist currentPlaylist = playlist;
              String title = currentItem.title;
              Intent playIntent = new Intent("com.almevio.straykids.audio.action.PLAY", null, this,
                                             AudioService.class);
              playIntent.putExtra("com.almevio.straykids.extra.TRACK_INDEX", position);
              playIntent.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null)
              {
                playIntent.putExtra("com.almevio.straykids.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.almevio.straykids.extra.PLAYLIST_MANAGER_PREFIX",
                                  Audio508004_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty())
              {
                playIntent.putExtra("com.almevio.straykids.extra.TITLE", title);
              }
              Intent loadIntent = Audio508004_PlaylistManager.createLoadIntent(this, "Audio508004_playlist.json");
              playIntent.putExtra("com.almevio.straykids.extra.PLAYLIST_LOAD_INTENT",
                                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
              if (autoPlayIntent != null)
              {
                // A bound cache service gets the download call directly; otherwise
                // AudioCacheService is started with the same address and the auto-play intent in
                // extras.
                if (audioCacheService != null)
                {
                  audioCacheService.download(currentItem.uri, false, true, autoPlayIntent);
                }
                else
                {
                  Intent downloadIntent = new Intent("com.almevio.straykids.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.almevio.straykids.extra.FROM_URI", currentItem.uri);
                  downloadIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY_INTENT", autoPlayIntent);
                  startService(downloadIntent);
                }
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
              }
              // Without a PendingIntent the user is told the audio service could not be started,
              // and the item still counts as handled.
              Toast.makeText(Audio508004.this,
                             R.string.error_unable_to_start_audio_service,
                             Toast.LENGTH_LONG).show();
              return true;
            }
          }
          break;

        case 12:    // Download
          if (playlist != null)
          {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream())
            {
              if (audioCacheService != null)
              {
                audioCacheService.downloadFile(currentItem.uri);
                return true;
              }
              Intent downloadIntent = new Intent("com.almevio.straykids.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.almevio.straykids.extra.FROM_URI", currentItem.uri);
              downloadIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY", false);
              startService(downloadIntent);
              return true;
            }
          }
          break;

        case 13:
          // Cancelling a download needs the bound cache service; there is no intent fallback as
          // there is for download and delete.
          if (playlist != null && audioCacheService != null)
          {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null)
            {
              audioCacheService.cancelDownload(currentItem.uri);
              return true;
            }
          }
          break;

        case 14:
        case 15:    // Play
          playTrack(position);
          buildEventName();
          getActivityTitleForAnalytics();
          return true;

        case 16: // Pause
          // Pause and stop act only when the row is the current track of this playlist in the
          // service, so a menu on another row does nothing.
          if (audioService != null &&
              playlist != null &&
              playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(position))
          {
            audioService.pendingSeekPosition = 0;
            audioService.setResumePlayback(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
            return true;
          }
          break;

        case 17: // Stop
          if (audioService != null &&
              playlist != null &&
              playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(position))
          {
            audioService.pendingSeekPosition = 0;
            audioService.setResumePlayback(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
            return true;
          }
          break;

        case 18: // Clear from cache
        {
          if (audioService != null && playlist != null)
          {
            boolean playlistChanged = false;
            // For the playing track, playback is moved to the start before its cache progress is
            // reset; for any other row only the cache progress is reset, and only when the cache
            // service is bound.
            if (playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position))
            {
              // Stop the current track before clearing it
              audioService.pendingSeekPosition = 0;
              audioService.setResumePlayback(false);
              audioService.seekTo(0);
              if (audioCacheService != null)
              {
                audioCacheService.setCacheProgress(playlist.getItemUri(position), 0);
              }
              playlistChanged = true;
            }
            else if (audioCacheService != null)
            {
              audioCacheService.setCacheProgress(playlist.getItemUri(position), 0);
              playlistChanged = true;
            }

            // Update list, cache status has changed
            if (playlistChanged)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          break;
        }

        case 19: // Delete
        {
          if (playlist != null)
          {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null)
            {
              if (audioCacheService != null)
              {
                audioCacheService.deleteDownload(currentItem.uri);
                return true;
              }
              Intent deleteIntent = new Intent("com.almevio.straykids.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.almevio.straykids.extra.FROM_URI", currentItem.uri);
              startService(deleteIntent);
              return true;
            }
          }
          break;
        }

        default:
          return super.onContextItemSelected(item);
      }
      // A recognised group whose conditions failed still reports the item as handled.
      return true;
    }
    // An item id of -1 is not a row action and is passed to the superclass.
    return super.onContextItemSelected(item);
  }

  /**
   * Called when the write settings screen returns.
   *
   * @param requestCode The request Code
   * @param resultCode  The result
   * @param data        The return data
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The request code 26 + 24 is the one requestWriteSettingsPermission uses. With access
    // granted, the stored request resumes through setAsSound, which may still ask for storage
    // access; without it, the request is forgotten.
    if (requestCode == 26 + 24)
    {
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
        {
          setAsSound(pendingRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Checks if user has been granted permission to write system settings.
   *
   * @return TRUE if has permission.  FALSE if permission has not yet been granted.
   */

  private boolean canWriteSettings()
  {
    // Before Android M, writing settings needs no runtime grant, so the answer is always true
    // there.
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu options from XML
    int optionsMenuResId = R.menu.audio_list_options_menu;
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(optionsMenuResId, menu);

    // With sharing enabled, the share item is always shown as a toolbar action with the share
    // icon; otherwise it is removed.
    if (shareMenuEnabled)
    {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when refreshNeeded is set. A refresh that started before the
    // menu existed shows its progress now.
    if (refreshNeeded)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress)
      {
        showRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onItemClick(int position)
  {
    // Ignore positions outside the list
    if (position < 0)
    {
      return;
    }

    playTrack(position);
    buildEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      switch (v.getId())
      {
        case R.id.play:
          if (audioService != null)
          {
            // Play hands this activity's playlist to the service and plays its current index, or 0
            // without a playlist, even when the service was playing another playlist.
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.almevio.straykids.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
            startService(intent);
            buildEventName();
            getActivityTitleForAnalytics();
          }
          break;

        case R.id.pause:
          if (audioService != null)
          {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;

        case R.id.stop:
          if (audioService != null)
          {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;

        case R.id.prev:
          // While the service plays this playlist, previous and next go to the service. Otherwise
          // only the playlist's current index moves and the rows are redrawn; without a playlist a
          // toast is shown.
          if (isPlayingThisPlaylist())
          {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
          }
          else if (playlist != null)
          {
            // Not playing this playlist, just move to the previous track
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;

        case R.id.next:
          if (isPlayingThisPlaylist())
          {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
          }
          else if (playlist != null)
          {
            // Not playing this playlist, just move to the next track
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;

        case R.id.indicator_shuffle:
          // The shuffle button toggles between SEQUENTIAL and SHUFFLE using the stored mode, with
          // a toast that confirms the new mode.
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
          {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          }
          else
          {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;

        case R.id.indicator_repeat:
          Playlist.RepeatMode repeatMode = getRepeatMode();
          // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
          // with its own toast.
          switch (repeatMode)
          {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;

            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;

            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
          }
          break;
      }
    }
  }
  //endregion User Interaction

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position)
  {
    // The menu is built only for a valid row. Its items use the action as group id and the
    // position as item id, which onContextItemSelected decodes.
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry appears only when ringtones are enabled and the device can make voice
      // calls; startSetRingtone checks voice calling again.
      if (ringtoneEnabled && hasVoiceCalling())
      {
        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled)
      {
        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled)
      {
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled)
      {
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
      }

      // Cache entries for downloadable tracks that are not live streams: a cached track can be
      // restarted or deleted, a queued or running download cancelled, any other downloaded.
      if (item != null && item.isDownloadable() && !item.type.isLiveStream())
      {
        // A track the cache service does not know, or any track while the service is unbound, is
        // treated as an empty cache item. It is then offered download-and-play and download.
        CacheItem cacheItem = audioCacheService != null && audioCacheService.isAvailable(item.uri)
            ? audioCacheService.getCacheItem(item.uri) : CacheItem.createEmpty();
        // A cached track offers restart and delete, and a queued or downloading one offers cancel.
        if (cacheItem.cached)
        {
          menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
          menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
        }
        else if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING)
        {
          menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        }
        else
        {
          menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
          menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
        }
      }
    }
  }

  /**
   * Checks whether the device can make voice calls.
   */

  private boolean hasVoiceCalling()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as voice capable; only PHONE_TYPE_NONE means no voice
    // calling.
    boolean hasVoice = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    return hasVoice;
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    // The type and title reported to the analytics hooks of the base activity.
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio508004_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // The parent activity class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // Reachability is checked through the shared static checker with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void setContentView()
  {
    // The base activity calls this to set the audio_main layout. onCreate expects that layout to
    // hold the recycler and the ViewStub for the music controls.
    setContentView(R.layout.audio_main);
  }


  /**
   * Inner class: Task that syncs the cache status of the playlist items in the background.
   */

  final class CacheSyncTask extends AsyncTask
  {
    /** Activity whose playlist is synced. */
    Audio508004 activity;

    @Override
    protected Object doInBackground(Object[] params)
    {
      boolean changed = false;
      // The playlist and the service are read once at the start, so a playlist replaced during the
      // run does not switch the loop to another list halfway.
      final Playlist currentPlaylist = activity.playlist;
      final AudioService currentService = activity.audioService;
      if (currentPlaylist != null && activity.audioCacheService != null)
      {
        // Reading these two policies at the start means one run uses the same cache rules for
        // every row.
        boolean cacheEnabled = CachePolicy.isCacheEnabled();
        boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

        AudioItem currentItem;
        boolean activePlaylist;    // True if playlist is in-use by audio service
        if (currentService != null)
        {
          // Only when the service plays this playlist is its current item compared with each row;
          // otherwise rows are compared with AudioItem.empty().
          activePlaylist = currentPlaylist.isSameAs(currentService.getPlaylist());
          currentItem = activePlaylist ? currentService.getCurrentItem() : AudioItem.empty();
          int size = currentPlaylist.size();
          // The loop checks isCancelled() on every row, so a newer sync or onStop ends this one
          // between items.
          for (int i = 0; i < size && !isCancelled(); ++i)
          {
            AudioItem item = currentPlaylist.getItem(i);
            if (item == null)
            {
              continue;
            }
            String fileName = item.uri;
            boolean current = item.isSameAs(currentItem);
            if (activity.audioCacheService.isAvailable(fileName))
            {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
              if (cacheItem.cached)
              {
                // A cached row stays cached only when caching is enabled and its file name is
                // non-empty and exists under the cache path. For example, a cached track whose
                // file was removed loses its flag and marks the run as changed.
                boolean validFile = cacheEnabled &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                if (!validFile)
                {
                  activity.audioCacheService.setCacheFlag(fileName, false);
                  changed = true;
                }
              }
              else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
              {
                // A DOWNLOADED row becomes cached when its file checks out and is reset to NONE
                // when it does not; either way the rows need a redraw.
                boolean validFile = cacheEnabled &&
                    activity.audioCacheService != null &&
                    cacheItem.fileName != null &&
                    cacheItem.fileName.length() > 0 &&
                    new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                if (validFile)
                {
                  activity.audioCacheService.setCacheFlag(fileName, true);
                }
                else
                {
                  activity.audioCacheService.setCacheStatus(fileName, CacheItem.CacheStatus.NONE);
                }
                changed = true;
              }
              CacheItem.CacheStatus state = cacheItem.status;
              // With auto-download on, queued downloadable tracks that are not live streams start
              // downloading. Rows marked playing or streaming that are not the service's current
              // track are set to STOPPED.
              if (autoDownload && state == CacheItem.CacheStatus.QUEUED)
              {
                if (item.isDownloadable() && !item.type.isLiveStream())
                {
                  activity.audioCacheService.downloadFile(item.uri);
                }
              }
              else if ((state == CacheItem.CacheStatus.PLAYING ||
                        state == CacheItem.CacheStatus.STREAMING) && (!activePlaylist || !current))
              {
                activity.audioCacheService.setCacheStatus(fileName, CacheItem.CacheStatus.STOPPED);
                changed = true;
              }
            }
            // The service's current row gets STREAMING or PLAYING while playing and PAUSED while
            // paused. A stopped service leaves the status from the checks above.
            if (activePlaylist && current)
            {
              if (currentService.isPlaying())
              {
                if (currentService.isStreaming())
                {
                  activity.audioCacheService.setCacheStatus(fileName, CacheItem.CacheStatus.STREAMING);
                }
                else
                {
                  activity.audioCacheService.setCacheStatus(fileName, CacheItem.CacheStatus.PLAYING);
                }
                changed = true;
              }
              else if (currentService.isPaused())
              {
                activity.audioCacheService.setCacheStatus(fileName, CacheItem.CacheStatus.PAUSED);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Audio service is not running, use playlist only to sync cache status
          int size = currentPlaylist.size();
          for (int i = 0; i < size && !isCancelled(); ++i)
          {
            AudioItem item = currentPlaylist.getItem(i);
            if (item == null)
            {
              continue;
            }
            String fileName = item.uri;
            if (activity.audioCacheService.isAvailable(fileName))
            {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
              if (cacheItem.cached)
              {
                boolean validFile = cacheEnabled &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                if (!validFile)
                {
                  activity.audioCacheService.setCacheFlag(fileName, false);
                  changed = true;
                }
              }
              else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
              {
                boolean validFile = cacheEnabled &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                if (validFile)
                {
                  activity.audioCacheService.setCacheFlag(fileName, true);
                }
                else
                {
                  activity.audioCacheService.setCacheStatus(fileName, CacheItem.CacheStatus.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService cacheService = activity.audioCacheService;
      }

      // The result tells onPostExecute whether any status was changed and the rows need a redraw.
      return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(final Object result)
    {
      Boolean changed = (Boolean)result;

      // Update list if cache status has changed
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled()
    {
    }
  }



}
