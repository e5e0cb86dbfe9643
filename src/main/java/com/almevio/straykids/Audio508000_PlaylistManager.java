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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio508000_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist is shared with other classes through getCurrentPlaylist and
	 * setCurrentPlaylist and outlives any one service instance.
	 */
	private static Playlist _currentPlaylist;
	private LocalBroadcastManager broadcastMgr;
	/**
	 * Volatile because the worker thread writes these fields while onDestroy and onStartCommand
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand and never reset, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	
	private static final String PREFS_FILENAME = "com.almevio.straykids.Audio508000.PlaylistManager";
	private static final String ACTION_PREFIX = "com.almevio.straykids.Audio508000.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_PREFIX = "com.almevio.straykids.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	public Audio508000_PlaylistManager() {
        super("Audio508000_PlaylistManager");
    }

    /**
     * Creates an Intent, used to construct a playlists loading call.
     * 
     * @param context
     *            The application context being used to access resources.
     * @param fileName
     *            The name of the playlist file to load.
     * @return An appropriately-configured Intent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
        		Audio508000_PlaylistManager.class);
        
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 means no freshness requirement, so the one-day default in onHandleIntent
        // never applies to intents built here.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * Loads a playlist from the specified file, if available and it complies
     * with the specified freshness requirements.
     * 
     * @param fileName Name of the file to load.
     * @param reqFreshness Freshness requirement, in milliseconds.
     *                     Use 0 for no requirement.
     * @return the playlist or null, if the playlist could not be loaded.
     */
    private Playlist loadPlaylist(final String fileName, final long reqFreshness) {
    	Playlist playlist = null;
    	
		try {
			loader = new Playlist.PlaylistLoader();
			
			if (loader != null) {
				// The time is taken before loading, so a slow load does not count against the
				// file's age.
				final long now = System.currentTimeMillis();

				loader.load(this, fileName);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
				
					// With a requirement set, the age must be between 0 and reqFreshness. For
					// example, a one-day limit of 86400000 accepts a file saved two hours ago (age
					// 7200000) but rejects one with a timestamp in the future (negative age).
					if ((reqFreshness <= 0) || ((age >= 0) && (age <= reqFreshness))) {
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			//file not found - normal error condition, "playlist not found"
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			//some other exception - abnormal error condition, "error loading playlist"
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		// Null when the file is stale, missing, failed to load or was cancelled. For a
		// fail without cancel the status becomes ERROR_LOADING. For cancel no new status is
		// written, so the status stays at whatever the caller set.
		return playlist;
	}
    
    /**
	 * Reads the playlist status from persistent storage.
	 * 
	 * @param contextWrapper The context used to access the shared preferences file.
	 * @return the current playlist status value.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status lives in shared preferences so that the static helpers can read it from any
        // ContextWrapper, outside this service.
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, 0);
        
        if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
            final String statusStr = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored string must be a PlaylistStatus constant name, as setStatus writes it.
            // valueOf throws IllegalArgumentException for any other text.
            status = PlaylistStatus.valueOf(statusStr);
        }
        
        return status;
	}
	
	public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
	
	/**
     * Shares the specified playlist through a static reference.
     * 
     * @param playlist The playlist to be shared.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
    	_currentPlaylist = playlist;
    }
	
    /**
     * Saves the specified playlist under the given file name.
     * 
     * @param playlist The playlist to save.
     * @param fileName The file name to use.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
    	boolean safeToContinue = true;
    	
    	// A null playlist, null name or empty name skips saving and ends as ERROR_SAVING with an
    	// error broadcast.
    	if ((playlist == null) ||
    		(fileName == null) ||
    		"".equals(fileName)) {
    		safeToContinue = false;
    	}
    	
    	if (safeToContinue) {
    		setStatus(PlaylistStatus.SAVING);
    		
			// This replaces the loader field, so onDestroy and a CANCEL intent act on the save
			// rather than on an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, fileName);
					
					setStatus(PlaylistStatus.SAVED);
					
					final Intent intent = new Intent();
					
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					
					// LocalBroadcastManager delivers only to receivers in this process.
					broadcastMgr.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					safeToContinue = false;
				}
			} else {
				return;
			}
    	}
    	
    	if (!safeToContinue) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    	}
    }
	
	/**
	 * Updates and persists the playlist status.
	 * 
	 * @param newStatus New status value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_FILENAME, 0);
		
		if (sharedPrefs != null) {
        	SharedPreferences.Editor editor = sharedPrefs.edit();
        	if (editor != null) {
        		editor.putString("STATUS", newStatus.name());
        		// commit writes synchronously, so the new status is stored before any broadcast
        		// that follows, and readers see it when they get that broadcast.
        		editor.commit();
        	}
		}
	}
	
	/**
	 * Broadcasts an "error" intent packed with the specified information.
	 * @param fileName The file name associated with error condition.  Null if file name is not relevant.
	 * @param playlistId The playlist id associated with error condition.  Null if playlist id is not relevant.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Receivers get the status at the time of the error, so setStatus must run before this
		// call.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastMgr.sendBroadcast(intent);
	}
    
    static Playlist getCurrentPlaylist() {
    	return _currentPlaylist;
    }
    
    /**
     * Common helper used to determine whether playlist status is "expanding".
     * 
     * @param contextWrapper The context used to access the shared preferences file.
     * @return whether playlist status is "expanding".
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	return ((status == PlaylistStatus.EXPANDING) ? true : false);
    }
    
    /**
     * Common helper used to determine whether playlist status is "loading" or "expanding".
     * 
     * @param contextWrapper The context used to access the shared preferences file.
     * @return whether playlist status is "loading" or "expanding".
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) ? true : false);
    }
    
    /**
     * Common helper used to determine whether playlist status is "saving" or "expanding".
     * 
     * @param contextWrapper The context used to access the shared preferences file.
     * @return whether playlist status is "saving" or "expanding".
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) ? true : false);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate(); 
    	
    	// Every broadcast relies on broadcastMgr. onCreate runs before onStartCommand and
    	// onHandleIntent, so it is set in time.
    	broadcastMgr = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * If appropriate, cancels active loading and/or expansion.
     */
    @Override
	public void onDestroy() {
    	// A save in progress is left to finish. Only a pending or running load is cancelled here.
    	if (status != PlaylistStatus.SAVING) {
	    	if ((loader != null) && (loader.isPending() || loader.isRunning())) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	
    	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
		super.onDestroy();
	}
    
    /**
     * Main entry point for intent-triggered calls.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
                // A missing or empty path ends as ERROR_LOADING with an error broadcast, without
                // touching any file.
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                if (filePath != null && !"".equals(filePath)) {
                    final Playlist playlist = loadPlaylist(filePath, maxAgeMillis);
                    
                    // A cancel can arrive on the main thread while the load runs. Any of these
                    // flags turns the result into CANCELLED_LOADING, even if a playlist was
                    // loaded.
                    if (!cancelled
                    		&& (loader == null || !loader.isCancelled())
                    		&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
	                    	if (playlist != null) {
					        	final Intent broadcastIntent = new Intent();
					        	
					        	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on a successful,
								// uncancelled load.
								_currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        	
								broadcastMgr.sendBroadcast(broadcastIntent);
	                    	}
	                    	
	                    	//playlist has loaded successfully, no further handling needed
	                    	return;
	                    } else {
					        final Intent broadcastIntent = new Intent();
				        	
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// This carries the status that loadPlaylist left behind, such as
							// STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why loading
							// failed.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
				        	
							broadcastMgr.sendBroadcast(broadcastIntent);
	                    }
                    } else {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filePath, null);
                    }
                } else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filePath, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// This takes a snapshot, so a later change to the shared playlist does not affect
            	// this expansion.
            	Playlist currPl = _currentPlaylist;
            	
            	if (currPl != null) {
	                String expandedPlId = null;
	                
	                // A missing resource id reads as 0. getStringArray rejects 0 with
	                // Resources.NotFoundException.
	                final int fileListId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titleListId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descrListId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypeListId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String destFile = intent.getStringExtra(EXTRA_FILENAME);
	                // A null destFile passes the empty-string check. savePlaylist then rejects it
	                // and reports ERROR_SAVING.
	                final boolean saveAfterExpanding = ((!"".equals(destFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false);
				
	                Playlist expandedPl = null;
	                
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, currPl.id);
	            		return;
	                } else if (currPl != null) {
	                    final Resources resources = getResources();
	                    
	                    if(resources != null) {
	                    	expander = new Playlist.PlaylistExpander(currPl.id, currPl.folder);
	                    	
	                    	if (expander != null) {
		                    	final String[] fileList = resources.getStringArray(fileListId);
		                    	final String[] titleList = resources.getStringArray(titleListId);
		                    	final String[] descrList = resources.getStringArray(descrListId);
		                    	final String[] trackTypeList = resources.getStringArray(trackTypeListId);
		                    	
		                    	expander.loadMode = currPl.loadMode;
		                    	expander.shuffleMode = currPl.shuffleMode;
		                    	expander.repeatMode = currPl.repeatMode;
		                    	
		                       	// The playlist's id, folder and modes are copied onto the expander,
		                       	// so only the track list is new.
		                       	expandedPl = expander.expand(fileList, titleList, descrList, trackTypeList).build();
	                    	}
	                    }
	                }
	                
	                // A cancel that arrived during addTracks or build wins over the result.
	                if ((expander != null) && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, currPl.id);
	                } else if (expandedPl != null) {
	                	expandedPlId = expandedPl.id;
	            		
	            		setStatus(PlaylistStatus.EXPANDED);
	            		
	            		AudioService.onPlaylistExpanded(currPl);
	            		
			        	if (expandedPl != null) {
			        		final Intent broadcastIntent = new Intent();
				            
			        		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        	broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				        	
				        	// The expanded playlist replaces the shared one before the broadcast,
				        	// so receivers that call getCurrentPlaylist see it.
				        	_currentPlaylist = expandedPl;
			        		
			        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlId);
			        		
				        	broadcastMgr.sendBroadcast(broadcastIntent);
			        	}
	            		
			        	if (saveAfterExpanding) {
			        		// Saving comes after the EXPANDED broadcast. A failed save leaves the
			        		// expanded playlist in place and reports only ERROR_SAVING.
			        		savePlaylist(expandedPl, destFile);
			            }
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, currPl.id);
	                }
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	final Playlist playlist = _currentPlaylist;
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(playlist, filePath);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand()
            }
        }
    }
    
    //*******************************************************************************
    // This method is invoked for every call on startService, whether the service is
    // being started for the first time or being restarted.
    //*******************************************************************************
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
            
            // Cancel is handled here because IntentService runs onHandleIntent one intent at a
            // time on its worker thread. Handling it there would wait until the current load or
            // expansion had finished.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;

            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	
            	if (expander != null) {
            		expander.cancel();
            	}
            	
            	// stopSelf ends the service, which leads to onDestroy.
            	stopSelf();
            }
    	}
    	
        // Passing every intent to the superclass queues it for onHandleIntent. A CANCEL intent
        // arrives there too and is ignored.
        return super.onStartCommand(intent, flags, startId);
    }
}
