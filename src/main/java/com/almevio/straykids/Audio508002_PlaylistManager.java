/*
 * Loads, saves and expands playlists on a background worker thread, one intent at a time, and
 * reports each outcome through local broadcasts. Each step also stores a PlaylistStatus in shared
 * preferences, so other components can poll progress through readStatus and its helpers without
 * binding to the service. A load reads a file through a PlaylistLoader, checks its age and keeps
 * the built playlist in the static current playlist. An expand builds a new playlist from four
 * string-array resources plus the current playlist's modes, and may then save it. A cancel is
 * caught in onStartCommand on the main thread, which marks the live loader and expander cancelled
 * so the worker sees it.
 */
package com.almevio.straykids;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.almevio.straykids.PlaylistStatus.*;

public class Audio508002_PlaylistManager extends IntentService {
	/**
	 * Also used as the shared preferences file name by readStatus and setStatus, so changing it
	 * leaves earlier stored status unread.
	 */
	private static final String ACTION_PREFIX = "com.almevio.straykids.Audio508002.PlaylistManager.";

	/* ACTIONS */
	public static final String ACTION_LOAD              = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE              = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL            = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND            = ACTION_PREFIX + "action.EXPAND";

	/* EXTRAS */
	// Configurable Extras
	private static final String EXTRA_PREFIX                 = "com.almevio.straykids.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME               = EXTRA_PREFIX + "FILENAME";
	/**
	 * A value of zero or less accepts a file of any age; when the extra is absent, a load uses one
	 * day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// Standard Extras
	private static final String EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS                 = EXTRA_PREFIX + "STATUS";

	/**
	 * Resource ids of string arrays read during an expand; each defaults to 0 when the extra is
	 * missing.
	 */
	public static final String EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Read only when the filename extra is not the empty string; the save after expanding writes
	 * to that filename.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/* BROADCASTS */
	private static final String BROADCAST_PREFIX             = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED     = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR               = BROADCAST_PREFIX + "ERROR";


	/**
	 * Set on the main thread by a cancel intent and read on the worker thread, hence volatile; no
	 * shown code clears it, so it stays set while this service instance lives.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader and expander so onStartCommand and onDestroy, on the main
	 * thread, can cancel work running on the worker.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status, sent as EXTRA_STATUS in broadcasts and checked by
	 * onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates an {@link android.content.Intent} that starts this service with {@link #ACTION_LOAD}
	 * for the given file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent retryIntent = new Intent(ACTION_LOAD, null, context, Audio508002_PlaylistManager.class);
		retryIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so the file is always loaded.
		retryIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return retryIntent;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == SAVING || status == EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that matches no enum constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
		}
		return status;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the time spent loading does not add to the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load throws nothing and leaves result null. Only a
				// failure changes the status, to ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageOfInput = now - loader.timestamp;
					// With a one-day max age (86,400,000 ms) and a file timestamp two hours old,
					// the age is 7,200,000 ms and the file is FRESH; a timestamp in the future
					// gives a negative age and STALE, unless max age is zero or less.
					if (maxAgeMillisecs <= 0 || (ageOfInput >= 0L && ageOfInput <= maxAgeMillisecs)) {
						result = loader.build(this);
						setStatus(FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return result;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the stored status is already visible to
				// readStatus when any following broadcast arrives.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorMsgIntent = new Intent();
		errorMsgIntent.setAction(BROADCAST_ERROR);
		errorMsgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell which failure or cancellation caused
		// the error.
		errorMsgIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorMsgIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorMsgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorMsgIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Audio508002_PlaylistManager() {
		// The name is given to the worker thread.
		super("Audio508002_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a save in progress is not marked cancelled;
		// the expander is cancelled in every state.
		if (status != SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored first so isLoadingOrExpanding reports true for the whole load.
				setStatus(LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * DateUtils.DAY_IN_MILLIS);
				Playlist result = null;
				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Load the file unless it is older than maxAgeMillisecs.
				result = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the result, so it wins even when a playlist was
				// built and AudioService already notified; an expander cancelled earlier in this
				// service instance also counts.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||      // Did loader get cancelled during load operation?
						(expander != null && expander.isCancelled())     // or was the expander cancelled?
						) {
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
					return;

				} else if (result == null) {
					Intent errorMsgIntent = new Intent();
					errorMsgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					errorMsgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorMsgIntent.putExtra(EXTRA_STATUS, status.name());
					errorMsgIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(errorMsgIntent);
					return;

				} else if (result != null) {
					Intent successMsgIntent = new Intent();
					successMsgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					successMsgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced only on a successful load.
					currentPlaylist = result;
					successMsgIntent.putExtra(EXTRA_FILENAME, filename);
					successMsgIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(successMsgIntent);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist, not data from the intent; a null playlist or
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist result = null;
				boolean saveAfterExpanding = false;
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check too; savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				// Checked before any resource is read, so a cancel already received skips the
				// expansion entirely.
				if (cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					Resources res = null;
					if (playlist != null && (res = getResources()) != null) {
						// Create expander
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expander starts from the current playlist's modes; the resource
							// arrays go to expand separately.
							expander.loadMode = playlist.loadMode;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;

							// Expand the resource arrays into a new playlist.
							result = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expand returns, catching a cancel that arrived during the
				// expansion.
				if (expander != null && expander.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (result != null) {
					setStatus(EXPANDED);
					// AudioService receives the playlist that was expanded, before currentPlaylist
					// is replaced with the result.
					AudioService.onPlaylistExpanded(playlist);
					if (result != null) {
						Intent successMsgIntent = new Intent();
						successMsgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						successMsgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						successMsgIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(successMsgIntent);
					}
					// Runs after the expanded broadcast, so the stored status moves from EXPANDED
					// to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(result, filename);
					}
					return;
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without a start id asks the service to stop regardless of intents still
				// queued.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(SAVING);
		// Stored in the loader field, so onDestroy during SAVING leaves this save running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedMsgIntent = new Intent();
				savedMsgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedMsgIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedMsgIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedMsgIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
