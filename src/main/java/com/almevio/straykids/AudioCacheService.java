package com.almevio.straykids;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCache service class.  Keeps the map of cached audio files for the current
 * cache file, hands downloads to FileDownloader, loads and saves cache files through
 * AudioCacheLoader and AudioCacheSaver, and passes downloads that finish for a cache
 * other than the current one to AudioCacheUpdater.  State changes are sent out as
 * local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheListener
{
   AudioCacheMap cacheMap;

   private StatusListener listener;

   private NotificationCompat.Builder notificationBuilder;
   private NotificationManager notificationManager;

   LocalBroadcastManager broadcastManager;

   private String currentFile;
   private String loadingFile;
   private String savingFile;
   private String pendingFile;

   private Set<String> pendingDownloads;

    private long lastChangeTime;    // Time of last cache change
    private long lastSaveTime;      // Time of last cache save
    private long saveStartTime;     // Time the running cache save started

    private int activeDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Constructor
    public AudioCacheService()
    {
           this.currentFile = "";
           this.pendingFile = "";
           this.cacheMap = new AudioCacheMap(this.mapListener);
    }

    // Service methods

    @Override
           public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * onCreate method.
     */
    @Override
           public void onCreate()
    {
        super.onCreate();

        // Initialize broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize notification support
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

           // Channels exist from Android O. On older versions the builder's channel id
           // "audio_cache" is ignored.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create notification channel
               final NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // The channel is quiet: low importance, hidden on the lock screen, and no badge,
            // lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Assign the status change listener
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY)
        {
                   // The shared EMPTY map is never used as the service's own map. It is replaced
                   // by a new map that has this service's delete listener.
                   this.cacheMap = new AudioCacheMap(this.mapListener);
        }
        // The status listener is attached here and in setCurrentFile. Every map that becomes
        // current reports its changes to this service.
        this.cacheMap.statusListener = this.statusListener;


        /*
         ** Create listeners
         */
        if (this.downloaderReceiver == null)
        {
            final IntentFilter downloaderFilter = new IntentFilter("com.almevio.straykids.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.almevio.straykids.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.almevio.straykids.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.almevio.straykids.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.almevio.straykids.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null)
        {
            final IntentFilter saverFilter = new IntentFilter("com.almevio.straykids.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.almevio.straykids.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.almevio.straykids.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // savingFile is reset together with registering the receiver, so no leftover name
                // blocks a save of the same file.
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null)
        {
            final IntentFilter loaderFilter = new IntentFilter("com.almevio.straykids.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.almevio.straykids.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.almevio.straykids.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.almevio.straykids.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                // loadingFile is reset for the same reason, so no leftover name blocks a load.
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null)
        {
            final IntentFilter updaterFilter = new IntentFilter("com.almevio.straykids.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.almevio.straykids.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.almevio.straykids.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    /*
     ** Default onDestroy method
     */
    @Override
           public void onDestroy()
    {
        if (this.downloaderReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Receivers are unregistered first, so the result of this save never reaches this
        // instance. savingFile was cleared above, so the save is not skipped as a duplicate.
        this.saveIfChanged();

        if (this.cacheMap != null)
        {
            // The map can stay in the static registry after this service is gone. Its listeners
            // are detached so they no longer point at this instance.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
           public void onLowMemory()
    {
        super.onLowMemory();
    }

    /*
     ** Called when the app's task is removed
     */
    @Override
           public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    // Do start stuff when "started"
    @Override
           public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        // Check for specific actions and handle appropriately
        if (action.equals("com.almevio.straykids.AudioCache.action.START"))
        {
            // Start up service

        }
        else if (action.equals("com.almevio.straykids.AudioCache.action.SAVE_CACHE"))
        {
            // An empty or missing FILENAME falls back to the current file. If both are empty, the
            // name stays empty and saveCache ignores it.
            String filename = intent.getStringExtra("com.almevio.straykids.extra.FILENAME");

            // If no filename specified, assume current filename
                   if ((filename == null || filename.length() == 0) &&
                   this.currentFile != null && this.currentFile.length() > 0)
            {
                filename = this.currentFile;
            }

            // If only saving if changed, just do it if so
            if (!intent.getBooleanExtra("com.almevio.straykids.extra.ONLY_IF_CHANGED", false) ||
                       this.hasChanged())
            {
                // Without ONLY_IF_CHANGED the cache is always saved. With it, the cache is saved
                // only when hasChanged is true.
                this.saveCache(filename);
            }
        }
        else if (action.equals("com.almevio.straykids.AudioCache.action.LOAD_CACHE"))
        {
            // An empty name with no current file reaches loadFile, which returns without loading.
            String filename = intent.getStringExtra("com.almevio.straykids.extra.FILENAME");

            // If no filename specified, assume current filename
            if ((filename == null || filename.length() == 0) &&
                       this.currentFile != null && this.currentFile.length() > 0)
            {
                filename = this.currentFile;
            }

            // Do the load
            this.loadFile(filename);
        }
        else if (action.equals("com.almevio.straykids.AudioCache.action.SET_ITEM"))
        {

        }
        else if (action.equals("com.almevio.straykids.AudioCache.action.DOWNLOAD"))
        {
            // Fields in the input intent:
            // FROM_URI - The source file path to download
            // OVERWRITE - If false, a file that is already cached is not downloaded again
            // AUTOPLAY - If true, the autoplay intent is sent once the file has downloaded
            // AUTOPLAY_INTENT - The pending intent to send when autoplaying
            this.download(intent.getStringExtra("com.almevio.straykids.extra.FROM_URI"),
                       intent.getBooleanExtra("com.almevio.straykids.extra.OVERWRITE", false),
                       intent.getBooleanExtra("com.almevio.straykids.extra.AUTOPLAY", false),
                       intent.getParcelableExtra("com.almevio.straykids.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.almevio.straykids.AudioCache.action.DELETE"))
        {
            final String fromUri = intent.getStringExtra("com.almevio.straykids.extra.FROM_URI");

            // Delete fromUri
            this.deleteDownload(fromUri);
        }

        // Do not restart if killed
        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true makes later binds arrive through onRebind instead of onBind.
     */
    @Override
           public boolean onUnbind(Intent intent)
    {
        // Return true to get a rebind() call
        return true;
    }

    // Return true if the cache has been changed since the last save
    private boolean hasChanged()
    {
        // Both times start at 0, so a fresh service reports no change until the first status
        // change or merge. Example: with lastChangeTime 5000 and lastSaveTime 4000, the result is
        // true. After a SAVED result at 6000, it is false.
        return (this.lastChangeTime > this.lastSaveTime);
    }

    // Save the current cache if it has changed since the last save
    private void saveIfChanged()
    {
        // Nothing is saved when currentFile is empty, because startSaver ignores empty names.
        if (this.hasChanged())
        {
            System.currentTimeMillis();
            this.startSaver(this.currentFile, this.cacheMap);
        }
    }

    // Get notification builder without applying any events
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (this.notificationBuilder == null)
        {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").
                       setContentTitle(this.getString(R.string.status_downloading)).
                       setCategory(NotificationCompat.CATEGORY_SERVICE).
                       setSmallIcon(android.R.drawable.stat_sys_download).
                       setTicker("").
                       setOnlyAlertOnce(true).
                       setOngoing(true).
                       setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    // Save the specified cache
    private void startSaver(final String fileName, final AudioCacheMap cache)
    {
           // Empty names and a null map are ignored, and no save starts.
           if (fileName != null && fileName.length() > 0 && cache != null)
        {
               // A save of the file that is already being saved is skipped. savingFile is cleared
               // by the saver's SAVED, CANCELLED and ERROR results.
               if (!fileName.equals(this.savingFile))
            {
                // AudioCacheSaver picks the cache map up from the registry by file name
                final Intent intent = new Intent(this, AudioCacheSaver.class);

                // The map is registered under the file name before the saver starts, so the lookup
                // by name finds this map.
                AudioCacheService.registerCache(fileName, cache);
                intent.putExtra("com.almevio.straykids.extra.FILENAME", fileName);

                this.savingFile = fileName;
                this.saveStartTime = System.currentTimeMillis();

                // Send intent to start saving as foreground service
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    // Store in the preferences that the specified cache file was not found.
    private static void markNotFound(final Context context, final String fileName)
    {
           if (fileName != null && fileName.length() > 0)
        {
            // Preferences are keyed per cache name. For example, "old.cache" is stored as the
            // boolean "notfound_old.cache".
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
            {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    // Make the specified file the current file and create a cache if necessary
    private void setCurrentFile(final String fileName, final boolean registerFromCurrent)
    {
           // The registry decides whether the file needs loading. A map already registered for the
           // name is reused without reading the file again.
           AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);

        if (cache == null)
        {
            // Create a new cache map and set the status listener to our handler
                   this.cacheMap = new AudioCacheMap(this.mapListener);
            // A new map starts out empty, so in this branch registerFromCurrent has no effect. The
            // previous map is not merged into it.
            this.cacheMap.statusListener = this.statusListener;

            // Register the new map for the file before loading it
            AudioCacheService.registerCache(fileName, this.cacheMap);

            // Load the map up from the file asynchronously
            this.loadFile(fileName);
        }
        else
        {
            // Reassign listeners as necessary
            cache.deleteListener = this.mapListener;
            cache.statusListener = this.statusListener;

            // If asked to, merge the current map into the one found for the file
            if (registerFromCurrent && this.cacheMap != null &&
                       cache != this.cacheMap)
            {
                // The current map's entries are merged into the registered map only when asked and
                // when the two are different instances.
                cache.merge(this.cacheMap);
            }

            // Set the current map to the one found for the file
                   this.cacheMap = cache;
        }

        // currentFile is set only after the map is chosen and any load has been requested.
        this.currentFile = fileName;
    }

    // Save the current cache to the specified file
    private void saveCache(final String fileName)
    {
        // Update to file
        this.startSaver(fileName, this.cacheMap);
    }

    // Broadcast an error message
    final void broadcastError()
    {
           final Intent intent = new Intent();

           intent.setAction("com.almevio.straykids.AudioCache.broadcast.ERROR");
           intent.addCategory(Intent.CATEGORY_DEFAULT);
           intent.putExtra("com.almevio.straykids.extra.FILE", "");
           this.broadcastManager.sendBroadcast(intent);
    }

    // Broadcast an error message for the specified file
    final void broadcastErrorMessage(final String fileName, final String message)
    {
           final Intent intent = new Intent();

           intent.setAction("com.almevio.straykids.AudioCache.broadcast.ERROR");
           intent.addCategory(Intent.CATEGORY_DEFAULT);
           intent.putExtra("com.almevio.straykids.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.almevio.straykids.extra.FILE", fileName);
           this.broadcastManager.sendBroadcast(intent);
    }

    // Send broadcast intent: The specified file has been loaded.
    final void broadcastLoaded(final String fileName)
    {
        final Intent intent = new Intent();

        intent.setAction("com.almevio.straykids.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almevio.straykids.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    // Send broadcast intent: The specified file has been cancelled
    final void broadcastCancelled(final String fileName)
    {
        final Intent intent = new Intent();

        intent.setAction("com.almevio.straykids.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almevio.straykids.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    // Send broadcast intent: The specified download has finished
    final void broadcastDownloaded(final String fromURI, final String toPath)
    {
        final Intent intent = new Intent();

        intent.setAction("com.almevio.straykids.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almevio.straykids.extra.FROM_URI", fromURI);
        intent.putExtra("com.almevio.straykids.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    // Send broadcast intent: The specified download was deleted
    final void broadcastDeleted(final String fromURI, final String toPath)
    {
        final Intent intent = new Intent();

        intent.setAction("com.almevio.straykids.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almevio.straykids.extra.FROM_URI", fromURI);
        intent.putExtra("com.almevio.straykids.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    // Remember the download as pending
    private void addPending(final String fromUri)
    {
        // Store as pending
           if (this.pendingDownloads == null)
        {
               this.pendingDownloads = new ArraySet<>();
        }
           this.pendingDownloads.add(fromUri);
    }

    // Return true if the download is pending
       final boolean isPending(final String fromUri)
    {
           return (this.pendingDownloads != null && fromUri != null &&
                   this.pendingDownloads.contains(fromUri));
    }

    // Load the file cache - asynchronous
    final void loadFile(final String fileName)
    {
           if (fileName == null || fileName.length() == 0)
        {
               return;
        }
           // A load already running for the same file is not started again. loadingFile is cleared
           // by the loader results for that file.
           if (fileName.equals(this.loadingFile))
        {
               return;
        }

        // Perform the loading from the file asynchronously
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.almevio.straykids.extra.FILENAME", fileName);
        // loadingFile is set before the loader starts, so results for this name are recognized.
        this.loadingFile = fileName;
        this.startService(intent);

           // Starting the load directly fulfils any waiting request for the same file.
           if (fileName.equals(this.pendingFile))
        {
               this.pendingFile = "";
        }
    }

    /*
     ** Set the status of a cache item
     */
    public final void setCacheStatus(final String fileName, final CacheItem.CacheStatus status)
    {
           if (this.cacheMap != null)
        {
               this.cacheMap.setStatus(fileName, status);
        }
    }

    /*
     ** Set the download progress of a cache item
     */
    public final void setCacheProgress(final String fileName, final int progress)
    {
           if (this.cacheMap != null)
        {
               this.cacheMap.setProgress(fileName, progress);
        }
    }

    /*
     ** Set the cached flag for an item directly
     */
    public final void setCacheFlag(final String fileName, final boolean cached)
    {
           if (this.cacheMap != null)
        {
               this.cacheMap.setCached(fileName, cached);
        }
    }

    /*
     ** Switch to a different audio cache file.
     */
    public final void switchFile(final String fileName)
    {
        // fileName must not be null. An empty name is ignored.
        if (fileName.length() > 0)
        {
               if (this.cacheMap != null)
            {
                // If the file is the same as the current one, then ignore
                if (fileName.equals(this.currentFile))
                {
                    // Switching to the current file neither saves nor reloads.
                    return;
                }

                // Without a current file, take the current map over into the new one
                       if (this.currentFile == null || this.currentFile.length() <= 0)
                {
                    // Without a current file, the unnamed current map is merged into a map already
                    // registered for the new name, if there is one.
                    this.setCurrentFile(fileName, true);
                    return;
                }

                // Keep the current cache registered and save it
                       AudioCacheService.registerCache(this.currentFile, this.cacheMap);
                    // The old map stays registered under its name, so switching back finds it in
                    // the registry without a reload. It is also saved before the switch.
                    this.saveCache(this.currentFile);
            }

            // Set the cache to the new file
            this.setCurrentFile(fileName, false);
        }
    }

    /*
     ** Return true if the given file has an entry in the cache map.
     */
    public final boolean isAvailable(final String fileName)
    {
           if (this.cacheMap != null)
        {
               return this.cacheMap.contains(fileName);
        }

        return false;
    }

    /*
     ** Return true if the given file is in cache.
     */
    public final boolean isCached(final String fileName)
    {
           if (this.cacheMap != null)
        {
               return this.cacheMap.isCached(fileName);
        }

        return false;
    }

    /*
     ** Get cached path based on URL, or of a cached file's name (CacheItem.fileName).
     */
    public final String getCachePath(final String fileName)
    {
           if (this.cacheMap != null)
        {
               return this.cacheMap.contains(fileName) ? this.cacheMap.getPath(fileName) :
                       new File(this.cacheMap.getCacheFolder(), fileName).getPath();
        }

        return "";
    }

    /*
     ** Get cache item for a URL
     */
    public final CacheItem getCacheItem(final String fileName)
    {
           if (this.cacheMap != null)
        {
               return this.cacheMap.getItem(fileName);
        }

        // Defaults to an empty item
        return CacheItem.createEmpty();
    }

    /*
     ** Begin downloading the specified file
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay,
        final PendingIntent autoplayIntent)
    {
        // If currently pending, just return true
        if (this.isPending(fromUri))
        {
            // A repeat request while the URI is pending is not downloaded again.
            return true;
        }

        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            // If not overwriting and the file is cached, report it as already in cache
            if (!overwrite && this.cacheMap.isCached(fromUri))
            {
                // An item marked as cached whose file is gone from disk falls through and is
                // downloaded again.
                final String toPath = this.cacheMap.getPath(fromUri);

                // Only if the file exists, otherwise try downloading
                if (new File(toPath).exists())
                {
                    // Mark file as ready since it is in cache
                    this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);

                    // Broadcast that the file is already in cache and return success
                       final Intent intent = new Intent();
                       intent.setAction("com.almevio.straykids.AudioCache.broadcast.ALREADY_IN_CACHE");
                       intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.almevio.straykids.extra.FROM_URI", fromUri);
                    intent.putExtra("com.almevio.straykids.extra.TO_PATH", toPath);
                       this.broadcastManager.sendBroadcast(intent);

                    return true;
                }
            }

            // Only download when the cache policy allows it
            if (CachePolicy.isReady())
            {
                // Set notification and title
                final Notification notification = this.getNotificationBuilder().setContentText("").build();

                // Post the foreground service notification
                ++this.activeDownloads;
                // Every download handed to FileDownloader adds one to activeDownloads. The finish
                // paths count it down: DOWNLOADED, CANCELLED and ERROR from the downloader, and
                // SAVED, CANCELLED and ERROR from the updater. The foreground notification shares
                // its id with the progress notification, so progress updates replace it.
                this.startForeground(R.id.audio_download_notification, notification);

                // Mark item as queued
                this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                // Make sure the cache folder exists
                final String cacheFolder = this.cacheMap.getCacheFolder();
                new File(cacheFolder).mkdirs();

                // Generate a destination filename for the item and set
                // it to be the temporary file name
                final String suggestedName = this.cacheMap.createFileName(fromUri);
                // The generated name is stored as the item's temporary file name before getPath,
                // so toPath is the new destination and not any earlier one.
                this.cacheMap.setTempFileName(fromUri, suggestedName);
                final String toPath = this.cacheMap.getPath(fromUri);

                // Start download
                final Intent intent = new Intent(this, FileDownloader.class);

                // The extras below include the current file name and the request time. Together
                // they let the result broadcasts be matched to the cache they belong to. OVERWRITE
                // is always sent as false. The overwrite argument of this method only decides
                // whether the already-in-cache shortcut above is skipped.
                intent.putExtra("com.almevio.straykids.extra.FROM_URI", fromUri);
                intent.putExtra("com.almevio.straykids.extra.TO_PATH", toPath);
                intent.putExtra("com.almevio.straykids.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.almevio.straykids.extra.AUTOPLAY", autoplay);
                // Put the filename of the current cache in the start intent
                // so the responses can be checked for which cache they are for
                intent.putExtra("com.almevio.straykids.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                // Marks the time the download started
                intent.putExtra("com.almevio.straykids.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                {
                    intent.putExtra("com.almevio.straykids.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // Never overwrite an existing file
                intent.putExtra("com.almevio.straykids.extra.OVERWRITE", false);

                // Reject HTML responses
                final ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.almevio.straykids.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                // Send intent to start downloading
                this.startService(intent);

                // Remember the download as pending
                this.addPending(fromUri);

                // A download is added to pendingDownloads only after it has been handed to
                // FileDownloader. A second request for the same URI then returns early at the
                // isPending check instead of starting another download.
                return true;
            }
        }

        return false;
    }

    /*
     ** Download the specified file without overwriting or autoplay
     */
    public final boolean downloadFile(final String fromUri)
    {
        return this.download(fromUri, false, false, null);
    }

    /*
     ** Cancel the specified file download
     */
    public final void cancelDownload(final String fromUri)
    {
           if (this.cacheMap != null &&
                   fromUri != null && fromUri.length() > 0)
        {
               CacheItem.CacheStatus status = this.cacheMap.getStatus(fromUri);

            // Only queued or running downloads are cancelled. Any other status makes this a no-op.
            if (status == CacheItem.CacheStatus.QUEUED ||
                       status == CacheItem.CacheStatus.DOWNLOADING)
            {
                // Send intent to cancel the download
                final Intent intent = new Intent("com.almevio.straykids.FileDownloader.action.CANCEL",
                               null, this.getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.almevio.straykids.extra.FROM_URI", fromUri);
                intent.putExtra("com.almevio.straykids.extra.TIMESTAMP", System.currentTimeMillis());
                // The cancel request is stamped the same way as a download, so the result can be
                // matched to this cache.
                intent.putExtra("com.almevio.straykids.extra.AUDIO_CACHE_FILENAME", this.currentFile);

                this.startService(intent);
            }
        }
    }

    /*
     ** Delete the specified downloaded file
     */
    public final boolean deleteDownload(final String fromUri)
    {
           if (this.cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
               if (CachePolicy.isReady())
            {
                // Test that it is cached first
                   if (this.cacheMap.isCached(fromUri))
                {
                    // Get path to cache
                       final String toPath = this.cacheMap.getPath(fromUri);
                    if (toPath != null && toPath.length() > 0)
                    {
                        // If the file exists, start the delete
                        if (new File(toPath).exists())
                        {
                            // The delete runs asynchronously. The callback uses the map that was
                            // current when the delete started.
                            final AudioCacheMap deleteMap = this.cacheMap;
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public final void onDeleted(boolean status)
                                {
                                    // Handle status
                                    if (status)
                                    {
                                           // Clear the cached flag
                                           deleteMap.setCached(fromUri, false);

                                        // Mark status as ready
                                           deleteMap.setStatus(fromUri, CacheItem.CacheStatus.READY);

                                        // Broadcast delete effect
                                            AudioCacheService.this.broadcastDeleted(fromUri, toPath);
                                    }
                                    else
                                    {
                                        // Could not delete file
                                            AudioCacheService.this.broadcastErrorMessage(fromUri,
                                            AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
                                    }
                                }
                            }).execute(toPath);
                        }
                        else
                        {
                               // If file to delete doesn't exist, then unmark it
                               this.cacheMap.setCached(fromUri, false);

                               // Mark status as ready
                               this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }

                    // This returns true whenever the item was marked as cached, even if its path
                    // is empty or its file is already gone. Only a delete that actually starts
                    // reports its result later, through the callback. It returns false when the
                    // item is not cached, the cache policy is not ready, or the input is empty.
                    return true;
                }
            }
        }

        return false;
    }

    // Load the specified cache file to merge it into the current cache and delete it,
    // unless it was earlier marked as not found or is the current file
    public final void checkCache(final String fileName)
    {
           // fileName must not be null. An empty name does nothing.
           if (fileName.length() > 0)
        {
               boolean notFound = false;

               if (fileName.length() > 0)
            {
                SharedPreferences preferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null)
                {
                    // This flag is set by markNotFound after a merge, and after a merge request
                    // found no file.
                    notFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }

               // The current file is never merged into itself. In that case no load is requested.
               if (!notFound && !fileName.equals(this.currentFile))
            {
                final Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.almevio.straykids.extra.FILENAME", fileName);
                intent.putExtra("com.almevio.straykids.extra.MERGE_AND_DELETE", true);

                this.startService(intent);
            }
        }
    }

    /**
     * Internal classes
     */

    // Listen for cache loader broadcast messages
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
           public void onReceive(final Context context, final Intent intent)
        {
               final String action = intent.getAction();

            if ("com.almevio.straykids.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                   final String fileName = intent.getStringExtra("com.almevio.straykids.extra.FILENAME");

                   if (fileName != null && fileName.length() > 0)
                {
                    // When told to merge and delete the loaded item, do that instead
                       if (intent.getBooleanExtra("com.almevio.straykids.extra.MERGE_AND_DELETE", false))
                    {
                        // Merge this cache with the current one and delete the file
                           boolean merged = false;

                           if (fileName != null && fileName.length() > 0)
                        {
                               // This merges an older cache file into the current cache. The
                               // current map is merged into the loaded map, the loaded map becomes
                               // current under currentFile, and the old file's registry entry and
                               // stored file are removed.
                               if (!fileName.equals(AudioCacheService.this.currentFile))
                            {
                                // Get the loaded cache
                                AudioCacheMap loadedCache = AudioCacheService.getCacheMap(fileName);
                                if (loadedCache != null)
                                {
                                    // Fix associations
                                    if (loadedCache != null)
                                    {
                                        loadedCache.deleteListener = AudioCacheService.this.mapListener;
                                        loadedCache.statusListener = AudioCacheService.this.statusListener;

                                        // Merge the current cache into the loaded one
                                        if (loadedCache != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
                                        {
                                            // The identity check keeps a map from being merged
                                            // into itself.
                                            loadedCache.merge(AudioCacheService.this.cacheMap);
                                        }

                                        AudioCacheService.this.cacheMap = loadedCache;

                                        // If currentFile is empty, registerCache ignores this
                                        // call, and the merged map is held only in cacheMap.
                                        AudioCacheService.registerCache(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
                                    }

                                    // Delete old storage
                                    final File storageFile = AudioCacheService.this.getFileStreamPath(fileName);

                                       // getFileStreamPath resolves the bare cache name inside the
                                       // app's private files directory. For example, "old.cache"
                                       // resolves to a file named old.cache under that directory.
                                       final String deletePath = storageFile.getAbsolutePath();
                                    if (storageFile.exists())
                                    {
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                        {
                                            @Override
                                            public final void onDeleted(boolean status)
                                            {
                                                // Result is not used
                                            }
                                        }).execute(deletePath);
                                    }
                                    // The old file is marked not found whether or not the delete
                                    // succeeds. checkCache will not load and merge the same file a
                                    // second time.
                                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                    if (fileName != null && fileName.length() > 0 &&
                                               AudioCacheService.cacheRegistry != null)
                                    {
                                           AudioCacheService.cacheRegistry.remove(fileName);
                                    }

                                    merged = true;
                                }
                            }
                        }

                        // Mark last time changed
                        if (merged)
                        {
                               // The merge changed the current map, so it counts as a change, and
                               // the next saveIfChanged writes the merged map.
                               AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                               AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(AudioCacheService.this.currentFile))
                    {
                        // Map to current cache map
                        AudioCacheService.this.setCurrentFile(fileName, true);

                        // Clear the pending file if it was this one
                           if (fileName.equals(AudioCacheService.this.pendingFile))
                        {
                               AudioCacheService.this.pendingFile = "";
                        }

                        // Mark last time changed
                           AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                        // Tell the file has been loaded
                           AudioCacheService.this.broadcastLoaded(fileName);

                           // Clearing loadingFile lets loadFile request this file again. A
                           // successful plain load is applied only while its file is still the
                           // current file.
                           AudioCacheService.this.loadingFile = "";
                    }
                }
            }
            else if ("com.almevio.straykids.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                   final String fileName = intent.getStringExtra("com.almevio.straykids.extra.FILENAME");

                   // Only the load that is in progress is reported as cancelled. Results for other
                   // names are ignored.
                   if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile))
                {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFile = "";
                }
            }
            else if ("com.almevio.straykids.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                   final String fileName = intent.getStringExtra("com.almevio.straykids.extra.FILENAME");

                // For merge and delete requests, remember that the file was not found
                   if (intent.getBooleanExtra("com.almevio.straykids.extra.MERGE_AND_DELETE", false))
                {
                       // A merge request whose file is missing is recorded so that checkCache
                       // skips that file from now on. No error is broadcast for it.
                       AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                }
                else
                {
                    // Report that the loaded file didn't exist
                       if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile))
                    {
                          // A missing file for a plain load is reported as a general error with an
                          // empty FILE extra.
                          AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
            else if ("com.almevio.straykids.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                   // Errors of merge requests are not recorded as not found, so a later checkCache
                   // asks for the same file again.
                   final String fileName = intent.getStringExtra("com.almevio.straykids.extra.FILENAME");

                // Ignore errors of merge and delete requests
                if (!intent.getBooleanExtra("com.almevio.straykids.extra.MERGE_AND_DELETE", false))
                {
                    // Report the error for the file being loaded
                       if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile))
                    {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
        }
    }

    // Listen for cache saver broadcast messages
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
           public void onReceive(final Context context, final Intent intent)
        {
               final String action = intent.getAction();

            if ("com.almevio.straykids.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                   final String fileName = intent.getStringExtra("com.almevio.straykids.extra.FILENAME");

                   // Results are acted on only for the file in savingFile. The name is then
                   // cleared, so startSaver will save that file again.
                   if (fileName != null && fileName.equals(AudioCacheService.this.savingFile))
                {
                    // Mark last time saved
                       AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;

                    // Tell the file has been saved
                       final Intent broadcast = new Intent();
                       broadcast.setAction("com.almevio.straykids.AudioCache.broadcast.SAVED");
                       broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                       broadcast.putExtra("com.almevio.straykids.extra.FILENAME", fileName);
                       AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);

                    // Tell it was not saving anything
                       AudioCacheService.this.savingFile = "";

                    // Process any pending request to load a new file
                       if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0)
                    {
                           // A load that waits in pendingFile is started only after the save has
                           // ended, whether it was saved, cancelled or failed.
                           AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
                           AudioCacheService.this.pendingFile = "";
                    }
                }
            }
            else if ("com.almevio.straykids.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                   final String fileName = intent.getStringExtra("com.almevio.straykids.extra.FILENAME");

                   if (fileName != null && fileName.equals(AudioCacheService.this.savingFile))
                {
                    // Tell the save was cancelled
                       AudioCacheService.this.broadcastCancelled(fileName);

                    // Tell it was not saving anything
                       AudioCacheService.this.savingFile = "";

                    // Process any pending request to load a new file
                       if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0)
                    {
                           AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
                           AudioCacheService.this.pendingFile = "";
                    }
                }
            }
            else if ("com.almevio.straykids.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                   final String fileName = intent.getStringExtra("com.almevio.straykids.extra.FILENAME");

                   if (fileName != null && fileName.equals(AudioCacheService.this.savingFile))
                {
                    // Tell the save failed
                       AudioCacheService.this.broadcastError();

                    // Tell it was not saving anything
                       AudioCacheService.this.savingFile = "";

                    // Process any pending request to load a new file
                       if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0)
                    {
                           AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
                           AudioCacheService.this.pendingFile = "";
                    }
                }
            }
        }
    }

    // Listen for file downloader broadcast messages
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
           public void onReceive(final Context context, final Intent intent)
        {
               final String action = intent.getAction();

            // AUDIO_CACHE_FILENAME is the current file at the moment download() or
            // cancelDownload() sent the request. A download can finish after a switchFile, so
            // currentFile below is true only while that name still equals the current file. An
            // empty stamp never matches a non-empty current file.
            final String downloaderFileName = intent.getStringExtra("com.almevio.straykids.extra.AUDIO_CACHE_FILENAME");

            // True if a received download is being applied to the current audio cache
            boolean currentFile = (downloaderFileName != null && downloaderFileName.equals(AudioCacheService.this.currentFile));

            if ("com.almevio.straykids.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                   // Events stamped for another cache are still handled here when the current map
                   // knows the URI. Otherwise they are dropped.
                   final String fromUri = intent.getStringExtra("com.almevio.straykids.extra.FROM_URI");

                // Check that the URL corresponds to an entry in the download map
                   if (fromUri == null || fromUri.length() == 0 ||
                        (!currentFile && !AudioCacheService.this.cacheMap.contains(fromUri)))
                {
                    return;
                }

                // Get the target path out of the intent to return back
                final String toPath = intent.getStringExtra("com.almevio.straykids.extra.TO_PATH");

                // Update map to the downloading status
                   AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                // Remember that it's pending
                   AudioCacheService.this.addPending(fromUri);

                // Broadcast received downloading event
                   final Intent broadcast = new Intent();

                   broadcast.setAction("com.almevio.straykids.AudioCache.broadcast.DOWNLOADING");
                   broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                   broadcast.putExtra("com.almevio.straykids.extra.FROM_URI", fromUri);
                   broadcast.putExtra("com.almevio.straykids.extra.TO_PATH", toPath);
                   AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
            }
            if ("com.almevio.straykids.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                   final String fromUri = intent.getStringExtra("com.almevio.straykids.extra.FROM_URI");

                   if (fromUri != null && fromUri.length() > 0)
                {
                    // Only process downloads of the current cache or known to the map
                    if (currentFile || AudioCacheService.this.cacheMap.contains(fromUri))
                    {
                           final String toPath = intent.getStringExtra("com.almevio.straykids.extra.TO_PATH");

                        // Mark it as cached
                           AudioCacheService.this.cacheMap.setCached(fromUri, true);

                        // Update item status to downloaded too
                           AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        // Execute the autoplay action if specified
                        if (intent.getBooleanExtra("com.almevio.straykids.extra.AUTOPLAY", false))
                           {
                            final PendingIntent actionIntent = intent.getParcelableExtra("com.almevio.straykids.extra.AUTOPLAY_INTENT");

                            if (actionIntent != null)
                            {
                                try
                                {
                                    // A cancelled PendingIntent is ignored. The download still
                                    // counts as done, and nothing is played.
                                    actionIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored)
                                {
                                }
                            }
                           }

                        // Count down only for the current cache or pending downloads
                        boolean finished = (currentFile || AudioCacheService.this.isPending(fromUri));

                        // Remove this download from the pending ones
                           if (AudioCacheService.this.pendingDownloads != null)
                        {
                               // The finished download is removed from the pending set before the
                               // DOWNLOADED event is broadcast.
                               AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                            {
                                   // An empty set is dropped. isPending treats null as empty, and
                                   // addPending creates a new set on the next download.
                                   AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        // Broadcast downloaded event
                           AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        if (finished)
                        {
                            // The count is clamped at zero, so any number of extra decrements
                            // leaves it at 0. When it reaches zero the changed cache is saved and
                            // the foreground notification is removed.
                            if (--AudioCacheService.this.activeDownloads <= 0)
                            {
                                AudioCacheService.this.activeDownloads = 0;

                                // Save the cache if it changed
                                   AudioCacheService.this.saveIfChanged();

                                // Remove the service notification
                                    AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // If the download was for another cache, let the updater store it there
                    if (!currentFile)
                    {
                           // This runs whether or not the current map knew the URI. The cache
                           // named in the stamp receives the file through AudioCacheUpdater, which
                           // gets the cache name, the URI as KEY and the path as PATH.
                           final String toPath = intent.getStringExtra("com.almevio.straykids.extra.TO_PATH");

                        // Only if valid info to save path and file
                        if (downloaderFileName != null && downloaderFileName.length() > 0 &&
                                   fromUri != null && fromUri.length() > 0 &&
                                   toPath != null && toPath.length() > 0)
                        {
                            // Tell the updater to update the cache
                            final Intent startIntent = new Intent(
                                    "com.almevio.straykids.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            // Pass along source intent
                            if (intent != null)
                            {
                                // This copies every extra of the downloader broadcast, AUTOPLAY
                                // and AUTOPLAY_INTENT included. The three puts after it set
                                // AUDIO_CACHE_FILENAME, KEY and PATH.
                                startIntent.putExtras(intent.getExtras());
                            }

                            // Pass along extra parameters
                               startIntent.putExtra("com.almevio.straykids.extra.AUDIO_CACHE_FILENAME", downloaderFileName);
                            startIntent.putExtra("com.almevio.straykids.extra.KEY", fromUri);
                            startIntent.putExtra("com.almevio.straykids.extra.PATH", toPath);

                            // Send intent to start saving
                            ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
                        }
                    }
                }
            }
            else if ("com.almevio.straykids.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                   final String fromUri = intent.getStringExtra("com.almevio.straykids.extra.FROM_URI");

                // Check that the URL corresponds to current file or an entry in the download map
                   if (fromUri == null || fromUri.length() == 0 ||
                        (!currentFile && !AudioCacheService.this.cacheMap.contains(fromUri)))
                {
                    return;
                }

                // Get the source values
                final long progressValue = intent.getLongExtra("com.almevio.straykids.extra.PROGRESS_BYTES", 0L);
                final long maxValue = intent.getLongExtra("com.almevio.straykids.extra.TOTAL_BYTES", 0L);
                   final String to = intent.getStringExtra("com.almevio.straykids.extra.TO_PATH");

                // Get filename path component
                String filename = "";

                if (to != null)
                {
                    filename = to;
                    // This keeps the part after the last separator. Backslash is tried only when
                    // there is no '/'. Example: "/files/audio/a1.mp3" gives "a1.mp3". A path with
                    // no separator is kept whole.
                    int filenamePos = filename.lastIndexOf('/');
                    if (filenamePos < 0)
                    {
                        filenamePos = filename.lastIndexOf('\\');
                    }
                    if (filenamePos >= 0)
                    {
                        filename = filename.substring(filenamePos + 1);
                    }
                }

                // Set notification and title
                final Notification notification = AudioCacheService.this.getNotificationBuilder().
                           setContentText(filename).
                           setProgress((int) maxValue, (int) progressValue, false).build();

                // The same id as the foreground notification, so the progress replaces the text
                // set when the download started.
                AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else if ("com.almevio.straykids.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                   final String fromUri = intent.getStringExtra("com.almevio.straykids.extra.FROM_URI");

                // Check that the URL corresponds to an entry in the download map
                   if (fromUri == null || fromUri.length() == 0 ||
                        (!currentFile && !AudioCacheService.this.cacheMap.contains(fromUri)))
                {
                    return;
                }

                // Update map to the cancelled status
                   AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                // Count down only for the current cache or pending downloads
                final boolean finished = (currentFile || AudioCacheService.this.isPending(fromUri));
                if (finished)
                {
                    // Remove this download from the pending ones
                    if (AudioCacheService.this.pendingDownloads != null)
                    {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty())
                        {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    // This uses the same zero clamp and final save as a completed download.
                    if (--AudioCacheService.this.activeDownloads <= 0)
                    {
                        AudioCacheService.this.activeDownloads = 0;

                        // Save the cache if it changed
                        AudioCacheService.this.saveIfChanged();

                        // Remove the service notification
                            AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            else if ("com.almevio.straykids.FileDownloader.broadcast.ERROR".equals(action))
            {
                   final String fromUri = intent.getStringExtra("com.almevio.straykids.extra.FROM_URI");

                // Check that the URL corresponds to an entry in the download map
                   if (fromUri == null || fromUri.length() == 0 ||
                        (!currentFile && !AudioCacheService.this.cacheMap.contains(fromUri)))
                {
                    return;
                }

                // Update map to the error status
                   AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                // Was an error message returned from the download service?
                   final String message = intent.getStringExtra("com.almevio.straykids.extra.ERROR_MESSAGE");

                // If an error message came with the error, pass that along
                if (message != null && message.length() > 0)
                {
                    // Broadcast error event
                       final Intent broadcast = new Intent();
                       broadcast.setAction("com.almevio.straykids.AudioCache.broadcast.ERROR");
                       broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                       broadcast.putExtra("com.almevio.straykids.extra.ERROR_MESSAGE", message);
                       broadcast.putExtra("com.almevio.straykids.extra.FILE", fromUri);
                       AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                }
                else
                {
                    AudioCacheService.this.broadcastError();
                }

                // Count down only for the current cache or pending downloads
                final boolean finished = (currentFile || AudioCacheService.this.isPending(fromUri));
                if (finished)
                {
                    // Remove this download from the pending ones
                    if (AudioCacheService.this.pendingDownloads != null)
                    {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty())
                        {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    if (--AudioCacheService.this.activeDownloads <= 0)
                    {
                        AudioCacheService.this.activeDownloads = 0;

                        // Save the cache if it changed
                        AudioCacheService.this.saveIfChanged();

                        // Remove the service notification
                            AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    // Listen for cache updater broadcast messages
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
           public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.almevio.straykids.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                   final String fromUri = intent.getStringExtra("com.almevio.straykids.extra.KEY");

                   if (fromUri != null && fromUri.length() > 0)
                {
                    final String path = intent.getStringExtra("com.almevio.straykids.extra.PATH");

                    // Execute the autoplay action if specified
                    if (intent.getBooleanExtra("com.almevio.straykids.extra.AUTOPLAY", false))
                    {
                        PendingIntent actionIntent = intent.getParcelableExtra("com.almevio.straykids.extra.AUTOPLAY_INTENT");

                        if (actionIntent != null)
                        {
                            try
                            {
                                actionIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }

                    // Count down only for pending downloads
                       boolean finished = (AudioCacheService.this.isPending(fromUri));

                    // This handler finds the URI pending only when the DOWNLOADED handler skipped
                    // it, which happens when the URI was not in the current map. Such a download
                    // is counted as finished only now, once the updater reports. Otherwise it was
                    // already counted down there and is only broadcast again.
                    if (finished)
                    {
                        // Remove this download from the pending ones
                           AudioCacheService.this.pendingDownloads.remove(fromUri);
                           // isPending returned true, so pendingDownloads is non-null here.
                           if (AudioCacheService.this.pendingDownloads.isEmpty())
                        {
                               AudioCacheService.this.pendingDownloads = null;
                        }

                        // Broadcast downloaded event
                           AudioCacheService.this.broadcastDownloaded(fromUri, path);

                        // This uses the same zero clamp and final save as the downloader results.
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0)
                        {
                               AudioCacheService.this.activeDownloads = 0;

                            // Save the cache if it changed
                               AudioCacheService.this.saveIfChanged();

                            // Remove the service notification
                                   AudioCacheService.this.stopForeground(true);
                        }
                    }
                        else
                        {
                            // Just broadcast the downloaded event
                            AudioCacheService.this.broadcastDownloaded(fromUri, path);
                        }
                }
            }
            else if ("com.almevio.straykids.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                   final String fromUri = intent.getStringExtra("com.almevio.straykids.extra.KEY");

                   if (fromUri != null && fromUri.length() > 0)
                {
                    // Count down only for pending downloads
                       final boolean finished = (AudioCacheService.this.isPending(fromUri));

                    if (finished)
                    {
                        // Remove this download from the pending ones
                           AudioCacheService.this.pendingDownloads.remove(fromUri);
                           if (AudioCacheService.this.pendingDownloads.isEmpty())
                        {
                               AudioCacheService.this.pendingDownloads = null;
                        }

                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0)
                        {
                               AudioCacheService.this.activeDownloads = 0;

                            // Save the cache if it changed
                               AudioCacheService.this.saveIfChanged();

                            // Remove the service notification
                                   AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.almevio.straykids.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                   final String fromUri = intent.getStringExtra("com.almevio.straykids.extra.KEY");

                   if (fromUri != null && fromUri.length() > 0)
                {
                    // Count down only for pending downloads
                       final boolean finished = (AudioCacheService.this.isPending(fromUri));

                    if (finished)
                    {
                        // Remove this download from the pending ones
                           AudioCacheService.this.pendingDownloads.remove(fromUri);
                           if (AudioCacheService.this.pendingDownloads.isEmpty())
                        {
                               AudioCacheService.this.pendingDownloads = null;
                        }

                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0)
                        {
                               AudioCacheService.this.activeDownloads = 0;

                            // Save the cache if it changed
                               AudioCacheService.this.saveIfChanged();

                            // Remove the service notification
                                   AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Report the result of deleting a cached file
    private final AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
    {
        // This reports deletes done by the map, using the same broadcasts as deleteDownload.
        @Override
        public final void onFileDeleted(final String fromUri, final String toPath, boolean status)
        {
            if (status)
            {
                // Broadcast the deleted event
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            }
            else
            {
                // Could not delete file
                AudioCacheService.this.broadcastErrorMessage(fromUri,
                    AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    // Call the observer interface to signal the status change
    private StatusListener statusListener = new StatusListener()
    {
        // Every item status change marks the cache as changed for hasChanged and is broadcast with
        // the status name.
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheStatus status)
        {
            // Item state has changed so it needs to be saved
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            // Broadcast the status change
            final Intent intent = new Intent();
            intent.setAction("com.almevio.straykids.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.almevio.straykids.extra.STATUS", status.name());
            intent.putExtra("com.almevio.straykids.extra.FILE", fileName);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);

            // Then forward it to any listener of our own
            if (AudioCacheService.this.listener != null)
            {
                AudioCacheService.this.listener.onStatusChanged(fileName, status);
            }
        }
    };

    /*
     ** Map of registered cache maps - maps cache file names to AudioCacheMap instances
     */
       private static Map<String, AudioCacheMap> cacheRegistry;

    // Register a cache map for the specified cache file, or remove it when the map is null
       public static void registerCache(String fileName, AudioCacheMap mediaCache)
    {
           // The registry is static. It is shared by all instances in the process and outlives
           // onDestroy. Empty names are ignored, and a null map removes the entry, because
           // ConcurrentHashMap accepts neither null keys nor null values.
           if (fileName != null && fileName.length() > 0)
        {
               // The registry map is created on the first registration.
               if (cacheRegistry == null)
            {
                cacheRegistry = new ConcurrentHashMap<>();
            }
               if (cacheRegistry != null)
            {
                   // A null map removes the name's entry instead of storing it.
                   if (mediaCache != null)
                {
                       AudioCacheService.cacheRegistry.put(fileName, mediaCache);
                }
                else
                {
                       AudioCacheService.cacheRegistry.remove(fileName);
                }
            }
        }
    }

    // Get the cache map registered for the specified cache file
       public static AudioCacheMap getCacheMap(String fileName)
    {
           if (fileName != null && fileName.length() > 0)
        {
               if (cacheRegistry != null)
            {
                   // This returns null for an empty name, for an unknown name, and before anything
                   // was registered.
                   return AudioCacheService.cacheRegistry.get(fileName);
            }
        }
        return null;
    }
}
