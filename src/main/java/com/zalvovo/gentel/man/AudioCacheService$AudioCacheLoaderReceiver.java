/*
 * Receives result broadcasts from the cache-loading service and applies them to the owning
 * AudioCacheService. A result counts only when its filename equals the service's loadingFile, so
 * results for an earlier or replaced load are dropped. On LOADED it swaps in the parcelled map as
 * the service's cache and records that file as the one to save later. On CANCELLED or ERROR it
 * only relays the outcome. Every accepted outcome ends by clearing the loading state.
 */
package com.zalvovo.gentel.man;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();

        if ("com.zalvovo.gentel.man.AudioCacheLoader.broadcast.LOADED".equals(action))
        {
            final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (filename != null && filename.equals(service.loadingFile))
            {
                // Marking the loaded file as pendingSaveFile makes a later queueLoad of another
                // file save this one first, and makes onDestroy save it.
                service.pendingSaveFile = filename;
                service.cache = (AudioCacheMap)intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
                // A load that queueLoad deferred for this same file is now done, so it is cleared
                // and the saver receiver will not start it again.
                if (filename.equals(service.pendingLoadFile))
                {
                    service.pendingLoadFile = "";
                }
                // The new map arrived without a listener, so one is attached before clients are
                // told the load finished.
                service.cache.setListener(new LoaderCacheListener(this));
                service.broadcastLoaded(filename);

                service.loading = false;
                service.loadingFile = "";
            }
        }
        else if ("com.zalvovo.gentel.man.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        {
            final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (filename != null && filename.equals(service.loadingFile))
            {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        }
        else if ("com.zalvovo.gentel.man.AudioCacheLoader.broadcast.ERROR".equals(action))
        {
            final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (filename != null && filename.equals(service.loadingFile))
            {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
