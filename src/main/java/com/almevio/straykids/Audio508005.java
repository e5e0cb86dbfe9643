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

public class Audio508005 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * One checker shared by every instance of this screen; isParentReachable asks it whether the
	 * parent screen can be reached, passing the literal "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Background color from the last onToolbarSwatchReady call whose color was not -1; it is
	 * painted onto the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Root view of track info dialog 2, inflated in onCreateDialog. onPrepareDialog fills its
	 * fields and onSaveInstanceState reads its scroll offset, and both skip their view work while
	 * it is still null.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info text. onSaveInstanceState captures it while dialog 2 is
	 * showing, onCreate restores it, onPrepareDialog posts a scroll to it, and showTrackInfo
	 * resets it to 0 for a new item.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by dialog 2, written by updateShowTrackInfoFields and read by onPrepareDialog.
	 * That method always sets artist, album and year to empty strings, so those sections stay
	 * hidden for data it fills in; every field also round-trips through the saved instance state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Row whose track info was requested through context menu group 6. onPrepareDialog(3) reads it
	 * to choose a loader; it is cleared when info is shown, when an asset can't be opened or when
	 * the progress dialog is cancelled, and it is saved as a parcelable so a recreated screen
	 * treats the request as still open.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The loader currently fetching track info, kept so that cancelling progress dialog 3 or
	 * destroying the screen can cancel it with interruption.
	 */
	LoadTask trackInfoTask;
	/**
	 * A live stream URI compared with each stream whose info is requested; a match makes
	 * onPrepareDialog show empty info instead of starting the page loader. It is saved and
	 * restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes through Audio508005_PlaylistManager (load, expand, save) rather
	 * than being built directly from resource arrays. It picks the load path in onCreate, gates
	 * saving in onStop and reloading in onRestart, and survives recreation as
	 * "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	/**
	 * Last text handed to setTrackTitle. Comparing it with the no_track string decides whether
	 * updatePlaybackUi may replace the title and whether a stop or a new now-playing text clears
	 * it.
	 */
	private String statusText;
	/**
	 * When set, onServiceConnected or refreshPlaylistAdapter plays track 0 and then clears it;
	 * onCreate starts it out false.
	 */
	private boolean autoPlayPending;
	/**
	 * -1 means no theme color has been picked; onCreate replaces it with ColorNames.getDefault,
	 * and its name fills the share text when nothing else describes the track.
	 */
	int themeColor = -1;

	/**
	 * Checks each playlist row's cache entry against the file system and the audio service, off
	 * the main thread. doInBackground returns true when any entry was changed, and onPostExecute
	 * then redraws the whole list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Must be set before execute(); startCacheSync does so. The background thread reads the
		 * owner's playlist, audio service and cache service through it.
		 */
		Audio508005 owner;

		@Override
		protected final Boolean doInBackground(Object[] arguments) {
			boolean dirty = false;
			// Read once, so the loop works on one playlist and one service even if the activity
			// swaps them during the run; the cache service, by contrast, is read through owner on
			// each use.
			final Playlist playlist = owner.playlist;
			final AudioService audioService = owner.audioService;
			// Without a playlist or a bound cache service nothing is checked and the result stays
			// false, so no redraw follows.
			if (playlist != null && owner.audioCacheService != null) {
				// Both policies are read once per run, so a change in settings takes effect on the
				// next sync.
				boolean offlineEnabled = CachePolicy.isCacheEnabled();
				boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
				boolean currentlyPlaying;
				if (audioService != null) {
					// currentlyPlaying holds when the service's playlist isSameAs ours, whatever
					// its play state. Every later use of isCurrentItem is paired with
					// currentlyPlaying, so which row counts as current only matters when this list
					// is loaded in the service.
					currentlyPlaying = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentAudioItem = currentlyPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount; ++i) {
						// Checked before each row, so a newer sync started by startCacheSync, or
						// the cancel in onStop, stops this run at the next row; entries already
						// changed keep their new values.
						if (isCancelled()) {
							break;
						}
						AudioItem listItem = playlist.getItem(i);
						if (listItem != null) {
							String itemUrl = listItem.uri;
							boolean isCurrentItem = listItem.isSameAs(currentAudioItem);
							// Rows the cache service doesn't know skip all file checks, yet the
							// block after this one can still record a play status for the current
							// row.
							boolean itemAvailable = owner.audioCacheService.isAvailable(itemUrl);
							if (itemAvailable) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUrl);
								// A cached entry stays cached only when offline caching is
								// enabled, the entry names a file and that file exists under
								// getCachePath. For example, if the file was removed from storage,
								// the cached flag is cleared and the list is marked for redraw.
								if (cacheItem.cached) {
									boolean statusValid = false;
									if (offlineEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(owner.audioCacheService.getCachePath(cacheItem.fileName));
										if (file.exists()) {
											statusValid = true;
										}
									}
									if (!statusValid) {
										owner.audioCacheService.setCacheFlag(itemUrl, false);
										dirty = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean statusValid = false;
									if (offlineEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(owner.audioCacheService.getCachePath(cacheItem.fileName));
										if (file.exists()) {
											statusValid = true;
										}
									}
									// A DOWNLOADED entry whose file exists becomes cached. Either
									// outcome counts as a change, so the list is always redrawn
									// after handling one.
									if (statusValid) {
										owner.audioCacheService.setCacheFlag(itemUrl, true);
									} else {
										owner.audioCacheService.setCacheStatus(itemUrl, CacheItem.CacheStatus.NONE);
									}
									dirty = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued entries start a download only with auto download enabled,
								// and only for downloadable rows that are not live streams; other
								// queued rows keep waiting.
								if (autoDownloadEnabled && status == CacheItem.CacheStatus.QUEUED) {
									if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
										owner.audioCacheService.downloadFile(listItem.uri);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
										&& !(currentlyPlaying && isCurrentItem)) {
									// Not the item being played any more
									owner.audioCacheService.setCacheStatus(itemUrl, CacheItem.CacheStatus.STOPPED);
									dirty = true;
								}
							}
							// The current row's status copies the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, unchanged otherwise. The list is
							// marked dirty on every run while playing or paused, so each such sync
							// ends with a redraw.
							if (currentlyPlaying && isCurrentItem) {
								// Synchronize status to currently playing item
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										owner.audioCacheService.setCacheStatus(itemUrl, CacheItem.CacheStatus.STREAMING);
									} else {
										owner.audioCacheService.setCacheStatus(itemUrl, CacheItem.CacheStatus.PLAYING);
									}
									dirty = true;
								} else if (audioService.isPaused()) {
									owner.audioCacheService.setCacheStatus(itemUrl, CacheItem.CacheStatus.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound only the file checks run: no downloads start and
					// no play statuses are written.
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem listItem = playlist.getItem(i);
						if (listItem != null) {
							String itemUrl = listItem.uri;
							boolean itemAvailable = owner.audioCacheService.isAvailable(itemUrl);
							if (itemAvailable) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUrl);

								if (cacheItem.cached) {
									boolean statusValid = false;
									if (offlineEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(owner.audioCacheService.getCachePath(cacheItem.fileName));
										if (file.exists()) {
											statusValid = true;
										}
									}
									if (!statusValid) {
										owner.audioCacheService.setCacheFlag(itemUrl, false);
										dirty = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean statusValid = false;
									if (offlineEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(owner.audioCacheService.getCachePath(cacheItem.fileName));
										if (file.exists()) {
											statusValid = true;
										}
									}
									if (statusValid) {
										owner.audioCacheService.setCacheFlag(itemUrl, true);
									} else {
										owner.audioCacheService.setCacheStatus(itemUrl, CacheItem.CacheStatus.NONE);
									}
									dirty = true;
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService audioCacheService = owner.audioCacheService;
			}
			return dirty;
		}

		/**
		 * Empty, so a cancelled run does not redraw; the run that replaced it, or the next cache
		 * broadcast, redraws instead.
		 */
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean itemUpdated)
		{
			// The task doesn't track which rows changed, so any changed entry refreshes the whole
			// adapter; a cancelled run skips this even if it already changed entries.
			if (!isCancelled() && itemUpdated) {
				RecyclerView recyclerView = owner.recyclerView;
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The most recent sync. startCacheSync cancels it before starting a new one and onStop cancels
	 * it, so older runs stop at their next row check.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheListener cacheSession;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * This screen's playlist. It is built from resources in onCreate, replaced by the manager's
	 * loaded or expanded playlist, and swapped for the service's own instance in
	 * onServiceConnected when the two are the same list.
	 */
	private Playlist playlist;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; many paths test it for
	 * null because clicks and broadcasts can arrive before the connection does.
	 */
	private AudioService audioService;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Handles the binding to AudioService made in onStart or playTrack and released in onStop.
	 */
	private ServiceConnection serviceConnection;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection;
	/**
	 * Taken from bindService's return value in onStart and set again on connection; onStop unbinds
	 * the cache service only while it is true.
	 */
	private boolean cacheBound;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner should show once the refresh menu item exists;
	 * onCreateOptionsMenu reads it, and it survives recreation as "StartProgressWhenActionReady".
	 */
	private boolean refreshProgressVisible;
	/**
	 * Whether the options menu keeps its refresh entry; set for playlists handled by the manager
	 * and saved as "NeedRefreshAction".
	 */
	private boolean needRefreshAction;
	private LocalBroadcastManager localBroadcastManager;
	private Toast toast = null;
	/**
	 * Both icon colors are replaced in applyThemeColors, which onCreate calls: activeIconColor
	 * when the toolbar theme resolves, defaultIconColor when a color is passed in or the toolbar
	 * theme resolves.
	 */
	private int defaultIconColor = -536870913;
	private int activeIconColor = -536870913;
	/**
	 * Set when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Follows the connection callbacks; onStop also clears it after unbinding.
	 */
	private boolean serviceBound = false;
	private SeekBar seekBar;
	/**
	 * Toggles the elapsed-time label on and off while this playlist is paused; resetTitleBlink
	 * stops it and leaves the label visible.
	 */
	private BlinkTimer titleBlinkTimer;
	/**
	 * True from a bindService call until onStop, so onStart does not bind twice while a connection
	 * is pending, and onStop unbinds even if the connection never arrived.
	 */
	private boolean serviceBinding = false;
	private ImageButton playButton, pauseButton;
	/**
	 * Switches for context menu entries and their handlers; all of them start out true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides whether the share entry of the options menu stays and shows as an action.
	 */
	private boolean shareActionEnabled = true;
	private boolean titleBlinkVisible = false;
	/**
	 * View lookups cached lazily by the set...Text helpers. trackTitleView is cleared in playTrack
	 * and onStop, which also lets updatePlaybackUi take the title from the service again.
	 */
	private TextView currentTimeView, totalTimeView, trackTitleView;
	/**
	 * True while track info dialog 2 is showing; both its OK button and its cancel clear it. It is
	 * saved so that a recreated screen reloads the playlist at once.
	 */
	boolean showingTrackInfo;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Refreshes the seek bar and elapsed time once a second while the service plays; its body is
	 * built in the constructor.
	 */
	private Runnable progressUpdater;
	/**
	 * Ringtone, notification or alarm request (1, 2 or 3) and the row it targets, held while a
	 * permission dialog or the system settings screen is open; -1 in both means nothing is
	 * pending.
	 */
	private int pendingRequestCode;
	private int pendingTrackIndex;
	/**
	 * Bound to the looper of the thread that creates the activity; track info results and their
	 * fallbacks are posted through it.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Display rotation noted in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Row to play from the launch intent's "AutoPlayTrack" extra, -1 for none. It is used once, by
	 * whichever of onServiceConnected or refreshPlaylistAdapter runs with both a playlist and a
	 * service, and reset to -1 there even when nothing plays.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the blink runnable, the progress runnable and both service connections here, before
	 * any view exists; each looks its views up only when it runs.
	 */
	public Audio508005() {
		titleBlinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				// Each tick flips the label: titleBlinkVisible starts false, so the first tick
				// hides it, the next shows it, and so on.
				if (currentTimeView != null) {
					int displayVisibility = View.INVISIBLE;
					if (titleBlinkVisible) {
						displayVisibility = View.VISIBLE;
					}
					currentTimeView.setVisibility(displayVisibility);
					titleBlinkVisible = !titleBlinkVisible;
				}
			}
		});
		playlistManagerReceiver = null;
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				// Shows the service position on the seek bar and as text, with 0:00 when the
				// position is -1. It posts itself again after 1000 ms only while the service
				// reports playing, so a pause or stop ends the loop until updatePlaybackUi starts
				// it again.
				if (audioService != null && seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		serviceConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				// The cast expects AudioService to bind with a ServiceBinder; the service object
				// itself comes from its serviceReference.
				ServiceBinder binder = (ServiceBinder) service;
				AudioService boundService = (AudioService) binder.serviceReference.get();
				audioService = boundService;
				serviceBound = true;
				// The UI is refreshed before the playlist hand-off below, so it first reflects
				// whatever the service held at connection time.
				updatePlaybackUi();

				// Blink the elapsed time while our playlist is paused
				if (audioService != null && isCurrentPlaylistPlaying()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinkTimer != null) {
							titleBlinkTimer.start();
						}
					}
				}

				// Check for active playlist
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// If the service doesn't already have a playlist, set to our playlist
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						// An empty service receives our playlist without starting playback, with
						// seek position 0 and resume off.
						audioService.setPlaylist(playlist);
						audioService.pendingSeekPosition = 0;
						audioService.setResumePlayback(false);
					} else {
						// Check if we're already playing our playlist
						if (playlist.isSameAs(servicePlaylist)) {
							// When the service already holds an equivalent list, this screen
							// adopts the service's instance so the rows show the service's current
							// index and play states; the adapter is pointed at it too.
							playlist = servicePlaylist;
							audioService.pendingSeekPosition = 0;
							audioService.setResumePlayback(false);
							PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (audioListAdapter != null) {
								audioListAdapter.setPlaylist(servicePlaylist);
							}
						}
					}
					// The launch track plays only when the service is stopped or is paused on
					// another playlist. For example, AutoPlayTrack 2 while the service plays this
					// list leaves playback alone; either way the request is used up.
					if (autoPlayTrack >= 0) {
						if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying())) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else {
						if (autoPlayPending) {
							playTrack(0);
							autoPlayPending = false;
						}
					}
				}

				// Icons follow the stored modes, which may differ from the modes the service held.
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());

			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				serviceBound = false;
			}
		};
		cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				ServiceBinder binder = (ServiceBinder) service;
				AudioCacheService boundService = (AudioCacheService) binder.serviceReference.get();
				audioCacheService = boundService;
				cacheBound = true;
				// switchFile gets the shared "audio_cache.dat" and checkCache gets this screen's
				// own file; both run before the first sync starts, so rows get cache states as
				// soon as the service is available.
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.checkCache("Audio508005_cache.dat");
				startCacheSync();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				cacheSession = null;
			}
		};
	}

	/**
	 * Stores the request and row first, because permission dialogs answer later through
	 * onRequestPermissionsResult, which reads pendingTrackIndex. With the permission already
	 * granted the request runs at once; otherwise the system is asked, after a rationale dialog
	 * when Android says one should be shown.
	 */
	private void ensureWriteStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The request code passed here is pendingRequestCode, so
								// onRequestPermissionsResult can route the answer to the ringtone,
								// notification or alarm case.
								ActivityCompat.requestPermissions(Audio508005.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Permission already granted
			switch (requestCode) {
				case 1:
					// The second argument carries the list row index taken from the context menu
					// item id. startRingtoneService reads it as the track position, and the case
					// number picks the real RingtoneManager type.
					startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared here only on the granted path; the request paths leave both values set until
			// a result arrives.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved json playlist, passing maxAgeMillis as
	 * MAX_AGE_MILLISECS; onCreate passes 0 when track info is being restored and a day otherwise,
	 * and onRestart a day. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent serviceIntent = new Intent("com.almevio.straykids.Audio508005.PlaylistManager.action.LOAD", null, this, Audio508005_PlaylistManager.class);
		serviceIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", "Audio508005_playlist.json");
		serviceIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * Ends a track info fetch: clears the task and request, then on the handler's thread removes
	 * progress dialog 3, fills the text fields and shows dialog 2 from the top. onPrepareDialog
	 * calls it with TrackInfo.empty() for a stream whose URI matches lastBadHtml.
	 */
	void showTrackInfo(final AudioItem listItem, final TrackInfo trackMetadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					updateShowTrackInfoFields(listItem, trackMetadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBadHtml(listItem.uri);
				}
			});
		}
	}

	/**
	 * Clears the fetch bookkeeping without showing anything, so a later save of instance state no
	 * longer records an open request.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Puts the info dialog's text back at the top on its next preparation.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Builds dialog 2's texts. Metadata counts only when non-null and not the TrackInfo.empty()
	 * object itself, compared by reference. With a song title the result is the row title, two
	 * line separators and the song title, e.g. "Radio", a blank line, "Song". The status block
	 * joins the online or offline line, listener counts, peak, maximum and bitrate with the line
	 * separator; without metadata it stays empty.
	 */
	private void updateShowTrackInfoFields(AudioItem listItem, TrackInfo trackMetadata) {
		String shoutcastInfo = "";
		if (trackMetadata != null && trackMetadata != TrackInfo.empty()) {
			String separator = System.getProperty("line.separator");
			if (trackMetadata.getSongTitle().length() > 0) {
				this.trackInfoTitle = listItem.title + separator + separator + trackMetadata.getSongTitle();
			} else {
				this.trackInfoTitle = listItem.title;
			}
			shoutcastInfo = getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + separator + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + separator + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
		} else {
			this.trackInfoTitle = listItem.title;
		}
		this.trackInfoShoutcast = shoutcastInfo;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = listItem.description;
	}

	/**
	 * SEQUENTIAL draws the shuffle drawable with activeIconColor, SHUFFLE keeps the current
	 * drawable with defaultIconColor, and any other mode gets the SEQUENTIAL look. A missing
	 * button, as before the controls exist, is skipped.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int iconColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconColor = activeIconColor;
					break;
				case SHUFFLE:
					iconColor = defaultIconColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to this screen's playlist and to the service's, shuffling each when
	 * turning shuffle on, then redraws the icon, stores the mode under "PLAYLIST_MODE" and shows
	 * the message. Options menu callers pass null to change the mode without a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// Shuffle the service's playlist unless it is the one already shuffled above
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		// The stored mode is what getShuffleMode reads first, so it outlasts both playlists and is
		// what the next load or restart starts with.
		SharedPreferences preferences = getPlaylistPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one drawable; the
	 * tint applied after the switch is the one left on the view, activeIconColor for OFF and
	 * defaultIconColor for the other two.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int iconColor;
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconColor = activeIconColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iconColor = defaultIconColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					iconColor = defaultIconColor;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service, this playlist, the icon and the "REPEAT_MODE" preference; the
	 * preference is what getRepeatMode reads first, so it decides the mode that later loads and
	 * restarts begin with.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences preferences = getPlaylistPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener that switches on the button id, while back or an outside tap
	 * goes to the separate cancel handler.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener callbackHandler, DialogInterface.OnCancelListener cancelHandler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, callbackHandler).setNegativeButton(android.R.string.cancel, callbackHandler).setOnCancelListener(cancelHandler).create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when the caller reports playing and the
	 * service holds this playlist, play otherwise, so playback of a different playlist shows the
	 * play button here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			int displayVisibility = View.VISIBLE;
			if (playing) {
				displayVisibility = View.GONE;
			}
			playButton.setVisibility(displayVisibility);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			int displayVisibility = View.GONE;
			if (playing) {
				displayVisibility = View.VISIBLE;
			}
			pauseButton.setVisibility(displayVisibility);
		}
	}

	/**
	 * Explains the need first; OK opens the system write settings page for this package with
	 * request code 50, and onActivityResult continues with the storage step once the setting is
	 * allowed. Cancel, back or any other button clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionRequestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionRequestIntent.setData(Uri.parse("package:com.almevio.straykids"));
						startActivityForResult(permissionRequestIntent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service. If the service holds an
	 * unrelated list it is left alone; if it holds a different but equivalent instance, the loaded
	 * one takes over the service's current track first. A service with no playlist just receives
	 * the loaded one.
	 */
	private void applyLoadedPlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// Keep the service's current track selected in the loaded playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it points at the item the
					// service is playing; otherwise the item is looked up in the loaded list,
					// first as an item, then by URI. For example, with the service index at -1
					// while it plays a track found at index 5 of the loaded list, the loaded list
					// selects 5.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = loadedPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// isValidIndex rejects -1 and out-of-range positions, so a track that can't be
					// found leaves the loaded list's own selection as it was.
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The loaded list records the service's state, which savePlaybackState later
				// stores as "playerState".
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.pendingSeekPosition = 0;
		}
	}

	/**
	 * One Toast is reused, so quick taps on shuffle or repeat replace the text instead of queueing
	 * several toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * -1 asks for the toolbar theme's primary color; any other value is used as it is.
	 * activeIconColor is then derived from defaultIconColor through getInactiveColor when the
	 * toolbar theme resolves. Transport buttons, title and time texts get defaultIconColor,
	 * shuffle and repeat get activeIconColor until updateShuffleIcon or updateRepeatIcon recolors
	 * them for the current mode.
	 */
	private void applyThemeColors(int defaultColor) {
		if (defaultColor == -1) {
			int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarThemeRes);
				defaultColor = ThemeUtils.getPrimaryColor(toolbarThemeContext);
				defaultIconColor = defaultColor;
			}
		} else {
			defaultIconColor = defaultColor;
		}
		// Restore defaults
		activeIconColor = defaultIconColor;
		int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarThemeRes);
			activeIconColor = ThemeUtils.getInactiveColor(toolbarThemeContext, defaultIconColor);
		}
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(defaultIconColor);
		}
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(defaultIconColor);
		}
		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(defaultIconColor);
		}
	}

	/**
	 * Sends a row to SetRingtoneService as ringtone, notification or alarm sound once external
	 * storage is mounted, the playlist and row exist and the row is not a live stream. The item,
	 * the playlist folder and the RingtoneManager type travel as extras; each failed check ends in
	 * a long toast instead.
	 */
	private void startRingtoneService(int trackPosition, int ringtoneType) {
		String extState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extState)) {
			if (playlist != null) {
				AudioItem listItem = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;
				if (listItem != null) {
					boolean audioItemIsLiveStream = listItem.type.isLiveStream();
					if (audioItemIsLiveStream) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						boolean phoneAvailable = hasPhoneService();
						// Only the phone ringtone needs telephony; notification and alarm sounds
						// are sent on devices without it.
						if (phoneAvailable || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.almevio.straykids.SetRingtoneService.AUDIO_ITEM", listItem);
							ringtoneIntent.putExtra("com.almevio.straykids.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.almevio.straykids.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(ringtoneIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the label up on first use and does nothing while the controls are absent;
	 * setCurrentTimeText and setTrackTitle follow the same pattern.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Selects a row and starts it in the service: this playlist is handed over with seek position
	 * 0 and resume off, then a play action with TRACK_INDEX is started. The row is read from the
	 * adapter at the same position, so nothing plays before the adapter exists or while
	 * audioService is null. If the connection has dropped, the same intent also binds again;
	 * otherwise the UI refreshes at once.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedAudioItem = (audioListAdapter != null) ? (AudioItem) audioListAdapter.getItem(position) : null;
		if (selectedAudioItem != null && audioService != null) {
			// Set playlist for service
			audioService.setPlaylist(playlist);
			audioService.pendingSeekPosition = 0;
			audioService.setResumePlayback(false);

			// Set initial track to play
			String action = audioService.getPlayAction();
			Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
			serviceIntent.putExtra("com.almevio.straykids.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			// Dropping the cached title view makes updatePlaybackUi take the new now-playing text
			// instead of keeping the old title.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types used in this file have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName = null;
		switch (ringtoneType) {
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
	 * statusText is kept even when the label is absent, so the title can still be saved and
	 * restored.
	 */
	private void setTrackTitle(String titleString) {
		statusText = titleString;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleString);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. A fresh playlist
	 * carrying this screen's folder, stored modes and class name as id is registered with the
	 * manager first. The result arrives as a PLAYLIST_EXPANDED broadcast or an ERROR with
	 * ERROR_EXPANDING, both of which stop the spinner started here.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.almevio.straykids.Audio508005.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio508005_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio508005/playlist_948402_495624_508005";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = this.getClass().getName();
		Playlist newPlaylist = expander.build();
		Audio508005_PlaylistManager.setCurrentPlaylist(newPlaylist);
		// The manager receives resource ids rather than the arrays themselves, and
		// SAVE_AFTER_EXPANDING makes it store the result in the same json file that
		// startPlaylistLoad reads.
		serviceIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILES_RES_ID", R.array.Audio508005_track_files);
		serviceIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio508005_track_titles);
		serviceIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio508005_track_descriptions);
		serviceIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio508005_track_types);
		serviceIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", "Audio508005_playlist.json");
		serviceIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		// Show refresh indicator until expansion is complete
		updateRefreshMenuItem();
	}

	/**
	 * Restores the scroll position saved by savePlaybackState. Auto-play only starts when the
	 * service is stopped, or is paused on a different playlist. A service paused on our own list
	 * keeps its paused position.
	 */
	private void refreshPlaylistAdapter() {
		// The adapter is created once and afterwards only pointed at the current playlist, so
		// later loads just swap its data.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio508005));
			} else {
				PlaylistAdapter audioListAdapter= (PlaylistAdapter) recyclerView.getAdapter();
				if (audioListAdapter != null) {
					audioListAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// Scroll to the saved list position
				int firstVisibleItemIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstVisibleItemIndex);
				}

			}

			// Play the requested track
			if (playlist != null && audioService != null) {
				// Needs both a playlist and a service; otherwise the auto-play request waits for
				// onServiceConnected, which makes the same stopped-or-paused check.
				if (autoPlayTrack >= 0) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean samePlaylist = playlist.isSameAs(servicePlaylist);
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean samePlaylist = playlist.isSameAs(servicePlaylist);
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
				}
				// autoPlayPending is cleared whether or not track 0 played.
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The file name carries no screen id; the shuffle and repeat modes stored in it are read back
	 * by getShuffleMode and getRepeatMode.
	 */
	private SharedPreferences getPlaylistPrefs() {
		return getSharedPreferences("com.almevio.straykids.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins, with OFF when nothing is stored; an unknown stored name makes
	 * valueOf throw IllegalArgumentException. The playlist, then the service, then OFF are used
	 * only when no preferences object comes back.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPlaylistPrefs();
		if (preferences != null) {
			String repeatModeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}

		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPlaylistPrefs();
		if (preferences != null) {
			String shuffleModeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}

		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, under "listIndex" in this
	 * activity's private preferences, together with the playlist's player state and current index.
	 * refreshPlaylistAdapter scrolls back to "listIndex".
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstCompletelyVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemIndex == RecyclerView.NO_POSITION) {
				firstCompletelyVisibleItemIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstCompletelyVisibleItemIndex);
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
	 * True whenever the service holds a playlist isSameAs this one, whether playing, paused or
	 * stopped; false without a service or a playlist. It gates most controls and every audio
	 * service broadcast.
	 */
	private boolean isCurrentPlaylistPlaying() {
		if (audioService == null || playlist == null) {
			return false;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		return playlist.isSameAs(servicePlaylist);
	}

	/**
	 * Settings.System.canWrite exists from Android M on; earlier versions return true without
	 * asking.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean available = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return available;
	}

	/**
	 * With the refresh item present the spinner shows at once by expanding its action view;
	 * without it the flag asks onCreateOptionsMenu to show it later.
	 */
	private void updateRefreshMenuItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressVisible = false;
		} else {
			refreshProgressVisible = true;
		}
	}

	/**
	 * Resets the seek bar and the elapsed time to zero after a stop.
	 */
	private void resetProgressDisplay() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Collapses the refresh action view if present and withdraws any pending request to show it.
	 */
	private void stopRefreshAnimation() {
		// Stop refresh animation
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressVisible = false;
	}

	/**
	 * Rebuilds the controls from the service, looking the seek bar up again because onStop drops
	 * it. When the service holds this playlist, the bar gets the duration as its maximum and the
	 * position as progress, the labels show both as text and the one-second loop starts while
	 * playing; otherwise everything shows 0:00 and no track with a disabled bar.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				// Set to max duration of track
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when nothing has set it yet or it
					// shows no_track, so text set by broadcasts is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String displayText;
					if (position != -1) {
						seekBar.setProgress(position);
						displayText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						displayText = "0:00";
					}
					setCurrentTimeText(displayText);
					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00.
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Keep updating progress while playing
					if (audioService.isPlaying()) {
						// Starts the progress loop; progressUpdater keeps posting itself while
						// playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Replaced on each call. Only user drags act; they seek only while the service
				// holds this playlist, and the label follows the thumb in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Inactive seekbar and text views
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();
				// Rows are redrawn so their play states drop back when the service holds another
				// playlist or none.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist reaches the manager through setCurrentPlaylist before the save request, since
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.almevio.straykids.Audio508005.PlaylistManager.action.SAVE", null, this, Audio508005_PlaylistManager.class);
		serviceIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", "Audio508005_playlist.json");
		Audio508005_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * The blink is reset only once the time label has been found; it is then left visible.
	 */
	private void resetTitleBlink() {
		if (titleBlinkTimer != null) {
			if (currentTimeView != null) {
				titleBlinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Group ids 1 to 4, 6, 11 to 13, 18 and 19 must match the cases in onContextItemSelected. The ringtone entry
	 * needs telephony, while notification and alarm sounds don't.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int index) {
		// Entries exist only for valid rows. Each entry uses the row index as its item id and the
		// action as its group id, which is how onContextItemSelected learns both.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem listItem = playlist.getItem(index);
			if (listItem != null) {
				contextMenu.setHeaderTitle(listItem.title);
				contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			boolean hasPhoneService = hasPhoneService();
			if (ringtoneMenuEnabled && hasPhoneService) {
				contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
			// Cache entries for downloadable items that aren't live streams: a cached item can be
			// restarted or deleted, a queued or running download cancelled, any other downloaded.
			if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
				// Without a bound cache service, or for a URI it doesn't know, an empty entry is
				// used, which offers downloading.
				CacheItem cacheItem = (audioCacheService != null && audioCacheService.isAvailable(listItem.uri)) ? audioCacheService.getCacheItem(listItem.uri) : CacheItem.createEmpty();
				if (cacheItem.cached) {
					contextMenu.add(18, index, Menu.NONE, R.string.audio_context_menu_restart);
					contextMenu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
				} else if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
					contextMenu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
				} else {
					contextMenu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
					contextMenu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The activity title doubles as the analytics label.
		return getString(R.string.Audio508005_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from requestWriteSettingsPermission. If the setting is now allowed, a
	 * pending request continues to the storage permission step; otherwise it is dropped. Every
	 * code also reaches the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Retry after the system settings permission request
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					ensureWriteStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes transport and mode buttons. Play, pause and stop send actions to the service;
	 * previous and next go to the service only while it holds this playlist and otherwise move
	 * this list's selection. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {

					// Set playlist for service
					audioService.setPlaylist(playlist);
					audioService.pendingSeekPosition = 0;

					// Set initial track to play
					String action = audioService.getPlayAction();
					Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
					// Play resumes from the selected row, or row 0 without a playlist; it needs an
					// existing service reference and, unlike playTrack, does not bind.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					serviceIntent.putExtra("com.almevio.straykids.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else {
				if (id == R.id.pause) {
					if (audioService != null) {
						String action = audioService.getPauseAction();
						Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
						startService(serviceIntent);
					}
				} else {
					if (id == R.id.stop) {
						if (audioService != null) {
							String action = audioService.getStopAction();
							Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
							startService(serviceIntent);
						}
					} else {
						if (id == R.id.prev) {
							if (isCurrentPlaylistPlaying()) {
								String action = audioService.getPreviousAction();
								Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
								startService(serviceIntent);
							} else {
								if (playlist != null) {
									// The selection moves in this list only; playback is
									// untouched, and the redraw shows the new selection.
									playlist.previous();
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									// We don't have a playlist!
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						} else {
							if (id == R.id.next) {
								if (isCurrentPlaylistPlaying()) {
									String action = audioService.getNextAction();
									Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
									startService(serviceIntent);
								} else {
									if (playlist != null) {
										// Service is not playing this playlist, so just move to next
										playlist.advance(Playlist.AdvanceReason.MANUAL);
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									} else {
										// We don't have a playlist!
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
								}
							} else {
								if (id == R.id.indicator_shuffle) {
									if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
										setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									} else {
										setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
								} else {
									if (id == R.id.indicator_repeat) {
										Playlist.RepeatMode currentRepeatMode = getRepeatMode();
										switch (currentRepeatMode) {
											case ALL_TRACKS:
												setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
												break;
											case ONE_TRACK:
												setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
												break;
											case OFF:
												setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
												break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The item id is the row and the group id picks the action; an id of -1 goes to the base
	 * class. Every group handled here returns true, even when a guard such as a missing playlist
	 * skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							// The item id here is the row index of the selected track. It goes in
							// as the second argument and is kept in pendingTrackIndex until a
							// permission result resumes the request.
							ensureWriteStoragePermission(1, itemId);
						} else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							ensureWriteStoragePermission(2, itemId);
						} else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							ensureWriteStoragePermission(3, itemId);
						} else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				case 4:
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							// The share text comes from the row's title, album, artist, year and,
							// for remote items, its URI, with the theme name when that text is
							// empty.
							AudioItem shareItem = playlist.getItem(itemId);
							if (shareItem != null) {
								// Use now playing text
								String itemNowPlayingText = buildNowPlayingText(shareItem);
								if (itemNowPlayingText.length() == 0) {
									String themeName = ColorNames.getName(this, themeColor);
									itemNowPlayingText = getString(R.string.listening_to, themeName);
								}

								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, itemNowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							// We don't have a playlist!
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem infoItem = playlist.getItem(itemId);
						if (infoItem != null) {
							infoItem.type.isLiveStream();

							// The dialog itself is created in onCreateDialog
							pendingTrackInfoItem = infoItem;
							// Showing dialog 3 makes onPrepareDialog start the loader for
							// pendingTrackInfoItem.
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							boolean canCacheItem = audioItem.isDownloadable();
							if (canCacheItem && !audioItem.type.isLiveStream()) {
								// Autoplay after downloaded
								int nextId = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent intent = new Intent("com.almevio.straykids.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.almevio.straykids.extra.TRACK_INDEX", itemId);
								intent.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									intent.putExtra("com.almevio.straykids.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								intent.putExtra("com.almevio.straykids.extra.PLAYLIST_MANAGER_PREFIX", Audio508005_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									intent.putExtra("com.almevio.straykids.extra.TITLE", title);
								}
								// The reload intent names the same json file the rest of this
								// screen reads and writes.
								Intent loadIntent = Audio508005_PlaylistManager.createLoadIntent(this, "Audio508005_playlist.json");
								PendingIntent playlistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
								intent.putExtra("com.almevio.straykids.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
								PendingIntent pendingIntent = PendingIntent.getService(this, nextId, intent, 0);
								if (pendingIntent != null) {
									if (audioCacheService != null) {
										// Cache in background
										audioCacheService.download(audioItem.uri, false, true, pendingIntent);
									} else {
										// Download from service
										Intent cacheServiceIntent = new Intent("com.almevio.straykids.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheServiceIntent.putExtra("com.almevio.straykids.extra.FROM_URI", audioItem.uri);
										cacheServiceIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY", true);
										cacheServiceIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(cacheServiceIntent);
									}
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							boolean canCacheItem = audioItem.isDownloadable();
							if (canCacheItem && !audioItem.type.isLiveStream()) {
								// Download only: the bound cache service downloads directly;
								// without it the request goes to the cache service by intent with
								// autoplay off.
								if (audioCacheService != null) {
									// Cache in background
									audioCacheService.downloadFile(audioItem.uri);
								} else {
									// Download and cache in service
									Intent cacheServiceIntent = new Intent("com.almevio.straykids.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheServiceIntent.putExtra("com.almevio.straykids.extra.FROM_URI", audioItem.uri);
									cacheServiceIntent.putExtra("com.almevio.straykids.extra.AUTOPLAY", false);
									startService(cacheServiceIntent);
								}
							}
						}
					}
					break;
				// Cancelling needs a bound cache service; without one this entry does nothing.
				case 13:
					// Stop cache download
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				// Groups 14 and 15 play the row by the same path as a row click.
				case 15:
					// Play now (on click or menu)
					playTrack(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean samePlaylist = playlist.isSameAs(servicePlaylist);
						// Pause, stop and restart only act when the service holds our playlist and
						// isCurrentIndex accepts the row.
						boolean itemMatchesCurrent = samePlaylist && playlist.isCurrentIndex(itemId);
						if (itemMatchesCurrent) {
							audioService.pendingSeekPosition = 0;
							audioService.setResumePlayback(false);

							// Pause current track
							String action = audioService.getPauseAction();
							Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				case 17:
					// Stop
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean samePlaylist = playlist.isSameAs(servicePlaylist);
						boolean itemMatchesCurrent = samePlaylist && playlist.isCurrentIndex(itemId);
						if (itemMatchesCurrent) {
							audioService.pendingSeekPosition = 0;
							audioService.setResumePlayback(false);

							// Stop
							String action = audioService.getStopAction();
							Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				// On the service's current row the service seeks to 0 and the saved cache progress
				// is reset; on any other row only the cache progress is reset, which needs a bound
				// cache service. The list redraws only when something was reset.
				case 18:
					// Restart
					if (audioService != null && playlist != null) {
						boolean restarted = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean samePlaylist = playlist.isSameAs(servicePlaylist);
						boolean itemMatchesCurrent = samePlaylist && playlist.isCurrentIndex(itemId);
						if (itemMatchesCurrent) {
							audioService.pendingSeekPosition = 0;
							audioService.setResumePlayback(false);

							// Seek to start
							audioService.seekTo(0);

							// Reset cache progress to start
							if (audioCacheService != null) {
								String actionUrl = playlist.getItemUri(itemId);
								audioCacheService.setCacheProgress(actionUrl, 0);
							}
							restarted = true;
						} else {
							// Just reset cached progress to start
							if (audioCacheService != null) {
								String actionUrl = playlist.getItemUri(itemId);
								audioCacheService.setCacheProgress(actionUrl, 0);
								restarted = true;
							}
						}
						if (restarted) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (audioCacheService != null) {
								// Deletion goes to the bound cache service, or by intent to the
								// cache service when it is not bound.
								audioCacheService.deleteDownload(audioItem.uri);
							} else {
								// Delete audio item in service
								Intent cacheServiceIntent = new Intent("com.almevio.straykids.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.almevio.straykids.extra.FROM_URI", audioItem.uri);
								startService(cacheServiceIntent);
							}
						}
					}
					break;
				default:
					// Unknown groups, including other menus' items, go to the base class.
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets the screen up in order: controls and list views, then values saved before recreation,
	 * then the playlist source, then colors. The playlist is either requested from the manager,
	 * arriving later by broadcast, or built from resource arrays here and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio508005_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			musicControlsStub.setInflatedId(View.NO_ID);
			View contentView = musicControlsStub.inflate();
			if (contentView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = ColorNames.getDefault(this);
		}
		boolean showingInfo = false;
		if (savedInstanceState != null) {
			// A showing dialog or an open info request sets showingInfo, which makes the playlist
			// load below use a maximum age of 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				showingInfo = true;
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
				// The restored title is shown at once, before the service connects.
				setTrackTitle(statusText);
			}
			refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Read launch extras
		Intent intent = this.getIntent();
		if (intent != null) {
			// -1 when the extra is absent, so no auto-play happens.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is already loading or expanding, no second request is made: its broadcast
		// will deliver the playlist, and the spinner resumes while it is expanding. Without saved
		// state the expandable flag is recomputed from the resources.
		if (!Audio508005_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio508005_track_types, R.array.Audio508005_track_files);
			if (playlistExpandable) {
				// Load the saved playlist; reload it at once when restoring track info
				boolean lazy = showingTrackInfo || showingInfo;
				needRefreshAction = true;
				// Either 0 or DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms, goes out as the
				// maximum age.
				long maxAgeMillis = lazy ? 0 : DateUtils.DAY_IN_MILLIS;
				startPlaylistLoad(maxAgeMillis);
			} else {
				// Build the playlist directly from resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio508005/playlist_948402_495624_508005";
				// The four arrays hold track files, titles, descriptions and types.
				expander = expander.withResources(this, R.array.Audio508005_track_files, R.array.Audio508005_track_titles, R.array.Audio508005_track_descriptions, R.array.Audio508005_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio508005_track_types, R.array.Audio508005_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio508005_PlaylistManager.isExpanding(this)) {
				// Start/continue loading indicator
				updateRefreshMenuItem();
			}
		}

		// Media keys control media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads a content ad into the layout; onDelayedAdLoad does the same again later.
		AdManager.loadContentAd(this, contentAdLayout);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display =  windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Apply default icon colors
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 shows indeterminate progress while it loads. Managed
	 * dialogs are created once and reused until removeDialog, while onPrepareDialog runs on each
	 * showDialog, so per-item work lives there.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				dialog = new ProgressDialog(Audio508005.this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Acts only while a loader runs; once info arrives showTrackInfo removes
						// the dialog itself.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							// Don't show the track info after all
							pendingTrackInfoItem = null;
							// Removing the dialog makes the next request build a fresh one.
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Share shows as an action with its icon when enabled and is removed otherwise. The refresh
	 * item stays only for playlists that need it, and a spinner requested before the menu existed
	 * is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressVisible) {
				updateRefreshMenuItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Cancels a running info loader and drops the request and the service reference before the
	 * base class finishes.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll state and expands the playlist again; repeat entries need a
	 * playlist; shuffle and stop act directly. Share uses the service's now-playing text with the
	 * URI for remote items, else this list's selected row, else the theme name. Items not handled
	 * here go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Saved first so refreshPlaylistAdapter can scroll back once the expanded playlist
				// arrives.
				savePlaybackState();
				// Expand manually
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String titleText = audioService.getNowPlayingText();
					if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, titleText);
					}
					// Include URL with stream share
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					String themeName = ColorNames.getName(this, themeColor);
					nowPlayingText = getString(R.string.listening_to, themeName);
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, so the scroll row and player state are stored even if the screen is
		// then destroyed.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Runs before each showDialog: case 2 fills the info view, case 3 starts the loader that suits
	 * the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View headingView;
		TextView textView;

		switch (id) {
			case 2:
				// Each optional section below shows its heading, divider and text only with
				// non-empty text and hides all three otherwise; the title falls back to
				// track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}

					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the new description has been
								// laid out.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// A stream whose URI matches lastBadHtml shows empty info at once, other streams
				// use HtmlTrackInfoLoader, and files use AssetInfoLoader for assets and
				// FileInfoLoader otherwise. Each loader is kept in trackInfoTask so cancelling
				// dialog 3 stops it.
				final AudioItem trackInfoItem = pendingTrackInfoItem;
				if (trackInfoItem != null) {
					boolean streamLoaded = false;
					boolean liveStream = trackInfoItem.type.isLiveStream();
					if (liveStream && differsFromLastBadHtml(trackInfoItem.uri)) {
						streamLoaded = true;
					}

					pendingTrackInfoItem = trackInfoItem;

					// Start task to get metadata
					if (liveStream) {
						if (streamLoaded) {
							Audio508005StreamInfoListener metadataCallback = new Audio508005StreamInfoListener(this, trackInfoItem);
							HtmlTrackInfoLoader metadataLoader = new HtmlTrackInfoLoader(metadataCallback);
							trackInfoTask = metadataLoader;
							String mediaUrl = trackInfoItem.uri;
							// The loader receives the stream URI.
							metadataLoader.execute(mediaUrl);
						} else {
							// This stream already failed, show what we have
							showTrackInfo(trackInfoItem, TrackInfo.empty());
						}
					} else {
						Audio508005MetadataCallback fileCallback = new Audio508005MetadataCallback(this, trackInfoItem);
						boolean useAssetLoader = trackInfoItem.isAsset();
						if (useAssetLoader) {
							AssetInfoLoader assetLoader = new AssetInfoLoader(fileCallback);
							trackInfoTask = assetLoader;
							try {
								String assetPath = trackInfoItem.uri;
								// Without a playlist the screen's default folder is used.
								String playlistFolder = playlist != null ? playlist.folder : "Audio508005/playlist_948402_495624_508005";
								String encodedRelativePath;
								// Example: folder "audio" and URL "a.mp3" open the asset
								// "audio/a.mp3". An empty or null folder uses the URL alone.
								if (playlistFolder != null && !"".equals(playlistFolder)) {
									encodedRelativePath = playlistFolder + "/" + assetPath;
								} else {
									encodedRelativePath = assetPath;
								}
								assetLoader.execute(getAssets().openFd(encodedRelativePath));
							} catch (IOException ioe) {
								// An asset that can't be opened clears the fetch state and posts
								// Audio508005TrackInfoFallback for the item.
								ioe.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Audio508005TrackInfoFallback(this, trackInfoItem));
								}
							}
						} else {
							FileInfoLoader fileLoader = new FileInfoLoader(fileCallback);
							trackInfoTask = fileLoader;
							String fileUrl = trackInfoItem.uri;
							fileLoader.execute(fileUrl);
						}
					}

				} else {
					// With no pending item, Audio508005TrackInfoErrorToast is posted instead of
					// starting a loader.
					if (mainHandler != null) {
						mainHandler.post(new Audio508005TrackInfoErrorToast(this));
					}
				}
				break;
		}
	}

	/**
	 * Checks the submenu entries matching the stored modes each time the menu opens, so choices
	 * made with the buttons show here too.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		SubMenu shuffleSubMenu = item != null ? item.getSubMenu() : null;
		if (shuffleSubMenu != null) {
			Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
			// Check the option for the current mode
			int shuffleMenuOptionId = currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
			MenuItem shuffleMenuItem = shuffleSubMenu.findItem(shuffleMenuOptionId);
			if (shuffleMenuItem != null) {
				shuffleMenuItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		SubMenu repeatSubMenu = repeatItem != null ? repeatItem.getSubMenu() : null;
		if (repeatSubMenu != null) {
			Playlist.RepeatMode currentRepeatMode = getRepeatMode();
			int repeatMenuOptionId = R.id.repeat_mode_off;
			switch (currentRepeatMode) {
				case ALL_TRACKS:
					repeatMenuOptionId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					repeatMenuOptionId = R.id.repeat_mode_single;
					break;
			}
			MenuItem repeatMenuItem = repeatSubMenu.findItem(repeatMenuOptionId);
			if (repeatMenuItem != null) {
				repeatMenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Answers the storage permission request. A grant runs the ringtone, notification or alarm
	 * request for pendingTrackIndex, and anything else counts as denied. The pending values are
	 * cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Note that the results array may be empty if canceled
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Coming back to a stopped screen with a manager-handled playlist refreshes the ad and
	 * reloads: an EXPANDED status expands again, a SAVED status loads the saved file with a
	 * one-day maximum age, and other statuses leave the list alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio508005_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Refresh
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is kept over a configuration change; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match those onCreate reads. The scroll offset is stored only while the dialog shows;
	 * otherwise the key is left out and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to service
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				// The START action with player type 0 is bound with BIND_AUTO_CREATE, which
				// creates the service if it isn't running.
				Intent serviceIntent = new Intent("com.almevio.straykids.audio.action.START", null, this, AudioService.class);
				serviceIntent.putExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);

				// Bind to the background audio service
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}

		}

		// Bind to the cache service, which the rows' cache entries use
		if (!cacheBound) {
			// The cache service supplies the rows' cache states; bindService's result becomes
			// cacheBound, so a failed bind is tried again on the next start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioCacheServiceReceiver == null) {
			// Six cache actions arrive here; all of them redraw rows and all but STATUS_CHANGE
			// start a sync.
			IntentFilter filter = new IntentFilter("com.almevio.straykids.AudioCache.broadcast.LOADED");
			filter.addAction("com.almevio.straykids.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.almevio.straykids.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.almevio.straykids.AudioCache.broadcast.DELETED");
			filter.addAction("com.almevio.straykids.AudioCache.broadcast.ERROR");
			filter.addAction("com.almevio.straykids.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Register broadcast receiver for service
		if (audioServiceReceiver == null) {
			// These broadcasts are handled only while the service holds this playlist.
			IntentFilter filter = new IntentFilter("com.almevio.straykids.broadcast.STATE_CHANGED");
			filter.addAction("com.almevio.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.almevio.straykids.broadcast.POSITION_CHANGED");
			filter.addAction("com.almevio.straykids.broadcast.TRACK_CHANGED");
			filter.addAction("com.almevio.straykids.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}

		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.almevio.straykids.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.almevio.straykids.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}

		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.almevio.straykids.Audio508005.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.almevio.straykids.Audio508005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.almevio.straykids.Audio508005.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.almevio.straykids.Audio508005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.almevio.straykids.Audio508005.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}

		}

		// Calls update which first ensures we are actually playing this playlist
		updatePlaybackUi();
	}

	/**
	 * Releases what onStart set up, after saving a manager-handled playlist unless the manager is
	 * already saving or expanding. The running cache sync is cancelled, cached views are dropped
	 * for fresh lookups on the next start, and the blink and spinner stop.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save remote playlist
		if (playlistExpandable && !Audio508005_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			// Disconnect from service
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		resetTitleBlink();

		stopRefreshAnimation();
	}

	/**
	 * A background other than -1 paints the music controls, and the foreground color always
	 * recolors the icons through applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * True only for a non-null URI that differs from lastBadHtml; with lastBadHtml null every
	 * non-null URI differs, and a null URI never does.
	 */
	private boolean differsFromLastBadHtml(String htmlContentUrl) {
		return htmlContentUrl != null && !htmlContentUrl.equals(lastBadHtml);
	}

	/**
	 * Builds the share text: the title, then whichever of album, artist and year are present in
	 * parentheses, then the URI for remote items. For example, title "T", album "A" and year "Y"
	 * without an artist give "T (A, Y)". Without a title the URI alone is used, and the result
	 * always goes through the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem listItem) {
		String itemNowPlayingText = "";
		if (listItem != null) {
			String titleText = listItem.title;
			String urlText = listItem.uri;
			String albumText = listItem.album;
			String artistText = listItem.artist;
			String yearText = listItem.year;
			if (titleText != null && titleText.length() > 0) {
				itemNowPlayingText = titleText;
				boolean albumPresent = albumText != null && albumText.length() > 0;
				boolean artistPresent = artistText != null && artistText.length() > 0;
				boolean yearPresent = yearText != null && yearText.length() > 0;
				if (albumPresent || artistPresent || yearPresent) {
					itemNowPlayingText += " (";
					if (albumPresent) {
						itemNowPlayingText += albumText;
						if (artistPresent) {
							itemNowPlayingText += ", " + artistText;
						}
						if (yearPresent) {
							itemNowPlayingText += ", " + yearText;
						}
					} else{
						if (artistPresent) {
							itemNowPlayingText += artistText;
							if (yearPresent) {
								itemNowPlayingText += ", " + yearText;
							}
						} else if (yearPresent) {
							itemNowPlayingText += yearText;
						}
					}
					itemNowPlayingText += ")";
				}
				// Append the URL for items that show it
				if (listItem.isRemote()) {
					if (itemNowPlayingText.length() > 0) {
						itemNowPlayingText += " ";
					}
					itemNowPlayingText += listItem.uri;
				}
			} else {
				// Without a title, use the URL
				if (!(urlText == null || urlText.length() <= 0)) {
					itemNowPlayingText = listItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, itemNowPlayingText);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.almevio.straykids.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.almevio.straykids.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Registered in onStart for the six cache actions.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every cache broadcast redraws the rows' cache states. A status change isn't synced
			// again, since the sync itself changes statuses.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			if (!"com.almevio.straykids.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())) {
				startCacheSync();
			}
		}
	}

	/**
	 * An AsyncTask instance runs only once, so each sync needs a new task; the previous one is
	 * cancelled first and stops at its next row check.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	/**
	 * LOADED and EXPANDED both take the manager's current playlist, keep the stored modes, pass it
	 * through applyLoadedPlaylist and the adapter and update the icons; LOADED also saves it,
	 * refreshes the controls and restarts the blink when paused. NOT_LOADED falls back to
	 * expanding from resources. The spinner stops after EXPANDED and after an ERROR_EXPANDING
	 * status.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.almevio.straykids.Audio508005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only update service playlist if it's the same as our playlist
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Read before the swap; with stored preferences they come from there, so the
				// loaded list's own modes are overwritten.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio508005_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					// Set the modes directly on the loaded playlist
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					applyLoadedPlaylist(playlist);
					refreshPlaylistAdapter();

					// Update flags
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();

					// Replace service's playlist if its the same
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.pendingSeekPosition = 0;
					}
					updatePlaybackUi();
					// Blink the elapsed time while our playlist is paused
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (titleBlinkTimer != null) {
								titleBlinkTimer.start();
							}
						}
					}
				}
			} else if ("com.almevio.straykids.Audio508005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.almevio.straykids.Audio508005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Only update service playlist if it's the same as our playlist
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio508005_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					// Set the modes directly on the expanded playlist
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					applyLoadedPlaylist(playlist);
					refreshPlaylistAdapter();

					// Update flags
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Replace service's playlist
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.pendingSeekPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.almevio.straykids.Audio508005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.almevio.straykids.Audio508005.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.almevio.straykids.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}

		}
	}

	/**
	 * Reflects service broadcasts in the controls and ignores all of them while the service holds
	 * another playlist. STATE_CHANGED sets buttons, blink and title for the new state, redraws
	 * rows and starts a cache sync; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED
	 * and ERROR set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				// Only handle broadcasts while the service plays our playlist
				return;
			}
			if ("com.almevio.straykids.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.almevio.straykids.extra.STATE");
				intent.getIntExtra("com.almevio.straykids.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState broadcastPlayerState = AudioService.PlaybackState.valueOf(stateString);
				switch (broadcastPlayerState) {
					case Playing:
						// Playing refreshes the whole control set, which also restarts the
						// progress loop.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinkTimer != null) {
							titleBlinkTimer.start();
						}
						break;
					case Stopped:
						resetProgressDisplay();
						updatePlayPauseButtons(false);
						resetTitleBlink();
						// Clear title when stopped
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						// Preparing shows the pause button and resets progress to zero before the
						// track starts.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// Cache entries record PLAYING, STREAMING and PAUSED from the service, so each
				// state change needs a new sync.
				if (audioCacheService != null) {
					startCacheSync();
				}

			} else {
				if ("com.almevio.straykids.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing position extra moves the bar to 0.
						int position = intent.getIntExtra("com.almevio.straykids.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.almevio.straykids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String titleText = intent.getStringExtra("com.almevio.straykids.extra.NOW_PLAYING_TEXT");
					// Default to no track if empty
					if (titleText == null || titleText.length() == 0) {
						titleText = getString(R.string.no_track);
					} else {
						// Keep the title cleared while stopped
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								titleText = "";
							}
						}
					}
					setTrackTitle(titleText);
				} else if ("com.almevio.straykids.broadcast.ERROR".equals(action)) {
					// The error text replaces the title.
					String errorString = intent.getStringExtra("com.almevio.straykids.extra.ERROR_MESSAGE");
					if (errorString != null) {
						setTrackTitle(errorString);
					}
				}
			}
		}
	}

}
