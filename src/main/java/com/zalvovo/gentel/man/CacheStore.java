/*
 * The operations that the service and its bound clients use on the cache that maps uris to files,
 * with AudioCacheMap as the implementation shown.
 */
package com.zalvovo.gentel.man;

/**
 * Maps audio uris to their cached files and download state.
 */
public interface CacheStore
{
    void setListener(CacheListener listener);

    String getPath(String uri);

    String getTempPath(String uri);

    void setPath(String uri, String path);

    /**
     * The folder of the cached files. Not named getCacheDir, which AudioCacheService inherits from
     * Context with a File result.
     */
    String getCacheDirPath();

    /**
     * In AudioCacheMap every call yields a fresh random path, so an overwrite never reuses the old
     * file.
     */
    String getNewPath(String uri);

    DownloadState getStatus(String uri);

    void setStatus(String uri, DownloadState status);

    void setProgress(String uri, int progress);

    void setItemProgress(String uri, int progress, DownloadState state);

    CacheItem getItem(String uri);

    void markDownloaded(String uri, boolean downloaded);

    boolean contains(String uri);

    boolean isCached(String uri);
}
