package com.almevio.straykids;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the app's private file of
 * that name and reports SAVED or ERROR.  Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    // Notification id of the saver and the updater while they run in the foreground
    static final int NOTIFICATION_ID = 0x5afe;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    // The notification shown while a cache file is written, on AudioCacheService's channel
    static Notification foregroundNotification(final Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache").
                setSmallIcon(android.R.drawable.stat_notify_sync).
                setCategory(NotificationCompat.CATEGORY_SERVICE).
                setShowWhen(false).build();
    }

    // Write a cache map to the app's private file of that name
    static void write(final Context context, final String fileName, final AudioCacheMap map) throws IOException
    {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))
        {
            out.writeObject(map);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        this.startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        final String fileName = request.getStringExtra("com.almevio.straykids.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        try
        {
            if (map != null)
            {
                write(this, fileName, map);
                result = "SAVED";
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        final Intent intent = new Intent("com.almevio.straykids.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almevio.straykids.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
