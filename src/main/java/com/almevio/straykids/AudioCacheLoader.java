package com.almevio.straykids;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache file named by FILENAME from the app's private files, registers the map with
 * AudioCacheService under that name and reports LOADED, FILE_NOT_FOUND or ERROR, echoing the
 * request's extras (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    // Read a cache map from the app's private file of that name
    static AudioCacheMap read(final Context context, final String fileName) throws IOException
    {
        try (FileInputStream file = context.openFileInput(fileName);
             ObjectInputStream in = new ObjectInputStream(file))
        {
            return (AudioCacheMap) in.readObject();
        }
        catch (ClassNotFoundException | ClassCastException e)
        {
            throw new IOException(e);
        }
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        final String fileName = request.getStringExtra("com.almevio.straykids.extra.FILENAME");
        String result;
        try
        {
            AudioCacheService.registerCache(fileName, read(this, fileName));
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | RuntimeException e)
        {
            result = "ERROR";
        }

        final Intent intent = new Intent("com.almevio.straykids.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
