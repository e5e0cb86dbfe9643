package com.almevio.straykids;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download as cached in a cache file other than the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH) and saves that file; reports SAVED or ERROR with the
 * request's extras.  Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        this.startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        final String fileName = request.getStringExtra("com.almevio.straykids.extra.AUDIO_CACHE_FILENAME");
        final String key = request.getStringExtra("com.almevio.straykids.extra.KEY");
        final String path = request.getStringExtra("com.almevio.straykids.extra.PATH");
        String result = "ERROR";
        try
        {
            if ("com.almevio.straykids.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction()) &&
                    fileName != null && key != null && path != null)
            {
                // The registered map if the cache is still in use, else the one in its file
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null)
                {
                    try
                    {
                        map = AudioCacheLoader.read(this, fileName);
                    }
                    catch (FileNotFoundException e)
                    {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setTempFileName(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, map);
                result = "SAVED";
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        final Intent intent = new Intent("com.almevio.straykids.AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
