/*
 * Callback a CacheStore invokes with the uri and its new status.
 */
package com.zalvovo.gentel.man;

/**
 * Told by a CacheStore when the status of an entry changes.
 */
public interface CacheListener
{
    void onStatusChanged(String uri, DownloadState status);
}
