package com.draderen.iualbumoffline;

/**
 * One entry of an {@link AudioCacheMap}: the local file of a URI, its download status, whether
 * the file is available and how far its download got.
 */
public class CacheItem
{
    /**
     * The download status of a cached item.
     */
    public enum CacheStatus
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * The full path of the local file, or "" when none was given.
     */
    public String path = "";

    public CacheStatus status = CacheStatus.READY;

    /**
     * Whether the file at path holds the downloaded audio.
     */
    public boolean available;

    public int progress;

    /**
     * Returns a new item without a file: READY, unavailable and at no progress.
     *
     * @return the new item
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
