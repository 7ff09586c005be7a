/*
 * Links one transfer to its FileDownloader: it carries the cancel flag and forwards each progress
 * report.
 */
package com.zalvovo.gentel.man;

/**
 * The transfer of one uri in progress. FileDownloader sets cancelled from the main thread; the
 * transfer reads it on the worker thread and stops.
 */
public class DownloadTask
{
    /**
     * Declared volatile so the worker thread sees a cancel set on the main thread without any
     * locking.
     */
    volatile boolean cancelled;

    private final FileDownloader downloader;
    private final String uri;

    public DownloadTask(FileDownloader downloader, String uri)
    {
        this.downloader = downloader;
        this.uri = uri;
    }

    void onProgress(long progress, long total)
    {
        downloader.broadcastProgress(uri, progress, total);
    }
}
