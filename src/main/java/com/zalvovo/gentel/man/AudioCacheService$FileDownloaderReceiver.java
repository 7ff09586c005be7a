/*
 * Relays progress broadcasts from the file downloader into the owning service's cache and
 * rebroadcasts them. Each branch acts only on a non-empty uri that the cache already holds, so
 * downloads for unknown entries leave no trace. DOWNLOADING and DOWNLOADED update the entry's
 * status and are rebroadcast with the source uri and target path. CANCELLED only updates the
 * status. ERROR updates the status and sends a download error. The DOWNLOADING test stands alone,
 * and the other three actions form a second if/else chain, so each action still reaches exactly
 * one branch.
 */
package com.zalvovo.gentel.man;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
    {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();

        if ("com.zalvovo.gentel.man.FileDownloader.broadcast.DOWNLOADING".equals(action))
        {
            final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null && uri.length() > 0 && service.cache.contains(uri))
            {
                final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                service.cache.setStatus(uri, DownloadState.DOWNLOADING);
                service.broadcastDownloading(uri, path);
            }
        }

        if ("com.zalvovo.gentel.man.FileDownloader.broadcast.DOWNLOADED".equals(action))
        {
            final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null && uri.length() > 0 && service.cache.contains(uri))
            {
                final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                // The entry is marked downloaded before its status becomes DOWNLOADED. The
                // autoplay flag the downloader echoes back is then passed on through onDownloaded.
                service.cache.markDownloaded(uri, true);
                service.cache.setStatus(uri, DownloadState.DOWNLOADED);

                boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);

                service.onDownloaded(uri, path, autoPlay);
            }
        }
        else if ("com.zalvovo.gentel.man.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null && uri.length() > 0 && service.cache.contains(uri))
            {
                // No broadcast is sent from this branch; only the entry's state records the
                // cancellation.
                service.cache.setStatus(uri, DownloadState.CANCELLED);
            }
        }
        else if ("com.zalvovo.gentel.man.FileDownloader.broadcast.ERROR".equals(action))
        {
            final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null && uri.length() > 0 && service.cache.contains(uri))
            {
                service.cache.setStatus(uri, DownloadState.ERROR);
                // The uri goes out in EXTRA_FILE and the downloader's message in
                // EXTRA_ERROR_MESSAGE.
                final String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                service.broadcastDownloadError(uri, message);
            }
        }
    }
}
