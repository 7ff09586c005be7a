/*
 * Receives result broadcasts from the cache-saving service for the file named in the service's
 * savingFile and ignores any other file. Saved, cancelled and failed saves all relay the outcome
 * and clear the saving state. Each then starts the load that queueLoad put off until the save
 * ended. For example, with pendingSaveFile "a", queueLoad("b") sets pendingLoadFile to "b" and
 * saves "a"; when the result for "a" arrives here, loadCache("b") runs.
 */
package com.zalvovo.gentel.man;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.zalvovo.gentel.man.AudioCacheSaver.broadcast.SAVED".equals(action))
        {
            final String intentFile = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (intentFile != null && intentFile.equals(service.savingFile))
            {
                service.broadcastSaved(intentFile);
                service.saving = false;
                service.savingFile = "";

                // The deferred load starts only after savingFile is cleared, so the previous cache
                // is written before the loaded map replaces it.
                if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0)
                {
                    service.loadCache(service.pendingLoadFile);
                    // loadCache already clears a matching pendingLoadFile; clearing it here as
                    // well covers loads that loadCache rejects, such as a file that is already
                    // loading.
                    service.pendingLoadFile = "";
                }
            }
        }
        else if ("com.zalvovo.gentel.man.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        {
            final String intentFile = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (intentFile != null && intentFile.equals(service.savingFile))
            {
                service.broadcastCancelled(intentFile);
                service.saving = false;
                service.savingFile = "";
                if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0)
                {
                    service.loadCache(service.pendingLoadFile);
                    service.pendingLoadFile = "";
                }
            }
        }
        else if ("com.zalvovo.gentel.man.AudioCacheSaver.broadcast.ERROR".equals(action))
        {
            final String intentFile = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (intentFile != null && intentFile.equals(service.savingFile))
            {
                // The error broadcast carries an empty EXTRA_FILE rather than this filename.
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";
                if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0)
                {
                    service.loadCache(service.pendingLoadFile);
                    service.pendingLoadFile = "";
                }
            }
        }
    }
}
