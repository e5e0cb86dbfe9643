/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the intent action: LOAD goes through
 * loadPlaylist, EXPAND builds a new playlist from the static currentPlaylist plus four resource
 * string arrays, and SAVE writes currentPlaylist through savePlaylist. storeStatus records
 * progress both in the instance field and in private SharedPreferences, so the static
 * readStatus-based helpers can query it from other components. A cancel request is handled in
 * onStartCommand on the main thread and sets volatile flags that the worker checks once loading or
 * expanding returns.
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

public class Audio508004_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name starts with ACTION_BASE, which getActionPrefix exposes so
	 * callers can recognise them.
	 */
	private static final String ACTION_BASE = "com.almevio.straykids.Audio508004.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.almevio.straykids.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.almevio.straykids.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.almevio.straykids.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE = "com.almevio.straykids.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.almevio.straykids.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_FILES_RES_ID = "com.almevio.straykids.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.almevio.straykids.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.almevio.straykids.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.almevio.straykids.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	private static final String PREFS_FILENAME = "com.almevio.straykids.Audio508004.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Assigned in onCreate. Every broadcast goes through it, so only receivers registered with
	 * LocalBroadcastManager in this process see them.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty. EXPAND and SAVE both read it as their source, and it is replaced only after
	 * a successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Holds the last stored status. It is sent as EXTRA_STATUS in NOT_LOADED and error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	
	public Audio508004_PlaylistManager() {
		super("Audio508004_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Otherwise it returns the constant whose
	 * name storeStatus last committed.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check. An intent without this extra would get
	 * the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio508004_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE, (long) 0);
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING; 
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel must be handled here because onHandleIntent runs queued intents one at a time
			// and would not see this one until the current job ends. super.onStartCommand still
			// queues the cancel intent, and onHandleIntent has no branch for it, so it is ignored
			// there.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				
				// stop all work as soon as possible
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// cancel any loading or expanding still in progress, but let a save finish
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		// Unlike the loader, the expander is cancelled whatever the current status is.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true as soon as the job starts.
				storeStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, and it applies only
				// when the intent lacks EXTRA_MAX_AGE.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 60 * 60 * 24);
				
				if (filename == null || "".equals(filename)) {
					storeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked after loadPlaylist returns, and it overrides whatever status
					// loadPlaylist stored. The expander test also catches an expansion cancelled
					// earlier in this same service instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						storeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p == null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					} else {
						if (p != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = p;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				storeStatus(PlaylistStatus.EXPANDING);
				
				// expands the current playlist with the tracks from the given resource arrays
				Playlist p = null;
				Playlist source = currentPlaylist;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = "";
				boolean save = false;
				
				// can't proceed without source playlist
				if (source != null) {
					playlistId = source.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than "". A missing filename still
					// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
					save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The mode fields are copied so the expanded playlist keeps the
							// source's load, shuffle and repeat settings.
							expander = new Playlist.PlaylistExpander(source.id, source.folder);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.loadMode = source.loadMode;
								expander.shuffleMode = source.shuffleMode;
								expander.repeatMode = source.repeatMode;

								p = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// Cancellation takes precedence even when expand produced a playlist.
				if (source != null && expander != null && expander.isCancelled()) {
					storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (p != null) {
					storeStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist as it was before expansion,
					// because currentPlaylist is replaced only further down.
					AudioService.onPlaylistExpanded(source);
					
					if (p != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = p;
						i.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(i);
					}

					// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED first
					// and then SAVED or an error, while the status moves from EXPANDED to SAVING.
					if (save)
						savePlaylist(p, filename);
				} else {
					// Reached when there is no current playlist, no Resources, or expand built
					// nothing.
					storeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				storeStatus(PlaylistStatus.SAVING);
				
				// SAVE always writes the current playlist. When it is null, savePlaylist stores
				// ERROR_SAVING and broadcasts an error.
				Playlist source = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(source, filename);
			}
		}
	}

	// loads the playlist from the given file; a max age of 0 or less skips the age check
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the age is measured from when the request
				// began.
				long currentTimestamp = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					// had to abort for some reason
					storeStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: with a max age of 86,400,000 and a file timestamp 100,000,000 ms
					// before now, age exceeds the limit, so the result is STALE and null. A
					// negative age, from a timestamp in the future, is also treated as stale.
					long age = currentTimestamp - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						storeStatus(PlaylistStatus.STALE);
					} else {
						result = loader.build(this);
						storeStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of it.
				storeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				storeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			storeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			storeStatus(PlaylistStatus.SAVING);
			// Saving reuses the loader field. onDestroy leaves the loader alone while the status
			// is SAVING, so a save in progress is not cancelled.
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null)
				return;
			
			try {
				loader.save(this, filename);

				// SAVED is stored only when save returns without throwing.
				storeStatus(PlaylistStatus.SAVED);
				
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			} 
			catch (IOException e) {
				e.printStackTrace();
				
				storeStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	// store the status both in this instance and in the shared preferences
	private void storeStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				// commit writes synchronously, so readStatus in any component sees the new value
				// once this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the status field, so callers store the failure status first. The filename and id
	 * extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
}
