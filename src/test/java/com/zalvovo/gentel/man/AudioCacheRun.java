/*
 * Turns a line of words into intents, sends them one by one to AudioCacheService under an
 * AudioCacheHost, and prints the broadcasts each one caused, then the ones caused by destroying
 * the service.
 */
package com.zalvovo.gentel.man;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: sends AudioCacheService the intents in -Dintents, in order, and prints each broadcast
 * the app receives. A word in capitals is an action (START, DOWNLOAD, DELETE, SAVE_CACHE,
 * LOAD_CACHE); overwrite and autoplay set DOWNLOAD's flags; any other word is the uri of DOWNLOAD
 * and DELETE or the file name of SAVE_CACHE and LOAD_CACHE. Its name keeps it out of mvn test:
 * mvn -q test -Dtest=AudioCacheRun -Dintents="START DOWNLOAD http://127.0.0.1:8000/a.mp3 SAVE_CACHE"
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRun
{
    @Test
    public void run()
    {
        List<Intent> intents = new ArrayList<>();
        // With no property set, only START is sent.
        for (String word : System.getProperty("intents", "START").trim().split("\\s+"))
        {
            // Flags and values attach to the most recent action word. Example: START DOWNLOAD, a
            // uri, overwrite, SAVE_CACHE x.dat gives three intents, with DOWNLOAD carrying the uri
            // and the overwrite flag and SAVE_CACHE carrying x.dat.
            Intent intent = intents.isEmpty() ? null : intents.get(intents.size() - 1);
            if (word.matches("[A-Z_]+"))
                intents.add(new Intent("com.zalvovo.gentel.man.AudioCache.action." + word));
            else if (word.equals("overwrite"))
                intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, true);
            else if (word.equals("autoplay"))
                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
            else if (intent.getAction().endsWith("_CACHE"))
                intent.putExtra(AudioCacheService.EXTRA_FILENAME, word);
            else
                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, word);
        }

        AudioCacheHost host = new AudioCacheHost();
        for (Intent intent : intents)
        {
            host.send(intent);
            print(host);
        }
        // Destroying the service at the end shows what it broadcasts on the way out.
        host.destroy();
        print(host);
    }

    private static void print(AudioCacheHost host)
    {
        for (Intent broadcast : host.takeBroadcasts())
        {
            StringBuilder line = new StringBuilder(broadcast.getAction());
            Bundle extras = broadcast.getExtras();
            if (extras != null)
            {
                // Each extra key is cut down to the part after its last dot, so a key a.b.c prints
                // as c=value.
                for (String key : extras.keySet())
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
    }
}
