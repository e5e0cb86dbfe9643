package com.almevio.straykids;

/**
 * Told by AudioCacheMap whenever the status of one of its items changes.
 */
public interface StatusListener
{
    void onStatusChanged(String fileName, CacheItem.CacheStatus status);
}
