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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. The last status is
 * stored in shared preferences so other components can read it with readStatus() without binding to
 * the service.
 */
public class Audio508001_PlaylistManager extends IntentService {
	public Audio508001_PlaylistManager() {
		super("Audio508001_PlaylistManager");
	}

	/**
	 * Every action and broadcast name is this prefix plus a suffix, so senders and receivers must
	 * build names the same way.
	 */
	public static String getActionPrefix() {
		return "com.almevio.straykids.Audio508001.PlaylistManager.";
	}

	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcaster;

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, so it must stay
	 * volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives any one service instance and can be reached through
	 * getCurrentPlaylist() and setCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A maxAgeMillis of zero or less turns off the age check. Returns null when loading is
	 * cancelled, fails, is stale, is not found or hits an I/O error. Only the fresh path calls
	 * AudioService.onPlaylistLoaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		// Create a playlist storage object to load the playlist file
		this.playlistStorage = new Playlist.PlaylistLoader();

		if (this.playlistStorage != null) {

			try {
				// Read before loading, so time spent reading the file does not count toward its
				// age.
				long now = System.currentTimeMillis();

				// Use it to load the playlist file
				this.playlistStorage.load(this, filename);

				// Don't use the playlist if loading was cancelled or failed
				if (this.playlistStorage.isCancelled()
						|| this.playlistStorage.hasFailed()) {
					// A failure sets ERROR_LOADING; a cancel leaves the status LOADING.
					if (!this.playlistStorage.isCancelled()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// If we got this far without an exception it means we
				// successfully loaded the old playlist from disk.

				// Check if the playlist on disk is too old to use.
				// If the file is older than maxAgeMillis, bow out.

				long fileAge = now - this.playlistStorage.timestamp;

				if (maxAgeMillis > 0L) {
					// A negative age means the stored timestamp is in the future, and that counts
					// as stale. Example: with a one-day limit of 86,400,000 ms, a file 25 hours
					// old is 90,000,000 ms old and is stale.
					if (fileAge < 0L || fileAge > maxAgeMillis) {
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				// Get a Playlist object using the playlist storage object
				playlist = this.playlistStorage.build(this);

				this.setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);

				// return the new playlist to the caller
				return playlist;

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return playlist;

	}

	/**
	 * Returns UNKNOWN if no status has been stored yet. The stored string must be a PlaylistStatus
	 * constant name, or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Get shared preferences
		SharedPreferences settings = context.getSharedPreferences(
				"com.almevio.straykids.Audio508001.PlaylistManager",
				Context.MODE_PRIVATE);

		// Load the most recent status
		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends up in the same ERROR_SAVING status and
	 * error broadcast as an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// Verify that we have what we need to save the playlist
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {

			// Try to create a playlist storage object
			setStatus(PlaylistStatus.SAVING);
			this.playlistStorage = new Playlist.PlaylistLoader(playlist);

			if (this.playlistStorage == null) {
				return;
			}

			// Use it to save the playlist
			try {
				this.playlistStorage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast a message reporting the saved playlist
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", filename);
				this.broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// If we got this far, something went wrong
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the stored status is on disk before any broadcast that
	 * follows. The field is also read by onDestroy and broadcastError.
	 */
	private void setStatus(PlaylistStatus status) {
		// Don't bother broadcasting status --
		// let the client check the status

		this.status = status;

		// Get shared preferences
		SharedPreferences settings = getSharedPreferences(
				"com.almevio.straykids.Audio508001.PlaylistManager",
				Context.MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			// Save the current status
			if (editor != null) {
				editor.putString("STATUS", status.name());

				// Commit the edits!
				editor.commit();
			}
		}

	}

	/**
	 * The STATUS extra is read from this.status, so setStatus must be called before this method.
	 */
	private void broadcastError(String filename, String playlistID) {
		// Broadcast an error
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			errorIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			errorIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		this.broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * A MAX_AGE of 0 turns off the age check. This overrides the one-day default, which applies
	 * only when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
				null, context, Audio508001_PlaylistManager.class);
		intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", filename);
		// The default MAX_AGE is zero
		intent.putExtra("com.almevio.straykids.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get a broadcaster instance for this service
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Leaves a save that is in progress to finish. Pending or running loads and expansions are
	 * marked cancelled.
	 */
	@Override
	public void onDestroy() {

		// Cancel the storage object only if we weren't saving the playlist when we shut down.

		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistStorage != null && (this.playlistStorage.isPending() || this.playlistStorage.isRunning())) {
				this.playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (this.playlistExpander != null) {
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
				this.playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Each intent not meant to cancel a previous intent runs serially
		// on this worker thread

		// Verify that the intent is not null
		if (intent != null) {

			// Determine what the user wants us to do
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Get the path and filename
				final String filename = intent
						.getStringExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME");

				// The maximum age of a playlist. The playlist is considered
				// stale if it was loaded more than
				// maxAgeMillis ago.
				final long maxAgeMillis = intent.getLongExtra(
						"com.almevio.straykids.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24L * 60L * 60L * 1000L); // One day in milliseconds

				// If the filename is missing
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return; // We cannot continue
				}

				// Attempt to load the playlist
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Checked after loading returns, so a playlist that loaded in full is still thrown
				// away if a CANCEL arrived meanwhile.
				if (this.cancelled
						|| (this.playlistStorage != null && this.playlistStorage
								.isCancelled())
						|| (this.playlistExpander != null && this.playlistExpander
								.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return; // We've been cancelled
				}

				if (playlist != null) {
					if (playlist != null) {
						// Broadcast a message reporting the loaded playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Keep the new playlist
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra(
								"com.almevio.straykids.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
					return; // Everything is fine
				}

				// If we got this far it means we never got playlist data
				Intent broadcastIntent = new Intent();
				// The STATUS extra tells receivers why loading failed: STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.STATUS",
						this.status.name());
				broadcastIntent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", filename);
				this.broadcaster.sendBroadcast(broadcastIntent);

			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND needs an earlier LOAD or setCurrentPlaylist(). Otherwise it reports
				// ERROR_EXPANDING.
				Playlist bareBonesPlaylist = currentPlaylist;

				if (bareBonesPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return; // We cannot continue
				}

				String playlistID = bareBonesPlaylist.id;

				// Get the resource id for each value being expanded from the stripped-down playlist
				int trackFiles = intent.getIntExtra("com.almevio.straykids.PlaylistManager.extra.FILES_RES_ID", 0);
				int trackTitles = intent.getIntExtra("com.almevio.straykids.PlaylistManager.extra.TITLES_RES_ID", 0);
				int trackDescriptions = intent.getIntExtra("com.almevio.straykids.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				int trackTypes = intent.getIntExtra("com.almevio.straykids.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				// Get the filename under which we want to save the expanded
				// playlist
				String filename = intent
						.getStringExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME");

				// A null filename still passes this check, and savePlaylist then reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent
								.getBooleanExtra(
										"com.almevio.straykids.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);

				Playlist newPlaylist = null;

				// Expand everything in the playlist
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, bareBonesPlaylist.id);
					return; // We've been cancelled
				}

				else {

					if (bareBonesPlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(
									bareBonesPlaylist.id,
									bareBonesPlaylist.folder);

							if (this.playlistExpander != null) {

								String[] files = resources.getStringArray(trackFiles);
								String[] titles = resources
										.getStringArray(trackTitles);
								String[] descriptions = resources
										.getStringArray(trackDescriptions);
								String[] trackTypeNames = resources
										.getStringArray(trackTypes);

								// The expander constructor takes only the id and folder, so the
								// modes are copied over by hand.
								this.playlistExpander.loadMode = bareBonesPlaylist.loadMode;
								this.playlistExpander.shuffleMode = bareBonesPlaylist.shuffleMode;
								this.playlistExpander.repeatMode = bareBonesPlaylist.repeatMode;

								newPlaylist = this.playlistExpander.expand(files,
										titles, descriptions, trackTypeNames)
										.build();

							}

						}

					}

				}

				// A CANCEL handled in onStartCommand can cancel the expander while expand() is
				// still running.
				if (this.playlistExpander != null) {
					if (this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return; // We've been cancelled
					}
				}

				if (newPlaylist != null) {

					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(bareBonesPlaylist);

					if (newPlaylist != null) {
						// Broadcast a message reporting the expanded playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Keep the new playlist
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(
								"com.almevio.straykids.PlaylistManager.extra.PLAYLIST_ID",
								newPlaylist.id);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}

					// Now that we've expanded the playlist, save it if the user
					// wants to
					if (saveAfterExpanding) {
						// Moves the status from EXPANDED on to SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(newPlaylist, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}

				return;

			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Get the filename under which we want to save the
				// playlist
				String filename = intent
						.getStringExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME");

				// Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cannot cancel from within the thread
			}
		}
	}

	/**
	 * Runs on the main thread while onHandleIntent may be busy, so CANCEL is handled here to reach
	 * work that is already running. The intent is still queued afterwards.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.playlistStorage != null) {
					this.playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels pending work again.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);

	}

}
