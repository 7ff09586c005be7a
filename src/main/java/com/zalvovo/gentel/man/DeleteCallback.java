/*
 * Runs on the main thread after DeleteFileTask finishes, and changes the entry only when the file
 * is really gone.
 */
package com.zalvovo.gentel.man;

/**
 * Applies the result of a DeleteFileTask to the service: a deleted file leaves its entry ready to
 * download again and is broadcast as DELETED; a file that stayed is reported as an error.
 */
public class DeleteCallback
{
    private final AudioCacheService service;
    private final String uri;
    private final String path;

    public DeleteCallback(AudioCacheService service, String uri, String path)
    {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    void onDeleted(boolean deleted)
    {
        if (deleted)
        {
            // The entry is marked not downloaded before its status becomes READY, so a listener
            // told of READY already sees it as not cached.
            service.markDownloaded(uri, false);
            service.setStatus(uri, DownloadState.READY);
            service.broadcastDeleted(uri, path);
        }
        else
        {
            service.broadcastFileError(path);
        }
    }
}
