/*
 * One mutable record per uri, shared by reference between AudioCacheMap and callers of getItem.
 */
package com.zalvovo.gentel.man;

/**
 * One cache entry: the local file of a uri and the state of its download.
 */
public class CacheItem
{
    public String path = "";
    public DownloadState status = DownloadState.NONE;
    public int progress;
    public boolean downloaded;

    /**
     * The item reported for a uri the cache holds no entry for.
     */
    public static CacheItem empty()
    {
        // Returns a new instance on each call, so no caller's changes leak to other callers.
        return new CacheItem();
    }
}
