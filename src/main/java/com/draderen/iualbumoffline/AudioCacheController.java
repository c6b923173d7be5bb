package com.draderen.iualbumoffline;

/**
 * Implemented by {@link AudioCacheService}, the controller of the cached audio files.
 */
public interface AudioCacheController
{
    /**
     * Told of each status change of a cached item.
     */
    interface StatusListener
    {
        void onStatusChange(String uri, CacheItem.CacheStatus status);
    }
}
