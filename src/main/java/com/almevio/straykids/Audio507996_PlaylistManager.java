/*
 * Runs playlist jobs on the IntentService worker thread. LOAD reads a playlist file, EXPAND builds
 * a new playlist from the current one plus string-array resources, and SAVE writes the current
 * playlist to a file. Each job records its progress as a PlaylistStatus, both in a field and in
 * shared preferences, so other components can poll it through readStatus and the isExpanding-style
 * helpers. Results go out as local broadcasts whose actions begin with getActionPrefix(). The last
 * loaded or expanded playlist is kept in a static field, and a CANCEL intent is handled in
 * onStartCommand by flagging the active loader or expander.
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

public class Audio507996_PlaylistManager
	extends		IntentService
{
	/**
	 * Static, so it outlives each service instance. IntentService stops itself once its queue
	 * drains.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus		status = PlaylistStatus.UNKNOWN;
	private volatile boolean			cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Each job replaces these with a new object, so a cancel reaches the one currently in use.
	 */
	private volatile Playlist.PlaylistLoader	playlistLoader;
	private volatile Playlist.PlaylistExpander	playlistExpander;
	
	public Audio507996_PlaylistManager()
	{
        super("Audio507996_PlaylistManager");
    }
	
	
	/**
	 * A max age of 0 means no age limit in loadPlaylist. Without this extra, onHandleIntent would
	 * default to one day (86400000 ms).
	 */
	static Intent createLoadIntent(final Context context,
								   final String filename)
	{
		final Intent intent = new Intent(Audio507996_PlaylistManager.getActionPrefix() + "action.LOAD",
													 null,
													 context,
													 Audio507996_PlaylistManager.class);
		
		intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", filename);
		
		intent.putExtra("com.almevio.straykids.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}

	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist	= null;
		
		this.playlistLoader	= new Playlist.PlaylistLoader();
		
		if (this.playlistLoader != null)
		{
			try
			{
				// now is taken before the read starts, so age is measured from the start of
				// loading.
				long now		= System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				
				// A cancelled load sets no status here and leaves LOADING in place, so
				// onHandleIntent can replace it with CANCELLED_LOADING.
				if (!this.playlistLoader.hasFailed() && !this.playlistLoader.isCancelled())
				{
					// timestamp comes from the loaded data, and a negative age (a stamp in the
					// future) also counts as stale. With a max age of 86400000 and a file saved 25
					// hours ago, age is 90000000, so the status becomes STALE and no playlist is
					// built.
					final long age = now - this.playlistLoader.timestamp;
					
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else
					{
						// AudioService is told about the playlist before onHandleIntent stores it
						// in currentPlaylist.
						playlist = this.playlistLoader.build(this);
				        setStatus(PlaylistStatus.FRESH);
				        AudioService.onPlaylistLoaded(playlist);
					}				
				}
				else
				if (this.playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException ex)
			{
		        // FileNotFoundException is a subclass of IOException, so it has to be caught first
		        // to report NOT_FOUND.
		        setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Returns null when the playlist is stale, on any error, or when the loader reports
		// failed or cancelled.
		return playlist;
	}

	
	/**
	 * Static, so callers can check progress without a service instance; mode 0 is MODE_PRIVATE.
	 * valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.almevio.straykids.Audio507996.PlaylistManager", 0);
		
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	
	public static String getActionPrefix()
	{
		return "com.almevio.straykids.Audio507996.PlaylistManager.";
	}
	

	static void setCurrentPlaylist(final Playlist playlist)
	{
		Audio507996_PlaylistManager.currentPlaylist = playlist;
	}

	
	/**
	 * A null or empty playlist or filename skips the write and goes straight to ERROR_SAVING with
	 * an error broadcast. A failed write ends the same way, and success sends PLAYLIST_SAVED with
	 * the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean success;
		
		if (playlist != null && filename != null && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
			
			success = true;
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (this.playlistLoader != null)
			{
				try
				{
					this.playlistLoader.save(this, filename);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					success = false;
				}
		    }
			else
				return;
		}
		else
			success = false;
		
		if (success)
		{
		    this.setStatus(PlaylistStatus.SAVED);

	        Intent intent = new Intent();
	        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", filename);
	        broadcastManager.sendBroadcast(intent);
		}
		else
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	
	/**
	 * commit writes synchronously, so readStatus sees the new value right away.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.almevio.straykids.Audio507996.PlaylistManager", 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}


	/**
	 * The STATUS extra carries the status that was set just before the call, so setStatus must run
	 * first. Filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.almevio.straykids.PlaylistManager.extra.STATUS", this.status.name());
		
		if (filename != null)
			intent.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.almevio.straykids.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		this.broadcastManager.sendBroadcast(intent);
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return Audio507996_PlaylistManager.currentPlaylist;
	}
	
	
	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	

	@Override
	public void onCreate()
	{		
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. Otherwise a pending or running loader is marked
		// cancelled, and a pending or running expander is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING)
			if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning()))
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
			this.playlistExpander.cancel();
		
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				// Set before the filename is checked, so pollers see work in progress from the
				// start.
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.almevio.straykids.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist;
				
				if (filename == null || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				else
					playlist = this.loadPlaylist(filename, maxAgeMillis);
				
				// Any of the three cancel flags overrides the load result. In that case, even a
				// built playlist is not stored in currentPlaylist.
				if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
									  (this.playlistExpander != null && this.playlistExpander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
					        Intent i = new Intent();
					        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					        i.addCategory(Intent.CATEGORY_DEFAULT);
					        // Assigns the static field through the instance.
					        this.currentPlaylist = playlist;
					        
					        i.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", filename);
					        i.putExtra("com.almevio.straykids.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					        this.broadcastManager.sendBroadcast(i);
						}
					}
					else
					{
				        Intent i = new Intent();
				        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				        i.addCategory(Intent.CATEGORY_DEFAULT);
				        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
				        // or ERROR_LOADING.
				        i.putExtra("com.almevio.straykids.PlaylistManager.extra.STATUS", this.status.name());
				        i.putExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME", filename);
				        this.broadcastManager.sendBroadcast(i);
					}
				}
			}
			else
			if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Read once, so the whole job works on one playlist even if setCurrentPlaylist
				// runs in the meantime.
				final Playlist currentplist = this.currentPlaylist;
				
				Playlist playlist;
				String errorPlaylistId;
				
				if (currentplist != null)
				{
					errorPlaylistId = currentplist.id;
					
					final int filesResId = intent.getIntExtra("com.almevio.straykids.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.almevio.straykids.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.almevio.straykids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.almevio.straykids.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME");
					
					// Saving needs a non-empty filename and the SAVE_AFTER_EXPANDING flag. A null
					// filename passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
													   intent.getBooleanExtra("com.almevio.straykids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (this.cancelled)
					{
						playlist = null;
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentplist.id);
						return;
					}
					else
					if (currentplist != null)
					{
						final Resources resources = this.getResources();
						
						if (resources != null)
						{
							// The new expander gets the current playlist's id and folder. It is
							// stored in the field so that a CANCEL can reach it.
							this.playlistExpander	= new Playlist.PlaylistExpander(currentplist.id, currentplist.folder);
							
							if (this.playlistExpander != null)
							{
								final String[] files		= resources.getStringArray(filesResId);
								final String[] titles		= resources.getStringArray(titlesResId);
								final String[] descriptions	= resources.getStringArray(descriptionsResId);
								final String[] trackTypes	= resources.getStringArray(trackTypesResId);
								// The modes are copied from the current playlist before the
								// tracks are expanded.
								this.playlistExpander.loadMode = currentplist.loadMode;
								this.playlistExpander.shuffleMode = currentplist.shuffleMode;
								this.playlistExpander.repeatMode = currentplist.repeatMode;
								playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes)
																.build();
							}
							else
								playlist = null;
						}
						else
							playlist = null;
					}
					else
						playlist = null;
					
					// Cancellation is checked first, so a cancelled expand never replaces the
					// current playlist.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, errorPlaylistId);
					}
					else
					if (playlist != null)
					{
				        this.setStatus(PlaylistStatus.EXPANDED);
				        // AudioService is given the playlist as it was before expanding, because
				        // currentPlaylist is replaced only in the lines below.
				        AudioService.onPlaylistExpanded(currentplist);
				        
						if (playlist != null)
						{
					        Intent i = new Intent();
					        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					        i.addCategory(Intent.CATEGORY_DEFAULT);
					        this.currentPlaylist = playlist;
					        
				        	i.putExtra("com.almevio.straykids.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					        this.broadcastManager.sendBroadcast(i);
						}
						
						// Saving runs after the EXPANDED broadcast and moves the status on to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							this.savePlaylist(playlist, filename);
					}
					else
					{
				        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, errorPlaylistId);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else
			if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds, which may be null; savePlaylist then
				// reports ERROR_SAVING.
				this.savePlaylist(this.currentPlaylist, intent.getStringExtra("com.almevio.straykids.PlaylistManager.extra.FILENAME"));
			}
			else
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// cancellation is handled in onStartCommand
			}
        }
    }
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while an earlier job is still running on the worker thread. stopSelf()
			// without a start id stops the service even if intents are still queued.
			if ((getActionPrefix() + "action.CANCEL").equals( intent.getAction()) )
			{
				this.cancelled = true;
				
				if (this.playlistLoader != null)
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.playlistExpander != null)
					this.playlistExpander.cancel();
	            stopSelf();
			}
		}

		// The CANCEL intent is still passed to IntentService, which queues it, and onHandleIntent
		// then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
