package com.almevio.straykids;

import android.os.Environment;

/**
 * When the audio cache may be used.  Nothing sets these: caching and restarting queued downloads
 * are always on, and the cache is ready while the external storage holding its folder is mounted.
 */
public final class CachePolicy
{
    private CachePolicy()
    {
    }

    public static boolean isCacheEnabled()
    {
        return true;
    }

    public static boolean isAutoDownloadEnabled()
    {
        return true;
    }

    public static boolean isReady()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
