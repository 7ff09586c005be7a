/*
 * Runs on the IntentService worker thread. It writes a header, a count, and then for each entry,
 * in the map's insertion order, the uri, path, status name, progress and downloaded flag.
 * AudioCacheLoader reads them back in that same order, so the two classes must change together.
 * The result is broadcast with the file name either way.
 */
package com.zalvovo.gentel.man;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes every entry of the map in EXTRA_AUDIO_CACHE to the file EXTRA_FILENAME in the app's files
 * folder, off the main thread, and answers with SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * First thing in a saved cache file; AudioCacheLoader refuses a file without it.
     */
    static final String FILE_HEADER = "com.zalvovo.gentel.man.AudioCacheMap";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String result = "SAVED";

        // FileOutputStream replaces any earlier file of that name, and closing the buffered stream
        // at the end of the block is what flushes the bytes.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(getFilesDir(), filename))))) {
            out.writeUTF(FILE_HEADER);
            out.writeInt(cache.items.size());
            for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                // Stored by name and read back with valueOf, so renaming a DownloadState constant
                // makes older files fail to load.
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.downloaded);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcast = new Intent();
        broadcast.setAction("com.zalvovo.gentel.man.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
