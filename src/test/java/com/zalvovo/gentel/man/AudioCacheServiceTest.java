/*
 * Runs the service end to end under AudioCacheHost against a local HttpServer that serves an HTML
 * page, a normal song, a slow song and a 404. The tests cover download and overwrite, content-type
 * and HTTP failures, cancel, delete, bound clients, and saving and loading the map. Each test
 * reads broadcasts through takeBroadcasts and checks what was sent, in which order, and the
 * service's state afterwards.
 */
package com.zalvovo.gentel.man;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs AudioCacheService as AudioCacheRun does, against audio served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String BROADCAST = AudioCacheService.AUDIO_CACHE_BROADCAST;
    /**
     * Prefix of the broadcasts that FileDownloader sends itself, as distinct from the service's
     * own AUDIO_CACHE_BROADCAST ones.
     */
    private static final String DOWNLOADER = "com.zalvovo.gentel.man.FileDownloader.broadcast.";
    /**
     * 40000 bytes, sent whole; the varied byte pattern makes a misplaced or missing chunk show up
     * in the byte comparison.
     */
    private static final byte[] SONG = new byte[40000];

    static
    {
        for (int i = 0; i < SONG.length; i++)
            SONG[i] = (byte) (i * 31);
    }

    private HttpServer server;
    private String base;
    private AudioCacheHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException
    {
        // Port 0 lets the system choose a free port, which is read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A thread pool so that the slow download does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new AudioCacheHost();
        service = host.service;
    }

    @After
    public void tearDown()
    {
        // Stops at once, without waiting for open exchanges such as the slow song.
        server.stop(0);
    }

    /**
     * page.html is HTML, slow.mp3 trickles for about twenty seconds, other .mp3 names are SONG,
     * and anything else is missing.
     */
    private void serve(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody())
        {
            if (path.endsWith(".html"))
            {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, 0);
                out.write("<html></html>".getBytes());
            }
            else if (path.equals("/slow.mp3"))
            {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // 1000 chunks of 1024 bytes, each followed by a 20 ms pause, so 1024000 bytes take
                // about twenty seconds.
                exchange.sendResponseHeaders(200, 1000 * 1024);
                for (int i = 0; i < 1000; i++)
                {
                    out.write(new byte[1024]);
                    out.flush();
                    // An interrupted handler ends the response early.
                    try { Thread.sleep(20); } catch (InterruptedException e) { return; }
                }
            }
            else if (path.endsWith(".mp3"))
            {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, SONG.length);
                out.write(SONG);
            }
            else
            {
                // A length of -1 means no body, so the client sees only the status.
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    private static Intent intent(String action, String extra, String value)
    {
        // Every service action is this prefix plus its name, the same way AudioCacheRun builds
        // them.
        return new Intent("com.zalvovo.gentel.man.AudioCache.action." + action).putExtra(extra, value);
    }

    private static List<String> actions(List<Intent> broadcasts)
    {
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts)
            actions.add(broadcast.getAction());
        return actions;
    }

    private static Intent find(List<Intent> broadcasts, String action)
    {
        for (Intent broadcast : broadcasts)
        {
            if (broadcast.getAction().equals(action))
                return broadcast;
        }
        // Returns null when no broadcast matches, so a test that expects one fails with a
        // NullPointerException on the result.
        return null;
    }

    private List<Intent> download(String uri, boolean overwrite)
    {
        host.send(intent("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri).putExtra(AudioCacheService.EXTRA_OVERWRITE, overwrite));
        // Only the broadcasts caused by this one download, since each call takes all earlier ones.
        return host.takeBroadcasts();
    }

    @Test
    public void downloadCachesTheFileAndOverwriteFetchesItAgain() throws IOException
    {
        String uri = base + "song.mp3";
        List<String> actions = actions(download(uri, false));
        int downloading = actions.indexOf(BROADCAST + "DOWNLOADING");
        int progress = actions.indexOf(DOWNLOADER + "PROGRESS");
        int downloaded = actions.indexOf(BROADCAST + "DOWNLOADED");
        // The service announces DOWNLOADING before the first progress report, and that report
        // comes before DOWNLOADED.
        assertTrue(actions.toString(), downloading >= 0 && downloading < progress && progress < downloaded);
        String path = service.getPath(uri);
        // The new path keeps the uri's extension, as getNewPath builds it.
        assertTrue(path.endsWith(".mp3"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(DownloadState.DOWNLOADED, service.getStatus(uri));

        // A second plain download finds the entry cached, reports its existing path, and starts no
        // transfer.
        List<Intent> again = download(uri, false);
        assertEquals(path, find(again, BROADCAST + "ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertNull(find(again, DOWNLOADER + "DOWNLOADING"));

        // With overwrite the song is fetched again into a new random path, which then replaces the
        // old path in the entry.
        Intent overwritten = find(download(uri, true), BROADCAST + "DOWNLOADED");
        String newPath = overwritten.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertNotEquals(path, newPath);
        assertEquals(newPath, service.getPath(uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(newPath).toPath()));
    }

    @Test
    public void failedDownloadsReportTheUriAndMessage()
    {
        String page = base + "page.html";
        Intent error = find(download(page, false), BROADCAST + "ERROR");
        assertEquals(page, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        // page.html is served as text/html, which the downloader rejects by content type with this
        // message.
        assertEquals("Unacceptable content-type.", error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertEquals(DownloadState.ERROR, service.getStatus(page));
        assertFalse(service.isCached(page));

        String missing = base + "missing";
        error = find(download(missing, false), BROADCAST + "ERROR");
        assertEquals(missing, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        // The message carries the status code of the failed request.
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));

        // FileDownloader started without a destination reads its message from the resources.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(AudioCacheService.EXTRA_FROM_URI, missing));
        host.settle();
        error = find(host.takeBroadcasts(), DOWNLOADER + "ERROR");
        assertEquals("The download has no source or no destination.", error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void withoutNetworkDownloadReturnsFalse()
    {
        // Clearing the active network makes NetworkUtils.isNetworkAvailable return false.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "song.mp3", false, false));
        // No FileDownloader, nor any other service, was started.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void cancelDownloadEndsInCancelledWithNoFileLeft()
    {
        String uri = base + "slow.mp3";
        assertTrue(service.download(uri, false, false));
        File file = new File(service.getPath(uri));
        // Waits until bytes are on disk, so the cancel below interrupts a live transfer; slow.mp3
        // takes about twenty seconds, which leaves ample time.
        assertTrue(host.runUntil(() -> service.getStatus(uri) == DownloadState.DOWNLOADING && file.length() > 0));

        service.cancelDownload(uri);
        host.settle();
        assertEquals(DownloadState.CANCELLED, service.getStatus(uri));
        // saveToFile deletes the partial file once it sees the cancel flag.
        assertFalse(file.exists());
        List<String> actions = actions(host.takeBroadcasts());
        assertTrue(actions.contains(DOWNLOADER + "CANCELLED"));
        assertFalse(actions.contains(BROADCAST + "DOWNLOADED"));
        // A cancel is reported neither as a success nor as an error.
        assertFalse(actions.contains(BROADCAST + "ERROR"));

        // A cancel that matches no running download is not taken for a download.
        host.app.startService(new Intent("com.zalvovo.gentel.man.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        host.settle();
        assertEquals(DownloadState.CANCELLED, service.getStatus(uri));
        assertFalse(actions(host.takeBroadcasts()).contains(DOWNLOADER + "ERROR"));
    }

    @Test
    public void deleteRemovesTheFileAndLeavesTheEntryReady()
    {
        String uri = base + "song.mp3";
        // Puts a real file in the cache to delete.
        download(uri, false);
        String path = service.getPath(uri);

        host.send(intent("DELETE", AudioCacheService.EXTRA_FROM_URI, uri));
        Intent deleted = find(host.takeBroadcasts(), BROADCAST + "DELETED");
        assertEquals(uri, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(path, deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        // DeleteCallback sets READY and clears the downloaded flag once the file is gone.
        assertEquals(DownloadState.READY, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        // Because the entry is no longer cached, a plain download fetches the song again.
        assertTrue(actions(download(uri, false)).contains(DOWNLOADER + "DOWNLOADING"));

        String other = base + "other.mp3";
        // Deleting a uri that was never cached returns false and does not add an entry for it.
        assertFalse(service.delete(other));
        assertFalse(service.contains(other));
    }

    @Test
    public void boundClientSetsEntriesAndHearsStatusChanges()
    {
        AudioCacheService bound = host.bind().getService();
        List<String> heard = new ArrayList<>();
        // The lambda is the client's CacheListener, which ServiceCacheListener reaches through the
        // service.
        bound.setListener((uri, status) -> heard.add(uri + " " + status));
        String uri = base + "song.mp3";
        // An unknown uri reads as NONE with an empty path, and reading it adds no entry.
        assertEquals(DownloadState.NONE, bound.getStatus(uri));
        assertEquals("", bound.getPath(uri));

        bound.setPath(uri, "/music/song.mp3");
        // Only this call changes the status; setPath and markDownloaded notify nobody.
        bound.setItemProgress(uri, 40, DownloadState.DOWNLOADING);
        bound.markDownloaded(uri, true);
        CacheItem item = bound.getItem(uri);
        assertEquals("/music/song.mp3", item.path);
        assertEquals(DownloadState.DOWNLOADING, item.status);
        assertEquals(40, item.progress);
        assertTrue(item.downloaded);
        assertTrue(bound.isCached(uri));

        host.settle();
        // So the client hears exactly one change.
        assertEquals(List.of(uri + " DOWNLOADING"), heard);
        Intent change = find(host.takeBroadcasts(), BROADCAST + "STATUS_CHANGE");
        // The broadcast carries the uri as EXTRA_FILE and the status by its name.
        assertEquals(uri, change.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals("DOWNLOADING", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
    }

    @Test
    public void savedCacheLoadsInANewService()
    {
        String first = base + "first.mp3";
        String second = base + "second.mp3";
        download(first, false);
        download(second, false);
        // With no EXTRA_FILENAME the service saves under the name checked below.
        host.send(new Intent(AudioCacheService.ACTION_SAVE_CACHE));
        assertEquals("com.zalvovo.gentel.man_cache.dat", find(host.takeBroadcasts(), BROADCAST + "SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(new File(host.app.getFilesDir(), "com.zalvovo.gentel.man_cache.dat").exists());
        String firstPath = service.getPath(first);
        String secondPath = service.getPath(second);
        // The first service is gone after this, so the new host below works with a fresh service.
        host.destroy();

        host = new AudioCacheHost();
        // The new host starts counting at zero, so this call drops the broadcasts of the first
        // host.
        host.takeBroadcasts();
        host.send(new Intent(AudioCacheService.ACTION_LOAD_CACHE));
        assertTrue(actions(host.takeBroadcasts()).contains(BROADCAST + "LOADED"));
        // Both entries come back downloaded with their old paths, read from the file alone.
        assertTrue(host.service.isCached(first) && host.service.isCached(second));
        assertEquals(firstPath, host.service.getPath(first));
        assertEquals(secondPath, host.service.getPath(second));

        // The loaded map reports its changes too.
        host.service.setStatus(first, DownloadState.READY);
        host.settle();
        assertEquals("READY", find(host.takeBroadcasts(), BROADCAST + "STATUS_CHANGE").getStringExtra(AudioCacheService.EXTRA_STATUS));
    }

    @Test
    public void damagedFileGivesErrorAndKeepsTheMapWhileANewNameLoadsEmpty() throws IOException
    {
        String uri = base + "song.mp3";
        // Gives the current map an entry to watch for.
        service.setPath(uri, "/music/song.mp3");
        // A file without the saver's header, which the loader rejects at its first read.
        Files.write(new File(host.app.getFilesDir(), "damaged.dat").toPath(), "not a cache".getBytes());

        host.send(intent("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "damaged.dat"));
        List<String> actions = actions(host.takeBroadcasts());
        assertTrue(actions.contains(BROADCAST + "ERROR"));
        assertFalse(actions.contains(BROADCAST + "LOADED"));
        // An ERROR broadcast carries no map, so the service keeps the one it had.
        assertEquals("/music/song.mp3", service.getPath(uri));

        // No file by this name exists, so it loads as an empty map that replaces the current one.
        host.send(intent("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "new.dat"));
        assertTrue(actions(host.takeBroadcasts()).contains(BROADCAST + "LOADED"));
        assertFalse(service.contains(uri));
    }

    @Test
    public void queueLoadSavesTheLoadedFileFirstAndDestroySavesIt()
    {
        // From here on, a.dat is the service's loaded file, which is why it is saved first below.
        host.send(intent("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "a.dat"));
        String uri = base + "song.mp3";
        service.setPath(uri, "/music/song.mp3");
        host.takeBroadcasts();

        // queueLoad saves the current map under a.dat before loading b.dat, as the order of the
        // broadcasts below shows.
        service.queueLoad("b.dat");
        host.settle();
        List<Intent> broadcasts = host.takeBroadcasts();
        List<String> actions = actions(broadcasts);
        assertTrue(actions.toString(), actions.indexOf(BROADCAST + "SAVED") < actions.indexOf(BROADCAST + "LOADED"));
        assertEquals("a.dat", find(broadcasts, BROADCAST + "SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals("b.dat", find(broadcasts, BROADCAST + "LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(new File(host.app.getFilesDir(), "a.dat").exists());
        // b.dat did not exist, so the map is now empty.
        assertFalse(service.contains(uri));

        // Destroying the service saves the map again, this time under b.dat.
        host.destroy();
        // Matched on the saver's own action rather than on the service's SAVED broadcast.
        Intent saved = find(host.takeBroadcasts(), "com.zalvovo.gentel.man.AudioCacheSaver.broadcast.SAVED");
        assertEquals("b.dat", saved.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(new File(host.app.getFilesDir(), "b.dat").exists());
    }
}
