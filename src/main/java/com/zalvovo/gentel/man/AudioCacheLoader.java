/*
 * Runs on the IntentService worker thread and rebuilds an AudioCacheMap from the file
 * AudioCacheSaver writes, reading the fields in exactly the order the saver writes them. It then
 * broadcasts the outcome with the file name attached. The map travels only on the LOADED
 * broadcast; an ERROR broadcast carries no map, so a receiver keeps whatever map it already had.
 */
package com.zalvovo.gentel.man;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the file EXTRA_FILENAME that AudioCacheSaver wrote into a new AudioCacheMap, off the main
 * thread, and answers with LOADED and the map, or ERROR. A name with no file yet loads as an
 * empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        File file = new File(getFilesDir(), filename);
        AudioCacheMap cache = new AudioCacheMap();

        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

        try {
            if (file.exists()) {
                // A file that ends too early raises EOFException, which is an IOException, so a
                // short read also ends in ERROR.
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                    if (!AudioCacheSaver.FILE_HEADER.equals(in.readUTF())) {
                        throw new IOException(filename + " is not a saved cache");
                    }
                    // Example: a stored count of 0 or less skips the loop and loads an empty map,
                    // the same result as a missing file.
                    for (int count = in.readInt(); count > 0; count--) {
                        String uri = in.readUTF();
                        cache.setPath(uri, in.readUTF());
                        // valueOf throws IllegalArgumentException for a name that no DownloadState
                        // has, and the catch below turns that into ERROR as well.
                        cache.setStatus(uri, DownloadState.valueOf(in.readUTF()));
                        cache.setProgress(uri, in.readInt());
                        cache.markDownloaded(uri, in.readBoolean());
                    }
                }
            }
            broadcast.setAction("com.zalvovo.gentel.man.AudioCacheLoader.broadcast.LOADED");
            broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
        }
        catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            broadcast.setAction("com.zalvovo.gentel.man.AudioCacheLoader.broadcast.ERROR");
        }

        sendBroadcast(broadcast);
    }
}
