package com.almevio.straykids;

/**
 * The type under which a screen holds its connected AudioCacheService. The service declares no
 * members for it: a screen only keeps the reference while bound and drops it on disconnect.
 */
public interface AudioCacheListener
{
}
