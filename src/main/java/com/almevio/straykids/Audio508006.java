/*
 * A playlist player screen. It builds or loads its playlist, lists it in a RecyclerView and drives
 * playback through a bound AudioService, while a bound AudioCacheService handles downloads.
 * Buttons, rows and menus become service intents or direct service calls. The service's state
 * comes back as local broadcasts, which refresh the controls, seek bar and rows, and each playback
 * or cache change starts a CacheSyncTask that reconciles the cache entries. Loading, expanding and
 * saving the playlist run in Audio508006_PlaylistManager and report back through PLAYLIST_*
 * broadcasts, and a track-info request goes from context group 6 through progress dialog 3 to info
 * dialog 2, with its state saved across recreation.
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
import android.support.v4.view.MenuItemCompat;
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
 * refreshPlaylistView hands this activity to the PlaylistAdapter both as its row click listener
 * and as its context menu listener.
 */
public class Audio508006
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Handle navigation within the app
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean flagEnabled = true;

	// Stored values for theme colors
	private int toolbarColor;
	/**
	 * Tints of the player controls: lightTint for active controls and text, darkTint for the
	 * shuffle and repeat indicators when they are off. The start value stays until
	 * applyThemeColors runs in onCreate, which also derives darkTint from lightTint.
	 */
	private int lightTint = -536870913;
	private int darkTint = -536870913;

	// State values
	private boolean serviceBound = false;
	/**
	 * serviceBinding covers the gap between bindService and onServiceConnected, so onStart does
	 * not bind a second time; onStop unbinds when either flag is set.
	 */
	private boolean serviceBinding = false;
	/**
	 * cacheBound takes the result of bindService before the connection arrives; the connection's
	 * callbacks update it.
	 */
	private boolean cacheBound;
	/**
	 * These feature flags start true. onCreateContextMenu adds an entry only when its flag is set,
	 * and onContextItemSelected checks the flag again. infoEnabled decides whether the options
	 * menu keeps its share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean infoEnabled = true;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * URL of the last stream whose status page failed with one of the two recorded errors.
	 * isNewHtml compares against it so that page is not fetched again, and it survives recreation
	 * under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is meant to be open. The dialog's OK and cancel listeners clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * needRefreshAction keeps the refresh item in the options menu; it follows whether the
	 * playlist can be expanded.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	/**
	 * Records a progress request made before the menu's refresh item existed; onCreateOptionsMenu
	 * starts the indicator once the item is there.
	 */
	private boolean progressWhenReady;
	/**
	 * A ringtone, notification or alarm request (types 1 to 3) and its playlist position, kept
	 * across the permission dialogs and the write-settings screen; -1 in both means no request is
	 * pending.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestTrack = -1;
	/**
	 * statusText mirrors the track title text on screen, including the no_track and error texts.
	 * Several checks compare it with the no_track string to decide whether a newer title may
	 * replace it.
	 */
	private String statusText;

	// Track metadata/info for current track
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is saved as GettingTrackInfo so a recreated dialog
	 * 3 can start the fetch again, and it is cleared when a result arrives or the fetch is
	 * cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Scroll offset of the description in dialog 2. It is saved only while the dialog shows, and
	 * new info resets it to 0.
	 */
	int trackInfoScrollY;

	// Background tasks
	LoadTask pendingTask;
	/**
	 * At most one sync runs at a time: syncCache cancels the previous task before starting the
	 * next, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	// Connection to player service
	private AudioService audioService;
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// refreshControls can now read the service state; it enables the seek bar only when
			// the service plays this screen's playlist.
			refreshControls();

			// A service that is paused on this playlist makes the time text blink, just as a
			// Paused broadcast would.
			if((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				if(blinker != null)
				{
					blinker.start();
				}
			}

			// Get playlist from the service
			if((playlist != null) && (audioService != null))
			{
				Playlist svcPlaylist = audioService.getPlaylist();
				// An empty service takes this playlist. A service that already holds the same
				// playlist hands its own copy back, so the activity and service share one object
				// and the adapter redraws from it. A different playlist is left in the service.
				if((svcPlaylist == null) || (svcPlaylist.size() == 0))
				{
					// No playlist assigned, so assign the one we got from the activity
					audioService.setPlaylist(playlist);
					audioService.pendingSeekPosition = 0;
					audioService.setResumePlayback(false);
				}
				else if(playlist.isSameAs(svcPlaylist))
				{
					playlist = svcPlaylist;
					audioService.pendingSeekPosition = 0;
					audioService.setResumePlayback(false);

					// Force update in case the playlist has changed
					PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
					if(adapter != null)
					{
						adapter.setPlaylist(svcPlaylist);
					}
				}

				// autoPlayTrack from the launching intent takes precedence over autoPlayPending.
				// Both are cleared so the request plays only once. refreshPlaylistView consumes
				// them too, so whichever runs first with both a service and a playlist handles
				// it, with the same player-state check.
				if(autoPlayTrack >= 0)
				{
					// We've been asked to start playing a specific track
					if(audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist()))
					{
						// Example: launched with AutoPlayTrack 3 while the service is stopped,
						// track 3 plays. A service paused on another playlist also switches to
						// track 3, but a service that is playing is left alone.
						Audio508006.this.playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					// Autoplay first track when the service connects
					Audio508006.this.playTrack(0);
					autoPlayPending = false;
				}
			}
			// The indicators are drawn from the saved preferences, which getShuffleMode and
			// getRepeatMode read before any playlist or service mode.
			updateShuffleIndicator(Audio508006.this.getShuffleMode());
			updateRepeatIndicator(Audio508006.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// Only the flag drops here; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	// Connection to cache service
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// switchFile and checkCache run before syncCache, so the first sync already works with
			// the cache files named here.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.checkCache("Audio508006_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			cacheBound = false;
			cacheConnectionState = null;
		}
	};
	private AudioCacheListener cacheConnectionState;

	// Dialog views
	private View trackInfoView;

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;

	// Player/playlist UI
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshItem;
	private Toast toast = null;

	// Handler for posting track info updates
	private final Handler handler = new Handler();
	/**
	 * Each run flips the current-time text between visible and invisible. The blinker is started
	 * when playback is Paused and halted by stopBlinking, which leaves the text visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Toggle the current time text
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
				textVisible = !textVisible;
			}
		}
	});
	private boolean textVisible = false; // for current time blinking

	// Display/playlist preferences
	int themeId = -1;
	private int rotation = -1;
	/**
	 * Playlist index from the launching intent's AutoPlayTrack extra, -1 for none. It is used once
	 * both a service and a playlist are present, in onServiceConnected or refreshPlaylistView,
	 * whichever comes first.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private boolean playlistExpandable;
	private boolean retainedInstance;


	/* AndromoActivity overrides */

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Up navigation is offered only when this activity's theme defines colorPrimary, which is
		// the test ParentChecker makes for the material style.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio508006_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// onCreate has already loaded the content ad once; this load runs after the base class's
		// delay.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	/* Activity overrides */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			// Code 50 is the write-settings screen started by requestWriteSettingsPermission. If
			// the setting was granted, the stored request moves on to the storage permission step;
			// otherwise it is dropped.
			case 50:
			{
				// extra handling for the request code corresponding to the write settings permission activity
				if(canWriteSettings() == false)
				{
					pendingRequestType = -1;
					pendingRequestTrack = -1;
				}
				else
				{
					if((pendingRequestType != -1) && (pendingRequestTrack != -1))
					{
						requestStoragePermission(pendingRequestType, pendingRequestTrack);
					}
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			int id = v.getId();
			// Play gives this playlist to the service and starts it at the playlist's current
			// index, or at 0 when there is no playlist.
			if(id == R.id.play)
			{
				// Start playing the current song
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.pendingSeekPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio508006.this, audioService.getClass());
					intent.putExtra("com.almevio.straykids.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
					startService(intent);
					String action = getAnalyticsEventName();
					String title = getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				// Pause playing the current song
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio508006.this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop)
			{
				// Stop playing the current song
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Audio508006.this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev)
			{
				// While the service plays this playlist, prev and next go to the service.
				// Otherwise they only move the playlist's current index and redraw the rows, so
				// the next Play starts from the new track.
				if(isPlayingCurrentPlaylist())
				{
					// Action on prev button
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode newMode;

				// Each tap toggles between SEQUENTIAL and SHUFFLE and announces the new state in a
				// toast.
				Playlist.ShuffleMode mode = getShuffleMode();
				String modeText;
				if(mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					newMode = Playlist.ShuffleMode.SHUFFLE;
					modeText = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					modeText = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(newMode, modeText);
			}
			else if(id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode newMode;
				String statusMessage;

				Playlist.RepeatMode mode = getRepeatMode();
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
				switch(mode)
				{
					case OFF:
					{
						newMode = Playlist.RepeatMode.ONE_TRACK;
						statusMessage = getString(R.string.repeating_current_song);
						break;
					}

					case ONE_TRACK:
					{
						newMode = Playlist.RepeatMode.ALL_TRACKS;
						statusMessage = getString(R.string.repeating_all_songs);
						break;
					}

					case ALL_TRACKS:
					{
						newMode = Playlist.RepeatMode.OFF;
						statusMessage = getString(R.string.repeat_is_off);
						break;
					}

					default:
					{
						return; // don't handle unknown mode
					}
				}
				setRepeatMode(newMode, statusMessage);
			}
		}
	}

	/**
	 * Context-menu items carry the playlist position as their item id and the action as their
	 * group id. The groups are 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11
	 * cache and play, 12 download, 13 cancel download, 14/15 play, 16 pause, 17 stop, 18 restart
	 * and 19 delete. onCreateContextMenu adds groups 6, 1, 2, 3 and 4, and of the cache groups
	 * 11, 12, 13, 18 and 19; unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		boolean result = true;

		int position = item.getItemId();

		// An item id of -1 carries no playlist position, so the item belongs to the superclass.
		if(position == -1)
		{
			// OPTIONS-MENU
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		switch(group)
		{
			case 1:
			{
				// RINGTONE
				if(ringtoneEnabled)
				{
					// Example: for a ringtone on API 23 or later without the write-settings grant,
					// the request goes through requestWriteSettingsPermission and returns through
					// onActivityResult code 50; with the grant it goes straight to the storage
					// permission step.
					if(canWriteSettings())
					{
						requestStoragePermission(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}

			case 2:
			{
				// NOTIFICATION SOUND
				if(notificationEnabled)
				{
					if(canWriteSettings())
					{
						requestStoragePermission(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}

			case 3:
			{
				// ALARM SOUND
				if(alarmEnabled)
				{
					if(canWriteSettings())
					{
						requestStoragePermission(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}

			case 4:
			{
				// SHARE
				if(shareEnabled)
				{
					Intent shareIntent = null;
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null)
						{
							// The label holds the title with artist, album and year in brackets,
							// plus the URI for remote items.
							String shareText = buildTrackLabel(audioItem);
							if(shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, ColorNames.getName(this, themeId));
							}

							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			}

			case 6:
			{
				// EXTRA INFO
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null)
					{
						audioItem.type.isLiveStream();
						// The item is stored before showDialog(3), because showDialog runs
						// onPrepareDialog, which reads pendingItem to start the right loader.
						pendingItem = audioItem;
						showDialog(3); // getting track info...
					}
				}
				break;
			}

			case 11: // cache
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Two codes from IdGenerator keep the play and load PendingIntents apart,
						// so creating one does not return or replace the other.
						int pendingRequestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						// Set AudioService to autoplay after loading/syncing playlist
						Intent playIntent = new Intent("com.almevio.straykids.audio.action.PLAY", null, this,
							AudioService.class);
						playIntent.putExtra("com.almevio.straykids.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
						if(currentPlaylist != null)
						{
							playIntent.putExtra("com.almevio.straykids.extra.PLAYLIST_ID",
								currentPlaylist.id);
						}
						playIntent.putExtra("com.almevio.straykids.extra.PLAYLIST_MANAGER_PREFIX",
								Audio508006_PlaylistManager.getActionPrefix());
						if((title != null) && !title.isEmpty())
						{
							playIntent.putExtra("com.almevio.straykids.extra.TITLE", title);
						}

						// Playlist load Intent to be run after synchronization
						String playlistFile = "Audio508006" + "_playlist.json";
						// The load intent travels inside the play intent, so the play request also
						// carries a way to reload this screen's saved playlist file.
						Intent loadIntent = Audio508006_PlaylistManager.createLoadIntent(this, playlistFile);
						int requestCode = IdGenerator.next();
						PendingIntent loadPending = PendingIntent.getService(this,
							requestCode, loadIntent, 0);
						playIntent.putExtra("com.almevio.straykids.extra.PLAYLIST_LOAD_INTENT",
							loadPending);

						PendingIntent playPending = PendingIntent.getService(this, pendingRequestCode,
							playIntent, 0);
						// The play PendingIntent reaches the cache service either through a direct
						// call when it is bound or through a DOWNLOAD intent with AUTOPLAY set.
						if(playPending != null)
						{
							if(audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, playPending);
							}
							else
							{
								Intent downloadIntent = new Intent("com.almevio.straykids.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.almevio.straykids.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY_INTENT",
									playPending);
								startService(downloadIntent);
							}
							String action = getAnalyticsEventName();
							String activityTitle = getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12: // download
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Download only, without playing: a bound service is called directly;
						// otherwise a DOWNLOAD intent with AUTOPLAY false starts it.
						if(audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri);
						}
						else
						{
							Intent downloadIntent = new Intent("com.almevio.straykids.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.almevio.straykids.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}

			case 13: // cancel
			{
				// Cancelling needs the bound cache service; without it nothing happens.
				if((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			case 14: // play
			case 15:
			{
				// Groups 14 and 15 play the item at once, as a row click does.
				playTrack(position);
				String action = getAnalyticsEventName();
				String title = getActivityTitleForAnalytics();
				break;
			}

			case 16: // pause
			{
				if(audioService != null)
				{
					boolean isPlayingAtPosition = false;
					if(playlist != null)
					{
						// Pause and stop act only when the chosen row is the current track of the
						// playlist the service holds; any other row is ignored.
						if(playlist.isSameAs(audioService.getPlaylist()) &&
							(playlist.isCurrentIndex(position)))
						{
							isPlayingAtPosition = true;
						}
					}

					if(isPlayingAtPosition)
					{
						audioService.pendingSeekPosition = 0;
						audioService.setResumePlayback(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case 17: // stop
			{
				if(audioService != null)
				{
					boolean isPlayingAtPosition = false;
					if(playlist != null)
					{
						if(playlist.isSameAs(audioService.getPlaylist()) &&
							(playlist.isCurrentIndex(position)))
						{
							isPlayingAtPosition = true;
						}
					}

					if(isPlayingAtPosition)
					{
						audioService.pendingSeekPosition = 0;
						audioService.setResumePlayback(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case 18: // restart
			{
				boolean restartNeeded = false;
				if(audioService != null)
				{
					if(playlist != null)
					{
						// For the playing row the track is rewound to 0 and its cache progress
						// reset. For any other row only the cache progress is reset, which needs
						// the cache service. The rows redraw when either happened.
						if(playlist.isSameAs(audioService.getPlaylist()) &&
							(playlist.isCurrentIndex(position)))
						{
							// Rewind the current track
							audioService.pendingSeekPosition = 0;
							audioService.setResumePlayback(false);
							audioService.seekTo(0);

							if(audioCacheService != null)
							{
								audioCacheService.setCacheProgress(playlist.getItemUri(position), 0);
							}
							restartNeeded = true;
						}
						else
						{
							if(audioCacheService != null)
							{
								audioCacheService.setCacheProgress(playlist.getItemUri(position), 0);
								restartNeeded = true;
							}
						}

						if(restartNeeded)
						{
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			}

			case 19: // delete
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null)
					{
						// Deleting goes to the bound cache service, or through a DELETE intent
						// when it is not bound.
						if(audioCacheService != null)
						{
							audioCacheService.deleteDownload(audioItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.almevio.straykids.AudioCache.action.DELETE",
								null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.almevio.straykids.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}

			default:
			{
				result = false;
			}
		}

		if(result)
		{
			return true; // context-menu-item-handled
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart, which registers the four receivers with
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set activity title in toolbar
		setToolbarTitle(R.string.Audio508006_activity_title);

		// The player controls are inflated from the ViewStub before any button is looked up.
		// setInflatedId(NO_ID) leaves the inflated root with the id from its own layout.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if(viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if(view == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
		// other buttons only need their click listener.
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			// Set up click-event for Play button
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			// Set up click-event for Pause button
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// audio_main must contain R.id.recycler: the recycler is used without a null check here
		// and in several later methods.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// A themeId set earlier is kept; otherwise ColorNames gives the default, whose name the
		// share texts use when nothing else is known.
		if(themeId == -1)
		{
			themeId = ColorNames.getDefault(this);
		}

		// Saved state restores the info-dialog texts and the menu flags. gettingTrackInfoRestored
		// notes a fetch that was under way; the restored dialog 3 goes through onPrepareDialog
		// again, which restarts it from pendingItem.
		boolean gettingTrackInfoRestored = false;
		// Recover saved state
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfoRestored = (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if(intent != null)
		{
			// AutoPlayTrack gives a playlist index to start once the service and playlist are
			// ready; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When no manager work is running, an expandable playlist is loaded from its saved JSON
		// file, and a fixed one is built here from the resource arrays and shown at once. While
		// the manager is busy, only the menu flags are set and its broadcasts deliver the
		// playlist.
		if(Audio508006_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio508006_track_types,
				R.array.Audio508006_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;

				long maxAge = 0L; // force loading a fresh playlist while track info is involved
				// Otherwise a saved playlist up to DateUtils.DAY_IN_MILLIS, one day, old is
				// accepted.
				if(!showingTrackInfo && !gettingTrackInfoRestored)
				{
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio508006/playlist_948402_495624_508006";
				Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Audio508006_track_files,
					R.array.Audio508006_track_titles, R.array.Audio508006_track_descriptions,
					R.array.Audio508006_track_types);
				trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				// The playlist id is this class's name, which the cache-and-play intent also sends
				// as PLAYLIST_ID.
				trackExpander.id = getClass().getName();
				playlist = trackExpander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start the flags come from the resources; after recreation they were
			// already restored from the bundle.
			if(savedInstanceState == null)
			{
				needRefreshAction = Playlist.isExpandable(this, R.array.Audio508006_track_types,
					R.array.Audio508006_track_files);
				playlistExpandable = needRefreshAction;
			}
			// The indicator is asked for now; if the menu is not built yet, progressWhenReady
			// defers it.
			if(Audio508006_PlaylistManager.isExpanding(this))
			{
				startProgressIndicator();
			}
		}

		// The volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Attach advertising layout
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Track current screen orientation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColors read the tint from the toolbar theme. The base class's
		// onPostCreate applies it again through onToolbarSwatchReady when the layout has a
		// toolbar.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case 2: // AudioTrackInfoDialog
			{
				// The view is kept in trackInfoView so onPrepareDialog can fill it on each show
				// and onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						// OK and cancel both clear showingTrackInfo, so a closed dialog is not
						// reopened or filled after recreation.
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
			}

			case 3: // getting track info...
			{
				// Show progress dialog while track info loads
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// removeDialog discards the cached dialog so it is built afresh next time.
						// Clearing pendingItem keeps onSaveInstanceState from carrying the
						// fetch over.
						if(pendingTask != null)
						{
							// Cancel loading the track info
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show share-audio-track menu item
		if(infoEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareMenuItem != null)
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

		// The refresh item exists only for expandable playlists. refreshItem is kept so
		// startProgressIndicator can expand it as a progress view, and a request made before the
		// menu existed is carried out now.
		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if(progressWhenReady)
			{
				startProgressIndicator();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base hook returns true, so the menu is shown.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		// A running info fetch is cancelled and the pending item dropped before the activity goes
		// away.
		if(pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		switch(item.getItemId())
		{
				case R.id.refresh:
				{
					// The list position and player state are saved before expanding, so
					// refreshPlaylistView can scroll back to the same row once the new playlist
					// arrives.
					savePlaybackState();

					expandPlaylist();

					String action = getAnalyticsEventName();
					String title = getActivityTitleForAnalytics();
					break;
				}

				case R.id.stop:
				{
					if(audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case R.id.share:
				{
					String shareText = "";

					// Share text prefers what the service is playing, adding the URI of a remote
					// item. Next comes the playlist's current item, and when both give nothing,
					// the theme name.
					if((audioService != null) && audioService.hasTrack())
					{
						String title = audioService.getNowPlayingText();
						if((title != null) && (title.length() > 0) &&
							(!title.equals(getString(R.string.no_track))))
						{
							shareText = getString(R.string.listening_to, title);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if((currentItem != null) && currentItem.isRemote())
						{
							if(shareText.length() > 0)
							{
								shareText += " ";
							}
							shareText += currentItem.uri;
						}
					}
					else if((playlist != null) &&
						(playlist.getCurrentIndex() != -1))
					{
						AudioItem currentItem = playlist.getCurrentItem();
						shareText = buildTrackLabel(currentItem);
					}
					if(shareText.length() == 0)
					{
						shareText = getString(R.string.listening_to, ColorNames.getName(this, themeId));
					}

					Intent shareIntent = new Intent("android.intent.action.SEND");
					shareIntent.setType("text/plain");
					shareIntent.putExtra("android.intent.extra.TEXT", shareText);
					startActivity(shareIntent);
					break;
				}

				case R.id.shuffle_mode_off:
				{
					// The shuffle and repeat submenu items return false after applying the mode,
					// so the superclass also sees them.
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
					result = false;
					break;
				}

				case R.id.shuffle_mode_on:
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
					result = false;
					break;
				}

				case R.id.repeat_mode_off:
				{
					// A repeat mode from the menu needs a playlist; without one the item falls
					// through to the superclass.
					if(playlist != null)
					{
						setRepeatMode(Playlist.RepeatMode.OFF, null);
					}
					else
					{
						result = false;
					}
					break;
				}

				case R.id.repeat_mode_single:
				{
					if(playlist != null)
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					}
					else
					{
						result = false;
					}
					break;
				}

				case R.id.repeat_mode_all:
				{
					if(playlist != null)
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					}
					else
					{
						result = false;
					}
					break;
				}

				case R.id.goto_current_track:
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					break;
				}

				default:
				{
					result = false;
					break;
				}
		}

		if(result == false)
		{
			// Let the superclass handle it
			if(super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on every pause keeps the list position current for refreshPlaylistView when the
		// screen returns.
		savePlaybackState();
		retainedInstance = false;
	}

	/**
	 * This runs on every showDialog. For dialog 2 it fills the fields from the trackInfo values
	 * and hides the heading, divider and text of each empty one. For dialog 3 it starts the loader
	 * for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if(id == 2) // AudioTrackInfoDialog
		{
			// onCreateDialog sets trackInfoView before the first prepare, so every later show
			// refills the same view.
			if(showingTrackInfo && (trackInfoView != null))
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleText != null)
				{
					String title = "";
					// A title is always shown: a null or empty one becomes track_has_no_title.
					if((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						title = trackInfoTitle;
					}
					else
					{
						title = getString(R.string.track_has_no_title);
					}
					titleText.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout has measured the new text;
						// ScrollView clamps scrollTo to its content, so scrolling now could stop
						// short at the old height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == 3) // getting track info...
		{
			// Based on track type, decide what type of loading is necessary
			final AudioItem audioItem = pendingItem;

			if(audioItem != null)
			{
				// A live stream's status page is fetched unless its URL is null or equals
				// lastBadHtml; in those cases the dialog gets empty info at once.
				if(audioItem.type.isLiveStream())
				{
					if(isNewHtml(audioItem.uri))
					{
						pendingItem = audioItem;
						HtmlTrackInfoLoader loader = new HtmlTrackInfoLoader(new Audio508006StreamInfoListener(this, audioItem));
						pendingTask = loader;
						loader.execute(audioItem.uri);
					}
					else
					{
						showTrackInfo(audioItem, TrackInfo.empty());
					}
				}
				else
				{
					pendingItem = audioItem;
					Audio508006MetadataCallback callback = new Audio508006MetadataCallback(this, audioItem);

					// Files packed as assets are opened through AssetManager.openFd; other items
					// go to FileInfoLoader by their URI.
					if(audioItem.isAsset())
					{
						AssetInfoLoader loader = new AssetInfoLoader(callback);
						pendingTask = loader;
						try
						{
							// Asset paths are relative to playlist.folder when it is set: folder
							// "music" and uri "a.mp3" open "music/a.mp3". Without a playlist the
							// expander folder is used.
							String path = audioItem.uri;
							String folder = (playlist != null) ? playlist.folder : "Audio508006/playlist_948402_495624_508006";
							if((folder != null) && !"".equals(folder))
							{
								path = folder + "/" + path;
							}
							// openFd throws IOException when the path does not exist, and also for
							// assets that were stored compressed; the catch below handles both.
							loader.execute(getAssets().openFd(path));
						}
						catch(IOException e)
						{
							e.printStackTrace();

							// On failure the state is cleared and Audio508006TrackInfoFallback is posted, which
							// shows the item's own title and description after showDialog finishes.
							pendingTask = null;
							pendingItem = null;
							if(handler != null)
							{
								handler.post(new Audio508006TrackInfoFallback(this, audioItem));
							}
						}
					}
					else
					{
						FileInfoLoader loader = new FileInfoLoader(callback);
						pendingTask = loader;
						loader.execute(audioItem.uri);
					}
				}
			}
			else
			{
				// There is nothing to load, for example a dialog restored without an item, so
				// Audio508006TrackInfoErrorToast removes the progress dialog and says so.
				if(handler != null)
				{
					handler.post(new Audio508006TrackInfoErrorToast(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shuffle modes
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null)
			{
				// The checked shuffle and repeat items follow the saved preferences each time the
				// menu opens.
				Playlist.ShuffleMode mode = getShuffleMode();
				int menuItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(menuItemId);
				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// Repeat modes
		item = menu.findItem(R.id.repeat_mode);
		if(item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				// OFF, and any mode the switch does not list, checks repeat_mode_off.
				int menuItemId = R.id.repeat_mode_off;
				switch(mode)
				{
					case ONE_TRACK:
					{
						menuItemId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						menuItemId = R.id.repeat_mode_all;
						break;
					}
				}
				item = subMenu.findItem(menuItemId);
				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			// The request code is the stored request type, so 1, 2 and 3 are ringtone,
			// notification and alarm, and pendingRequestTrack still holds the position. The stored
			// request is cleared afterwards whatever the result.
			case 1:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// When an expandable playlist returns, the manager's status decides: EXPANDED expands it
		// again from the resources, SAVED reloads the file if it is under a day old, and any other
		// status leaves the playlist as it is.
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio508006_PlaylistManager.readStatus(this);

			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				long maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// pendingItem is saved only while a fetch is outstanding; finding it after a restore means
		// dialog 3 was up.
		if(pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is read from the live dialog only while it shows; otherwise none is saved and
		// onCreate's getInt default of 0 applies.
		if(showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// These keys must match the ones onCreate reads, LastBad7Html included.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The services are bound once and four local receivers are registered; onStop undoes both, so
	 * the receivers act only while the activity is started.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the cache service, which the rows' download operations use.
		if(cacheBound == false)
		{
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the service if it hasn't yet been bound.
		if((serviceBound == false) && (serviceBinding == false))
		{
			// serviceBinding is set before bindService, so another onStart before
			// onServiceConnected does not bind again.
			serviceBinding = true;
			Intent intent = new Intent("com.almevio.straykids.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null)
		{
			// Each receiver is created only when null, matching onStop, which unregisters and
			// clears each one.
			IntentFilter filter = new IntentFilter("com.almevio.straykids.broadcast.STATE_CHANGED");
			filter.addAction("com.almevio.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.almevio.straykids.broadcast.POSITION_CHANGED");
			filter.addAction("com.almevio.straykids.broadcast.TRACK_CHANGED");
			filter.addAction("com.almevio.straykids.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.almevio.straykids.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.almevio.straykids.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.almevio.straykids.Audio508006.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.almevio.straykids.Audio508006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.almevio.straykids.Audio508006.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.almevio.straykids.Audio508006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.almevio.straykids.Audio508006.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		if(cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.almevio.straykids.AudioCache.broadcast.LOADED");
			filter.addAction("com.almevio.straykids.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.almevio.straykids.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.almevio.straykids.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.almevio.straykids.AudioCache.broadcast.DELETED");
			filter.addAction("com.almevio.straykids.AudioCache.broadcast.ERROR");
			filter.addAction("com.almevio.straykids.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Controls are drawn from the state known now; onServiceConnected redraws them once the
		// service arrives.
		refreshControls();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save current playlist in case it has changed
		if(playlistExpandable)
		{
			// The playlist is saved only when the manager is not already saving or expanding.
			if(Audio508006_PlaylistManager.isSavingOrExpanding(this) == false)
			{
				savePlaylist();
			}
		}

		// Cancel cache status task
		if(cacheSyncTask != null)
		{
			// The sync task reads the activity's cache service, so it is cancelled before the
			// service is unbound and set to null.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if(serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Blinking restarts when the service reconnects in a paused state.
		stopBlinking();

		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if(cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// These views are found again on demand: setTrackTitleText looks up the title view, and
		// refreshControls the seek bar.
		trackTitleView = null;
		seekBar = null;
		// stopProgressIndicator also clears progressWhenReady, so a later menu rebuild does not
		// start the indicator by itself.
		stopProgressIndicator();
	}

	@Override
	protected void onToolbarSwatchReady(final int primaryColor, final int tint)
	{
		// A primaryColor of -1 leaves the player bar as it is; otherwise the player bar takes the
		// toolbar's color.
		if(primaryColor != -1)
		{
			toolbarColor = primaryColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if(layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// A tint of -1 makes applyThemeColors resolve the tint from the toolbar theme itself.
		applyThemeColors(tint);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}


	/* PlaylistAdapter.ItemClickListener implementation */

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if(position < 0)
		{
			return;
		}

		playTrack(position);
		String action = getAnalyticsEventName();
		String title = getActivityTitleForAnalytics();
	}


	/* PlaylistAdapter.ContextMenuListener implementation */

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Entries are added only for valid positions. A null item still gets the sound and share
		// entries, but no info or cache entries.
		if((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				// Set context menu header/title
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is only offered on phone devices.
			if(ringtoneEnabled && isCellularPhone())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			// Cache entries, for downloadable items that are not live streams: a cached file can
			// be restarted or deleted, a queued or running download cancelled, anything else
			// downloaded.
			if((item != null) && item.isDownloadable() && !item.type.isLiveStream())
			{
				// Without the bound cache service, or for a URI it cannot report on,
				// CacheItem.createEmpty() is used, and its fields pick the entries as for any
				// other.
				CacheItem cacheItem = ((audioCacheService != null) && audioCacheService.isAvailable(item.uri)) ?
					audioCacheService.getCacheItem(item.uri) : CacheItem.createEmpty();
				if(cacheItem.cached)
				{
					menu.add(18, position, 0, R.string.audio_context_menu_restart);
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
				else if((cacheItem.status == CacheItem.CacheStatus.QUEUED) ||
					(cacheItem.status == CacheItem.CacheStatus.DOWNLOADING))
				{
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				else
				{
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}


	/* Member classes */

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/* BroadcastReceiver overrides */

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Determine broadcast type
			String action = intent.getAction();

			// Ignore broadcasts for other playlists.
			if(!isPlayingCurrentPlaylist())
			{
				return;
			}

			if("com.almevio.straykids.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must name a PlaybackState: valueOf throws on null or an unknown
				// name.
				String state = intent.getStringExtra("com.almevio.straykids.extra.STATE");
				int streamType = intent.getIntExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);

				switch(AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows the pause button at once, before audio plays, and restarts
					// the time at 0:00.
					case Preparing:
						if(audioService != null)
						{
							setTrackTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						// Stop blinking
						stopBlinking();

						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// Reset seekbar
						if(seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						// Change button to play icon
						updatePlayPauseButtons(false);

						stopBlinking();

						// A shown title is cleared on stop, unless it is already the no_track
						// text.
						if((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitleText("");
						}
						break;

					case Playing:
						// refreshControls re-reads duration and position and posts the
						// once-a-second progress updater.
						refreshControls();

						// Change button to pause icon
						updatePlayPauseButtons(true);

						stopBlinking();
						break;

					case Paused:
						// Change button to play icon
						updatePlayPauseButtons(false);

						if(blinker != null)
						{
							blinker.start();
						}
						break;

					default:
						break;
				}

				// After each state change the rows redraw and the cache sync runs, so the rows'
				// PLAYING, PAUSED or STOPPED marks follow the player.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				syncCache();
			}
			else if("com.almevio.straykids.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// The seek bar's max is the service's duration, set in refreshControls, so
					// positions from the same service fit its range.
					int position = intent.getIntExtra("com.almevio.straykids.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if("com.almevio.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.almevio.straykids.extra.NOW_PLAYING_TEXT");
				if((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// A new title that arrives while the service is stopped is blanked if a real
					// title is shown, in line with the Stopped case.
					if((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						(!statusText.equals(getString(R.string.no_track))))
					{
						text = "";
					}
				}
				setTrackTitleText(text);
			}
			else if("com.almevio.straykids.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.almevio.straykids.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.almevio.straykids.extra.ERROR_MESSAGE");
				if(error != null)
				{
					setTrackTitleText(error);
				}
			}
		}
	}


	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/* BroadcastReceiver overrides */

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			Playlist.ShuffleMode mode;
			Playlist.RepeatMode repeatMode;

			// Determine broadcast type
			String action = intent.getAction();

			if("com.almevio.straykids.Audio508006.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service playlist is current if it has none or the same one
				boolean isCurrent = true;
				// isCurrent is false whenever audioService is null, so the setPlaylist call below
				// runs only with a service.
				if((audioService == null) ||
					((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
				{
					isCurrent = false;
				}

				repeatMode = getRepeatMode();
				mode = getShuffleMode();

				// The manager hands the loaded playlist over through getCurrentPlaylist. The saved
				// shuffle and repeat preferences then overwrite the modes stored in the file.
				Playlist loadedPlaylist = Audio508006_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Apply user repeat mode and shuffle mode settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;

					syncServicePlaylist(playlist);

					// Show list
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save changes
					savePlaylist();

					if(isCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.pendingSeekPosition = 0;
					}

					refreshControls();

					if((audioService != null) && isPlayingCurrentPlaylist() &&
						(audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if(blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if("com.almevio.straykids.Audio508006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to expanding the playlist from the resource arrays.
				expandPlaylist();
			}
			else if("com.almevio.straykids.Audio508006.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The service playlist is current if it has none or the same one
				boolean isCurrent = true;
				if((audioService == null) ||
					((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
				{
					isCurrent = false;
				}

				repeatMode = getRepeatMode();
				mode = getShuffleMode();

				// An expanded playlist is not saved here; expandPlaylist already asked the manager
				// to save once it is done.
				Playlist loadedPlaylist = Audio508006_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Apply user repeat mode and shuffle mode settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;

					syncServicePlaylist(playlist);

					// Show list
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if(isCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.pendingSeekPosition = 0;
					}
				}

				// Expanding has finished
				stopProgressIndicator();
			}
			else if("com.almevio.straykids.Audio508006.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.almevio.straykids.Audio508006.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.almevio.straykids.PlaylistManager.extra.STATUS");
				if(statusName != null)
				{
					// valueOf throws if STATUS is not a PlaylistStatus name. Only ERROR_EXPANDING
					// changes the screen, by ending the progress indicator.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch(status)
					{
						case ERROR_EXPANDING:
						{
							// Expanding has finished
							stopProgressIndicator();
							break;
						}

						case ERROR_LOADING:
						{
							break;
						}

						case ERROR_SAVING:
						{
							break;
						}
					}
				}
			}
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/* BroadcastReceiver overrides */

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			if("com.almevio.straykids.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.almevio.straykids.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/* BroadcastReceiver overrides */

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Every cache broadcast redraws the rows' cache states; a download, delete or load also
			// changes their cache entries, a status change comes from the sync itself.
			RecyclerView.Adapter adapter = recycler.getAdapter();
			if(adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
			if(!"com.almevio.straykids.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction()))
			{
				// STATUS_CHANGE is left out so that a sync's own updates do not start the next
				// sync.
				syncCache();
			}
		}
	}


	// Async task to check/update cache status of playlist items
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
	{
		/**
		 * syncCache sets this before execute; the task reads the playlist and both services
		 * through it.
		 */
		Audio508006 activity;


		/* AsyncTask methods */

		@Override
		protected Boolean doInBackground(Object... params)
		{
			// Walks the playlist and brings each cache entry in line with policy and playback.
			// Cached entries lose the cached flag unless isCacheEnabled is true and the file
			// exists. Downloaded, uncached entries gain the flag under the same test or go back to
			// NONE. Queued entries start downloading when isAutoDownloadEnabled is true. Playing or
			// streaming entries that are no longer the current track become STOPPED. The current track gets
			// STREAMING, PLAYING or PAUSED. Cancellation is checked before each item, and the
			// result says whether any entry changed.
			boolean updated = false;

			// The fields are read once into locals, so the whole pass works with the same playlist
			// and services even if onStop clears them meanwhile.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			AudioCacheService cacheService = activity.audioCacheService;
			if((playlist != null) && (cacheService != null))
			{
				boolean cacheEnabled = CachePolicy.isCacheEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

				if(audioService != null)
				{
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
					// sameTrack counts only together with isCurrent below, so comparing against
					// AudioItem.empty() for another playlist marks no row as current.
					AudioItem currentItem = isCurrent ?
						audioService.getCurrentItem() : AudioItem.empty();
					int n = playlist.size();
					for(int index = 0; (index < n) && (!isCancelled()); index++)
					{
						AudioItem item = playlist.getItem(index);
						if(item != null)
						{
							String url = item.uri;
							boolean sameTrack = item.isSameAs(currentItem);
							if(cacheService.isAvailable(url))
							{
								CacheItem cacheItem = cacheService.getCacheItem(url);

								if(cacheItem.cached)
								{
									// Example: a cached entry whose file was deleted, or any
									// cached entry while caching is disabled, loses its cached
									// flag.
									if(!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
									{
										cacheService.setCacheFlag(url, false);
										updated = true;
									}
								}
								else
								{
									if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
									{
										boolean setKeep = false;
										if(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
										{
											setKeep = true;
										}

										if(setKeep)
										{
											cacheService.setCacheFlag(url, true);
										}
										else
										{
											cacheService.setCacheStatus(url, CacheItem.CacheStatus.NONE);
										}
										updated = true;
									}
								}

								CacheItem.CacheStatus status = cacheItem.status;
								if(autoDownload && (status == CacheItem.CacheStatus.QUEUED))
								{
									if(item.isDownloadable() && !item.type.isLiveStream())
									{
										cacheService.downloadFile(item.uri);
									}
								}
								else if((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING))
								{
									// Items no longer being played are marked as stopped
									if(!isCurrent || (!sameTrack))
									{
										cacheService.setCacheStatus(url, CacheItem.CacheStatus.STOPPED);
										updated = true;
									}
								}
							}

							if(isCurrent && sameTrack)
							{
								// A current track that is neither playing nor paused keeps the
								// status it had.
								if(audioService.isPlaying())
								{
									if(audioService.isStreaming())
									{
										cacheService.setCacheStatus(url, CacheItem.CacheStatus.STREAMING);
									}
									else
									{
										cacheService.setCacheStatus(url, CacheItem.CacheStatus.PLAYING);
									}
									updated = true;
								}
								else if(audioService.isPaused())
								{
									cacheService.setCacheStatus(url, CacheItem.CacheStatus.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the cached-flag pass runs, and play statuses
					// are left as they are.
					int n = playlist.size();
					for(int index = 0; (index < n) && (!isCancelled()); index++)
					{
						AudioItem item = playlist.getItem(index);
						if(item != null)
						{
							String url = item.uri;
							if(cacheService.isAvailable(url))
							{
								CacheItem cacheItem = cacheService.getCacheItem(url);

								if(cacheItem.cached)
								{
									if(!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
									{
										cacheService.setCacheFlag(url, false);
										updated = true;
									}
								}
								else
								{
									if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
									{
										boolean setKeep = false;
										if(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
										{
											setKeep = true;
										}

										if(setKeep)
										{
											cacheService.setCacheFlag(url, true);
										}
										else
										{
											cacheService.setCacheStatus(url, CacheItem.CacheStatus.NONE);
										}
										updated = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(updated);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// A task that syncCache replaced, or that onStop cancelled, does not redraw.
			if(isCancelled())
			{
				return;
			}

			// Rows redraw only when doInBackground changed an entry.
			if(result && (activity.recycler != null))
			{
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/* Class functions */

	private static String getAnalyticsEventName()
	{
		// The event name is audio_event.
		return "Audio".toLowerCase() + "_event";
	}


	/* Private methods */

	private boolean isNewHtml(String urlString)
	{
		// A null URL counts as not new, so a stream without a URL gets empty info instead of a
		// fetch.
		boolean result = false;

		if(urlString != null)
		{
			result = !urlString.equals(lastBadHtml);
		}

		return result;
	}

	// Runs a new CacheSyncTask, in place of one still running.
	private void syncCache()
	{
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		// The task is tied to this activity before execute, because doInBackground reads it
		// straight away.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	private boolean cachedFileExists(String fileName)
	{
		AudioCacheService cacheService = audioCacheService;
		// False without the cache service or a non-empty file name; otherwise the file at the
		// service's cache path must exist.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
			new File(cacheService.getCachePath(fileName)).exists();
	}

	private String buildTrackLabel(AudioItem item)
	{
		// Example: title Song, artist Ann and album Best give Song (Ann, Best), and album Best
		// alone gives Song (Best). A remote item adds a space and its URI; without a title the URI
		// alone is used. The label always ends up inside the listening_to string.
		String label = "";

		if(item != null)
		{
			if(item.title != null && item.title.length() > 0)
			{
				String trackTitle = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if(hasArtist || hasAlbum || hasYear)
				{
					trackTitle += " (";
					if(hasArtist)
					{
						trackTitle += artist;
						if(hasAlbum)
						{
							trackTitle += ", " + album;
						}
						if(hasYear)
						{
							trackTitle += ", " + year;
						}
					}
					else
					if(hasAlbum)
					{
						trackTitle += album;
						if(hasYear)
						{
							trackTitle += ", " + year;
						}
					}
					else
					if(hasYear)
					{
						trackTitle += year;
					}
					trackTitle += ")";
				}

				label = trackTitle;
				if(item.isRemote())
				{
					if(label.length() > 0)
					{
						label += " ";
					}
					label += item.uri;
				}
			}
			else if(item.uri != null && item.uri.length() > 0)
			{
				label = item.uri;
			}
		}

		return getString(R.string.listening_to, label);
	}

	// permit caller to put up more detailed dialog if returns false
	private boolean canWriteSettings()
	{
		boolean result = true; // for API < Level 23

		// Settings.System.canWrite exists from API 23, where changing system settings needs a
		// separate grant by the user; earlier versions need no such grant.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	private boolean isCellularPhone()
	{
		// Without a TelephonyManager the device counts as a phone; otherwise any phone type other
		// than NONE does.
		boolean result = true;

		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(manager != null)
		{
			result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return result;
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only with a service whose playlist isSameAs this one; the receivers and several
		// controls check it before acting on the service.
		return (audioService != null) && (playlist != null) &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	// Hands the newly loaded playlist to the service, keeping the current track position
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				if(!servicePlaylist.equals(playlist))
				{
					// A service that holds an unrelated playlist is left untouched.
					if(!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service's index is kept while it still points at the service's current
					// item; otherwise that item is searched in the new list, first as an item and
					// then by its URI.
					int index = servicePlaylist.getCurrentIndex();
					if((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
							{
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index outside the new list leaves the new playlist's current index as it
					// was loaded.
					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes on the player's state before the service receives it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.pendingSeekPosition = 0;
		}
	}

	private void refreshControls()
	{
		// The seek bar is looked up on each call, since onStop drops it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the shown one only when none is shown yet or it
					// reads no_track, so a title that a broadcast has already set stays.
					if((trackTitleView == null) || (statusText == null) ||
						( (statusText != null) &&
						statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if(duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						// Progress ticks only while playing; progressUpdater then reposts itself
						// every second until playback stops.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Handle seeking by the user
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					// Only user drags seek, and only while the service still plays this playlist;
					// the time text follows the thumb in both cases.
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser && (audioService != null))
						{
							if(isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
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
				// With no service, or with another playlist playing, the bar is disabled and the
				// controls show an idle no_track state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void applyThemeColors(int primaryTint)
	{
		// Example: onCreate passes -1, so the tint comes from the toolbar theme's primary color;
		// onToolbarSwatchReady later passes the toolbar text color, or -1 when the theme had none.
		// With -1 and no toolbar theme, lightTint keeps its earlier value.
		if(primaryTint == -1)
		{
			// No tint given, so take it from the toolbar theme
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(resId != 0)
			{
				primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
				lightTint = primaryTint;
			}
		}
		else
		{
			lightTint = primaryTint;
		}

		// darkTint is the theme's inactive color for lightTint, used by the indicators when off;
		// without a toolbar theme it equals lightTint.
		darkTint = lightTint;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(resId != 0)
		{
			darkTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), lightTint);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if(playView != null)
		{
			playView.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if(pauseView != null)
		{
			pauseView.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
		}

		TextView trackItem = (TextView) findViewById(R.id.track_title);
		if(trackItem != null)
		{
			trackItem.setTextColor(lightTint);
		}

		TextView timeItem = (TextView) findViewById(R.id.time_current);
		if(timeItem != null)
		{
			timeItem.setTextColor(lightTint);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if(prevView != null)
		{
			prevView.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if(nextView != null)
		{
			nextView.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffleView != null)
		{
			shuffleView.setColorFilter(darkTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatView != null)
		{
			repeatView.setColorFilter(darkTint, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeItem = (TextView) findViewById(R.id.time_total);
		if(totalTimeItem != null)
		{
			totalTimeItem.setTextColor(lightTint);
		}
	}

	private void requestStoragePermission(final int requestType, final int index)
	{
		// The request is stored first, because the permission result arrives later in
		// onRequestPermissionsResult with only the type as its request code.
		pendingRequestType = requestType;
		pendingRequestTrack = index;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, a confirm dialog explains first; OK asks again with the
			// same request code, and any other answer clears the stored request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// show an explanation to the user
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch(which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Ask for permission and use same request code...
									ActivityCompat.requestPermissions(Audio508006.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
									break;
								}

								case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingRequestType = -1;
									pendingRequestTrack = -1;
									break;
								}

								default:
								{
									pendingRequestType = -1;
									pendingRequestTrack = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestType = -1;
							pendingRequestTrack = -1;
						}
					});
			}
			else
			{
				// Ask for permission and keep requestType for use in onRequestPermissionsResult
				String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(Audio508006.this, permissions, requestType);
			}
		}
		else
		{
			// Already has permission so set the sound directly
			switch(requestType)
			{
				case 1:
				{
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}
	}

	private void loadPlaylist(final long maxAge)
	{
		// Load from saved JSON playlist file
		Intent intent = new Intent("com.almevio.straykids.Audio508006.PlaylistManager.action.LOAD", null, this,
			Audio508006_PlaylistManager.class);
		String playlistFile = "Audio508006" + "_playlist.json";
		// maxAge goes along as MAX_AGE_MILLISECS; the manager answers with one of the PLAYLIST_*
		// broadcasts that PlaylistManagerReceiver handles.
		intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", playlistFile);
		intent.putExtra("com.almevio.straykids.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist()
	{
		// Expand track list
		Intent intent = new Intent("com.almevio.straykids.Audio508006.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio508006_PlaylistManager.class);

		// Create playlist for service
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio508006/playlist_948402_495624_508006";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		// A playlist with this screen's folder, modes and id is handed to the manager first; the
		// intent then carries the resource arrays to expand from and asks for a save once
		// expanding is done.
		Audio508006_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILES_RES_ID", R.array.Audio508006_track_files);
		intent.putExtra("com.almevio.straykids.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio508006_track_titles);
		intent.putExtra("com.almevio.straykids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio508006_track_descriptions);
		intent.putExtra("com.almevio.straykids.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio508006_track_types);
		String playlistFile = "Audio508006" + "_playlist.json";
		intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", playlistFile);
		intent.putExtra("com.almevio.straykids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Mark playlist as expanding within the activity...
		startProgressIndicator();
	}

	private void savePlaylist()
	{
		// Save changes
		Intent intent = new Intent("com.almevio.straykids.Audio508006.PlaylistManager.action.SAVE", null, this,
			Audio508006_PlaylistManager.class);

		String playlistFile = "Audio508006" + "_playlist.json";
		intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", playlistFile);

		// The manager takes the playlist to save through setCurrentPlaylist, so the SAVE intent
		// itself carries only the file name.
		Audio508006_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void refreshPlaylistView()
	{
		if(recycler == null)
		{
			return;
		}

		// The adapter is created once; later calls only give it the new playlist.
		if(recycler.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio508006);
			recycler.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null)
		{
			// The saved list position, 0 if none was saved, is restored on each refresh.
			int position = preferences.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}

		if((playlist != null) && (audioService != null))
		{
			// A requested track plays if the service is stopped, or paused on another playlist;
			// without a request, track 0 plays only when autoPlayPending is set. Example:
			// autoPlayTrack 2 while the service plays is dropped without playing, and
			// autoPlayTrack is reset to -1 either way.
			if(autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					Audio508006.this.playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if(!autoPlayPending)
				{
					return;
				}

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					Audio508006.this.playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file, separate from the per-activity getPreferences(MODE_PRIVATE) file
	 * used for the list position.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.almevio.straykids.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences preferences = getAudioPreferences();
		Playlist.RepeatMode mode;
		if(preferences != null)
		{
			// valueOf throws if the stored name is not a RepeatMode; OFF is the default when
			// nothing is stored.
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else
		{
			mode = null;
		}
		if(mode == null)
		{
			if(playlist != null)
			{
				return playlist.repeatMode;
			}
			if(audioService != null)
			{
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences preferences = getAudioPreferences();
		Playlist.ShuffleMode mode;
		if(preferences != null)
		{
			// valueOf throws if the stored name is not a ShuffleMode; SEQUENTIAL is the default
			// when nothing is stored.
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else
		{
			mode = null;
		}
		if(mode == null)
		{
			if(playlist != null)
			{
				return playlist.shuffleMode;
			}
			if(audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
	{
		// The request ends here, before the posted work runs, so neither the cancel listener nor
		// onSaveInstanceState sees it as pending.
		this.pendingTask = null;
		this.pendingItem = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio508006.this.removeDialog(3);
					// Real status-page info puts the song title under the item's title and fills
					// the station lines; empty info keeps only the item's title and clears the
					// station text.
					if((trackInfo != null) && (trackInfo != TrackInfo.empty()))
					{
						String newLine = System.getProperty("line.separator");
						if(trackInfo.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Station status, listeners and bitrate
						trackInfoShoutcast = getString((trackInfo.status != 0) ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + newLine +
							getString(R.string.metadata_current_listeners,
							trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
							getString(R.string.metadata_peak_listeners,
							trackInfo.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners,
							trackInfo.maxListeners) + newLine +
							getString(R.string.metadata_bitrate,
							trackInfo.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Dialog 3 is removed first, then every field is set and showingTrackInfo
					// raised before showDialog(2), so onPrepareDialog fills the dialog from the
					// new values.
					showDialog(2); // show track info
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the finished track-info request without cancelling it, so neither the progress
	 * dialog's cancel listener nor onSaveInstanceState finds it pending.
	 */
	void resetTrackInfo()
	{
		pendingTask = null;
		pendingItem = null;
	}

	// New info starts at the top of the dialog; only a restored dialog keeps its scroll offset.
	void updateTrackInfoViews()
	{
		// A restored dialog keeps its offset because this is not called on restore.
		trackInfoScrollY = 0;
	}

	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener positive,
		DialogInterface.OnCancelListener cancel)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message);

		// The same listener handles both buttons
		builder.setPositiveButton(android.R.string.ok, positive);
		// Both buttons share the listener, which tells them apart by the which argument.
		builder.setNegativeButton(android.R.string.cancel, positive);

		// Set up cancel listener to know that the user hit the back button
		builder.setOnCancelListener(cancel);

		// Show confirmation message
		builder.create().show();
	}

	private void playTrack(final int pos)
	{
		// The playlist's current index is set before the service gets the playlist, so both agree
		// on the track.
		if(playlist != null)
		{
			// Set current index
			playlist.setCurrentIndex(pos);
		}

		// Create service intent to start playing selected item
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		// The item is read from the adapter; without an adapter, an item or a service, nothing
		// starts.
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(pos) : null;
		if((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.pendingSeekPosition = 0;
			audioService.setResumePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio508006.this, audioService.getClass());
			intent.putExtra("com.almevio.straykids.extra.TRACK_INDEX", pos);
			startService(intent);
			trackTitleView = null;

			// When the service is not bound yet, the play intent is also used to bind;
			// onServiceConnected then draws the controls.
			if(serviceBound == false)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshControls();
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String text)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			// Switching to SHUFFLE shuffles this playlist again on each call.
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// Apply to the playlist of the running AudioService
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Only re-shuffle the service playlist if it doesn't have the same tracks as ours
				boolean reshuffle = (playlist == null);
				if(!reshuffle)
				{
					reshuffle = !servicePlaylist.hasSameOrder(playlist);
				}
				if(reshuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Save the playlist mode to preferences.
		SharedPreferences preferences = getAudioPreferences();
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				// commit writes before returning, so the next getShuffleMode already reads the new
				// mode.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if((text != null) && (text.length() > 0))
		{
			showToast(text);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(indicatorView != null)
		{
			int color;
			switch(mode)
			{
				// Off draws the indicator in darkTint and on in lightTint.
				case SEQUENTIAL:
					indicatorView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = darkTint;
					break;
				case SHUFFLE:
					color = lightTint;
					break;
				default:
					indicatorView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(darkTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String text)
	{
		// The mode goes to the service, the playlist and the preferences, so the service, the menu
		// and the indicator agree.
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if((playlist != null))
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Save the repeat mode to preferences.
		SharedPreferences preferences = getAudioPreferences();
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if((text != null) && (text.length() > 0))
		{
			showToast(text);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if(indicatorView != null)
		{
			int color;
			switch(mode)
			{
				// OFF shows the repeat icon in darkTint; ONE_TRACK shows the repeat-one icon and
				// ALL_TRACKS the repeat icon, both in lightTint.
				case OFF:
					indicatorView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = darkTint;
					break;
				case ONE_TRACK:
					indicatorView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = lightTint;
					break;
				case ALL_TRACKS:
					indicatorView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = lightTint;
					break;
				default:
					indicatorView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(darkTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Updates the play/pause button states based on the service state
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only while the service plays this screen's playlist; a service
		// playing another playlist leaves Play visible here.
		boolean playing = isPlaying && isPlayingCurrentPlaylist();

		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(playing)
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
	 * This saves into getPreferences(MODE_PRIVATE). "listIndex" is the first fully visible
	 * row, or 0 when none is. The player state and current track are added only when a
	 * playlist exists.
	 */
	private void savePlaybackState()
	{
		// Save list position, player state and current track to preferences
		if(layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", position);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setCurrentTimeText(String time)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	// Shows the title text of the currently playing song
	private void setTrackTitleText(String title)
	{
		// statusText is updated even when the view is missing, so the saved StatusText and the
		// no_track checks see the latest text.
		statusText = title;

		if(trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void stopBlinking()
	{
		// Blinking is stopped only once the time view has been looked up, and the text is then
		// left visible.
		if((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Show progress for expanding the playlist, or remember to do so once the menu is ready
	private void startProgressIndicator()
	{
		if(refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	private void stopProgressIndicator()
	{
		if(refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	private String getTypeLabel(int type)
	{
		int stringResId;

		// Maps the RingtoneManager type to its label; any type other than ringtone, notification
		// or alarm throws IllegalArgumentException.
		if(type != RingtoneManager.TYPE_ALARM)
		{
			switch(type)
			{
				case RingtoneManager.TYPE_RINGTONE:
				{
					stringResId = R.string.ringtone;
					break;
				}

				case RingtoneManager.TYPE_NOTIFICATION:
				{
					stringResId = R.string.notification_sound;
					break;
				}

				default:
				{
					throw new IllegalArgumentException("Invalid type: " + type);
				}
			}
		}
		else
		{
			stringResId = R.string.alarm_sound;
		}

		return getString(stringResId);
	}

	private void setAsRingtone(final int pos, final int type)
	{
		// External storage must be mounted. Live streams cannot be set, and a ringtone needs a
		// phone, while notification and alarm sounds are set on any device.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
							Toast.LENGTH_LONG).show();
					}
					else if(isCellularPhone() || (type != RingtoneManager.TYPE_RINGTONE))
					{
						// Pass playlist track/folder info to the set ringtone service.
						Intent intent = new Intent(this, SetRingtoneService.class);
						// SetRingtoneService receives the item, the playlist's folder and the
						// sound type.
						intent.putExtra("com.almevio.straykids.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.almevio.straykids.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.almevio.straykids.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getTypeLabel(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	private void showToast(String message)
	{
		if((message != null) && (message.length() > 0))
		{
			// One Toast is reused, so a new message replaces the one on screen instead of queueing
			// behind it.
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void requestWriteSettingsPermission(final int type, final int position)
	{
		// The request is stored before the dialog, since the answer returns later through
		// onActivityResult with code 50.
		pendingRequestType = type;
		pendingRequestTrack = position;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// ACTION_MANAGE_WRITE_SETTINGS opens the settings page of the app
							// named by this package URI.
							intent.setData(Uri.parse("package:com.almevio.straykids"));
							startActivityForResult(intent, 50);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingRequestType = -1;
							pendingRequestTrack = -1;
							break;
						}

						default:
						{
							pendingRequestType = -1;
							pendingRequestTrack = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestType = -1;
					pendingRequestTrack = -1;
				}
			});
	}


	/* Inner task classes */

	// Updates the seekbar and current time once a second while playing
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Ends when the service is gone. It reposts itself every second only while the service
			// is playing, so it stops on pause or stop.
			if(audioService == null)
			{
				return;
			}

			if(seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				if(position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if(audioService.isPlaying())
				{
					seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};
}
