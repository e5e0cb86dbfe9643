package com.almevio.straykids;

import java.io.Serializable;

/**
 * The cache record of one source URI: its status, whether its file is in the cache, the file's
 * name inside the cache folder, and the stored playback position.
 */
public class CacheItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum CacheStatus
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheStatus status = CacheStatus.NONE;
    public boolean cached;
    // Name of the cached file inside the cache folder
    public String fileName;
    // Name of a file being downloaded; it becomes fileName once the download is cached
    public String tempFileName;
    // Stored playback position
    public int progress;

    public static CacheItem createEmpty()
    {
        return new CacheItem();
    }
}
