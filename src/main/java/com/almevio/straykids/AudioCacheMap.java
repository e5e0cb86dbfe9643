package com.almevio.straykids;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * The cache records of one cache file, keyed by source URI.  Its methods are synchronized, as
 * the service, the screens' sync tasks and the saver use it from different threads.  It is
 * written to and read from the app's private cache files by Java serialization; the listeners
 * are not part of it.
 */
public class AudioCacheMap implements Serializable
{
    private static final long serialVersionUID = 1L;

    public interface DeleteListener
    {
        void onFileDeleted(String fromUri, String toPath, boolean status);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    transient StatusListener statusListener;
    transient DeleteListener deleteListener;

    private final HashMap<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    // Add the other map's records, which replace records of the same URI
    public synchronized void merge(AudioCacheMap other)
    {
        synchronized (other)
        {
            this.items.putAll(other.items);
        }
    }

    private CacheItem obtain(String key)
    {
        CacheItem item = this.items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.CacheStatus status)
    {
        final StatusListener listener;
        synchronized (this)
        {
            final CacheItem item = this.obtain(key);
            if (item.status == status)
            {
                return;
            }
            item.status = status;
            listener = this.statusListener;
        }
        if (listener != null)
        {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(String key)
    {
        final CacheItem item = this.items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    // Set the cached flag; a cached download's file name replaces the earlier file, which is deleted
    public void setCached(String key, boolean cached)
    {
        String oldPath = null;
        synchronized (this)
        {
            final CacheItem item = this.obtain(key);
            item.cached = cached;
            if (cached && item.tempFileName != null)
            {
                if (item.fileName != null && !item.fileName.equals(item.tempFileName))
                {
                    oldPath = new File(this.getCacheFolder(), item.fileName).getPath();
                }
                item.fileName = item.tempFileName;
                item.tempFileName = null;
            }
        }
        if (oldPath != null && new File(oldPath).exists())
        {
            final boolean deleted = new File(oldPath).delete();
            if (this.deleteListener != null)
            {
                this.deleteListener.onFileDeleted(key, oldPath, deleted);
            }
        }
    }

    public synchronized boolean isCached(String key)
    {
        final CacheItem item = this.items.get(key);
        return item != null && item.cached;
    }

    public synchronized boolean contains(String key)
    {
        return this.items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key)
    {
        final CacheItem item = this.items.get(key);
        return item != null ? item : CacheItem.createEmpty();
    }

    public synchronized void setProgress(String key, int progress)
    {
        this.obtain(key).progress = progress;
    }

    // Full path of the item's file: the download in progress if any, else the cached file
    public synchronized String getPath(String key)
    {
        final CacheItem item = this.items.get(key);
        if (item == null)
        {
            return null;
        }
        final String name = item.tempFileName != null ? item.tempFileName : item.fileName;
        return name != null ? new File(this.getCacheFolder(), name).getPath() : null;
    }

    // The app's folder on the external storage
    public String getCacheFolder()
    {
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.almevio.straykids/files/audio_cache").getAbsolutePath();
    }

    // A new file name for the URI, used by no file in the cache folder yet
    public String createFileName(String key)
    {
        final String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        final String suffix = extension != null && extension.length() > 0 ? "." + extension : "";
        final String base = Integer.toHexString(key.hashCode()) + "_" + Long.toHexString(System.currentTimeMillis());
        String name = base + suffix;
        for (int i = 1; new File(this.getCacheFolder(), name).exists(); i++)
        {
            name = base + "_" + i + suffix;
        }
        return name;
    }

    public synchronized void setTempFileName(String key, String name)
    {
        this.obtain(key).tempFileName = name;
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
    }
}
