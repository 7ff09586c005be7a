/*
 * Values are saved and parcelled by name, so renaming one breaks older files.
 */
package com.zalvovo.gentel.man;

/**
 * The state of one cache entry, from no entry at all (NONE) to a finished or failed download.
 */
public enum DownloadState
{
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR
}
