/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step writes a PlaylistStatus both to a
 * volatile field and to SharedPreferences, so the static status helpers can query progress from
 * any ContextWrapper without a service instance. A static field holds the playlist that LOAD
 * produces: EXPAND reads it, replaces it with the expanded copy and may save it, and SAVE writes
 * whatever it holds. CANCEL is acted on in onStartCommand on the main thread, where it can flag
 * the loader or expander that a queued request is still using.
 */
package com.almevio.straykids;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.almevio.straykids.Playlist.PlaylistExpander;
import com.almevio.straykids.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio507997_PlaylistManager
extends IntentService {
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
	 * broadcastError copies it into the STATUS extra.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only by a CANCEL intent in onStartCommand. LOAD checks it after its work and EXPAND
	 * checks it before expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Kept in fields so that onStartCommand and onDestroy can reach the object the worker thread
	 * is using and cancel it.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Static, so it stays in place across service instances in the same process and is still there
	 * for later EXPAND or SAVE intents.
	 */
	private static Playlist currentPlaylist;

    public Audio507997_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audio507997_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

	public static String getActionPrefix() {
		return "com.almevio.straykids.Audio507997.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however old
	 * it is. An intent without this extra gets 86,400,000 ms (24 hours) instead.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent("com.almevio.straykids.Audio507997.PlaylistManager.action.LOAD", null, context, Audio507997_PlaylistManager.class);
		intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.almevio.straykids.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static boolean isExpanding(final ContextWrapper context) {
		// These helpers read the persisted status rather than a service field, so they work from
		// any context. The value may describe the last request that ran rather than one still in
		// progress.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable. It also returns null when the
	 * loader is cancelled, and then the status stays LOADING, or failed, with ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String playlistFile, final long maxAge) {
		this.loader = new PlaylistLoader();
		Playlist playlist = null;
		if (this.loader != null) {
			try {
				// Taken before load runs, so the age is measured from when the request started,
				// not from when reading finished.
				final long now = System.currentTimeMillis();
				this.loader.load(this, playlistFile);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long age = now - this.loader.timestamp;
					// A timestamp later than now gives a negative age and also counts as stale.
					// For example, a maxAge of 86,400,000 and a timestamp 25 hours old give an age
					// of 90,000,000, so the result is STALE and null.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = this.loader.build(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE. setStatus writes the same file and key.
		final SharedPreferences prefs = context.getSharedPreferences("com.almevio.straykids.Audio507997.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			final String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// The stored text must be a PlaylistStatus constant name, because valueOf throws
			// IllegalArgumentException for any other value.
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	private void savePlaylist(final Playlist playlist, final String playlistFile) {
		// Null or empty input skips to the ERROR_SAVING path below. A successful save returns
		// early, so that path is reached only on bad input or an IOException.
		if (playlist != null && playlistFile != null && !"".equals(playlistFile)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, playlistFile);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.almevio.straykids.Audio507997.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", playlistFile);
				this.broadcaster.sendBroadcast(intent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(playlistFile, null);
	}

	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.almevio.straykids.Audio507997.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		// Taken from the current status, so callers set the failure status before calling. Every
		// call site here does.
		intent.putExtra("com.almevio.straykids.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
			intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.almevio.straykids.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences("com.almevio.straykids.Audio507997.PlaylistManager", 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this, and onHandleIntent only runs after onCreate.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so a save in progress is not cut off. Only running
		// or pending work is cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.almevio.straykids.Audio507997.PlaylistManager.action.LOAD".equals(action)) {
				// Set before the filename check, so a missing name still moves through LOADING to
				// ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				final String playlistFile = intent.getStringExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.almevio.straykids.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (playlistFile != null && !"".equals(playlistFile)) {
					final Playlist playlist = this.loadPlaylist(playlistFile, maxAge);
					// Any cancellation seen here wins over the result: even a built playlist is
					// then reported as CANCELLED_LOADING and is not stored.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled())
					|| (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(playlistFile, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent outputIntent = new Intent();
								outputIntent.setAction("com.almevio.straykids.Audio507997.PlaylistManager.broadcast.PLAYLIST_LOADED");
								outputIntent.addCategory("android.intent.category.DEFAULT");
								// Stored before the broadcast goes out, so receivers can fetch it
								// with getCurrentPlaylist as soon as they hear PLAYLIST_LOADED.
								Audio507997_PlaylistManager.currentPlaylist = playlist;
								outputIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", playlistFile);
								outputIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								this.broadcaster.sendBroadcast(outputIntent);
							}
						}
						else {
							final Intent outputIntent = new Intent();
							outputIntent.setAction("com.almevio.straykids.Audio507997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							outputIntent.addCategory("android.intent.category.DEFAULT");
							// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
							outputIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.STATUS", this.status.name());
							outputIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", playlistFile);
							this.broadcaster.sendBroadcast(outputIntent);
						}
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(playlistFile, null);
				}
			}
			else if ("com.almevio.straykids.Audio507997.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND works on whatever playlist a previous LOAD or setCurrentPlaylist left in
				// the static field. With none, it ends in ERROR_EXPANDING with no filename or id.
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					// These ids name string-array resources, and 0 is the default when an extra is
					// absent. getStringArray throws Resources.NotFoundException for an id it
					// cannot find, so callers must pass all four.
					final int filesResId = intent.getIntExtra("com.almevio.straykids.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.almevio.straykids.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.almevio.straykids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.almevio.straykids.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME");
					Playlist expandedList = null;
					// A missing filename passes the empty-string test. With the flag set,
					// savePlaylist then rejects it, and the request ends in ERROR_SAVING after the
					// expanded broadcast.
					final boolean saveWhenDone = !"".equals(fileName) && intent.getBooleanExtra("com.almevio.straykids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							this.expander = new PlaylistExpander(playlist.id, playlist.folder);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(typesResId);
								// The expander gets the source playlist's load, shuffle and repeat
								// modes before expand runs.
								this.expander.loadMode = playlist.loadMode;
								this.expander.shuffleMode = playlist.shuffleMode;
								this.expander.repeatMode = playlist.repeatMode;
								expandedList = this.expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expandedList != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// The original playlist, not the expanded one, is passed here. The static
						// field is switched to the expanded list just below.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedList != null) {
							final Intent outputIntent = new Intent();
							outputIntent.setAction("com.almevio.straykids.Audio507997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							outputIntent.addCategory("android.intent.category.DEFAULT");
							Audio507997_PlaylistManager.currentPlaylist = expandedList;
							outputIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.PLAYLIST_ID", expandedList.id);
							this.broadcaster.sendBroadcast(outputIntent);
						}
						if (saveWhenDone) {
							// Saving runs after the EXPANDED broadcast on the same worker thread,
							// so the status moves on to SAVING and then to SAVED or ERROR_SAVING.
							this.savePlaylist(expandedList, fileName);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.almevio.straykids.Audio507997.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and treats a null current playlist or a missing
				// filename as ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.almevio.straykids.Audio507997.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as the intent arrives, ahead of the queue, so it can
			// reach a loader or expander that onHandleIntent is busy with. The CANCEL intent
			// itself is still queued by the super call below, and onHandleIntent ignores it.
			if ("com.almevio.straykids.Audio507997.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf leads to onDestroy, where IntentService quits its worker looper, so
				// intents still waiting in the queue are dropped.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
