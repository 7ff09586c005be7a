/*
 * Keeps a CacheStore that maps audio uris to local files and forwards every CacheStore call to it.
 * When the cache is null the forwarded calls return empty defaults. Downloads, deletes and cache
 * saves and loads are started from onStartCommand or the public methods, and the work goes to
 * FileDownloader, DeleteFileTask, AudioCacheSaver and AudioCacheLoader. Their result broadcasts
 * come back through three receivers registered in onCreate and unregistered in onDestroy. The
 * receivers update the shared fields cache, loadingFile, savingFile, pendingSaveFile and
 * pendingLoadFile and re-announce outcomes under this service's own actions. A load is kept from
 * replacing an unsaved cache by first saving pendingSaveFile, the last loaded file.
 */
package com.zalvovo.gentel.man;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore
{
    /**
     * Every BROADCAST_ action below is this prefix plus a suffix, for example BROADCAST_SAVED ends
     * in "SAVED".
     */
    public static final String AUDIO_CACHE_BROADCAST = "com.zalvovo.gentel.man.AudioCache.broadcast.";

    /**
     * Handled in onStartCommand, where START and SET_ITEM do nothing.
     */
    public static final String ACTION_START = "com.zalvovo.gentel.man.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.zalvovo.gentel.man.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.zalvovo.gentel.man.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE = "com.zalvovo.gentel.man.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.zalvovo.gentel.man.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.zalvovo.gentel.man.AudioCache.action.SET_ITEM";

    /**
     * BROADCAST_ERROR serves load, save and download failures alike. Receivers tell them apart by
     * EXTRA_FILE, which is empty for load and save failures and holds the uri for downloads.
     */
    public static final String BROADCAST_STATUS_CHANGE = AUDIO_CACHE_BROADCAST + "STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = AUDIO_CACHE_BROADCAST + "DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = AUDIO_CACHE_BROADCAST + "DOWNLOADED";
    public static final String BROADCAST_DELETED = AUDIO_CACHE_BROADCAST + "DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = AUDIO_CACHE_BROADCAST + "ALREADY_IN_CACHE";
    public static final String BROADCAST_LOADED = AUDIO_CACHE_BROADCAST + "LOADED";
    public static final String BROADCAST_SAVED = AUDIO_CACHE_BROADCAST + "SAVED";
    public static final String BROADCAST_ERROR = AUDIO_CACHE_BROADCAST + "ERROR";
    public static final String BROADCAST_CANCELLED = AUDIO_CACHE_BROADCAST + "CANCELLED";

    /**
     * EXTRA_FILENAME names a cache data file. EXTRA_FILE holds a uri or is empty in error and
     * status broadcasts. EXTRA_FROM_URI and EXTRA_TO_PATH describe a download's source and target.
     */
    public static final String EXTRA_AUDIO_CACHE = "com.zalvovo.gentel.man.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.zalvovo.gentel.man.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.zalvovo.gentel.man.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.zalvovo.gentel.man.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.zalvovo.gentel.man.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.zalvovo.gentel.man.extra.FILE";
    public static final String EXTRA_OVERWRITE = "com.zalvovo.gentel.man.extra.OVERWRITE";
    public static final String EXTRA_STATUS = "com.zalvovo.gentel.man.extra.STATUS";

    public static final String EXTRA_AUTOPLAY = "com.zalvovo.gentel.man.extra.AUTOPLAY";

    CacheListener listener;

    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Starts as an empty map, is replaced by the loader receiver with a loaded map, and is set to
     * null in onDestroy; all the null checks below guard against that last state. saveCache casts
     * this field to AudioCacheMap, so it must hold that class.
     */
    CacheStore cache = new AudioCacheMap();

    /**
     * Set by loadCache and cleared by the loader receiver. loadingFile is null until onCreate sets
     * it to "".
     */
    boolean loading;
    String loadingFile;
    /**
     * pendingSaveFile is the file last loaded and is saved before a different one is loaded.
     * pendingLoadFile is a load waiting for that save to end.
     */
    String pendingSaveFile = "";
    String pendingLoadFile = "";

    /**
     * Set by saveCache and cleared by the saver receiver; savingFile also stops a second save of
     * the same file while one runs.
     */
    boolean saving;
    String savingFile;

    private final Handler handler = new Handler();

    public AudioCacheService() {}

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder(this);
    }

    @Override
    public final void setListener(CacheListener listener)
    {
        this.listener = listener;
    }



    /**
     * Like every forwarding method here, it returns "", false, NONE or an empty item instead of
     * throwing once onDestroy has nulled the cache.
     */
    @Override
    public final String getPath(String uri)
    {
        return cache != null ? cache.getPath(uri) : "";
    }

    @Override
    public final String getTempPath(String uri) { return cache != null ? cache.getTempPath(uri) : ""; }

    @Override
    public final void setPath(String uri, String path)
    {
        if (cache != null)
            cache.setPath(uri, path);
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final String getNewPath(String uri) { return cache != null ? cache.getNewPath(uri) : ""; }

    @Override
    public final DownloadState getStatus(String uri) {
        return cache != null ? cache.getStatus(uri) : DownloadState.NONE;
    }

    @Override
    public final void setStatus(String uri, DownloadState status) {
        if (cache != null)
            cache.setStatus(uri, status);
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null)
            cache.setProgress(uri, progress);
    }

    @Override
    public final void setItemProgress(String uri, int progress, DownloadState state) {
        if (cache != null)
            cache.setItemProgress(uri, progress, state);
    }

    @Override
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }



    @Override
    public final void markDownloaded(String uri, boolean downloaded) {
        if (cache != null)
            cache.markDownloaded(uri, downloaded);
    }

    @Override
    public final boolean contains(String uri) {
        return cache != null ? cache.contains(uri) : false;
    }

    @Override
    public final boolean isCached(String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }



    /**
     * Re-announces a finished download under this service's action and carries the autoplay flag
     * the request started with.
     */
    final void onDownloaded(String uri, String path, boolean autoPlay)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String inUri, String inPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, inUri);
        intent.putExtra(EXTRA_TO_PATH, inPath);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String inUri, String inPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, inUri);
        intent.putExtra(EXTRA_TO_PATH, inPath);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String file)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        sendBroadcast(intent);
    }

    /**
     * Used for failed loads and saves, with an empty EXTRA_FILE; download failures go through
     * broadcastDownloadError instead.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    final void broadcastDownloadError(String inUri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, inUri);
        sendBroadcast(intent);
    }

    final void broadcastFileError(String file)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, file);
        sendBroadcast(intent);
    }

    /**
     * Shared by cancelled loads and cancelled saves; the file is sent in EXTRA_FILENAME, not
     * EXTRA_FILE.
     */
    final void broadcastCancelled(String file)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        sendBroadcast(intent);
    }

    /**
     * The status is sent as the enum constant's name string.
     */
    final void broadcastStatus(String uri, DownloadState status)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, uri);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String inFile)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, inFile);
        sendBroadcast(intent);
    }



    /**
     * Skips empty names, a null cache, and a file that is already loading. A different file
     * replaces loadingFile even while another load runs. For example, with "a" loading,
     * loadCache("b") sets loadingFile to "b", so the later LOADED for "a" fails the receiver's
     * equals check and is dropped.
     */
    final void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loading = true;
            loadingFile = filename;
            startService(intent);

            // This load is now issued, so it must not be started again when a save finishes.
            if (filename.equals(pendingLoadFile))
                pendingLoadFile = "";
        }
    }

    /**
     * Sends the whole map as a parcelable extra, so the saver writes the state as it was at this
     * moment; later changes need another save.
     */
    private void saveCache(String filename)
    {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            saving = true;
            savingFile = filename;
            startService(intent);
        }
    }



    /**
     * With nothing loaded yet it loads directly. With another file loaded it saves that file first
     * and leaves the new name in pendingLoadFile, which the saver receiver then loads. If the name
     * equals the loaded file, nothing is loaded and any queued load is dropped.
     */
    public final void queueLoad(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (pendingSaveFile == null || pendingSaveFile.length() == 0)
            {
                loadCache(filename);
            }
            else if (!filename.equals(pendingSaveFile))
            {
                pendingLoadFile = filename;
                saveCache(pendingSaveFile);
            }
            else
            {
                pendingLoadFile = "";
            }
        }
    }



    /**
     * Returns false when the cache is null, the uri is empty, the network is down or the uri is
     * not cached. Otherwise it returns true, even when the stored path is empty and nothing
     * happens. An existing file is removed asynchronously, and the callback gets the uri and path.
     * When the file is already gone, the entry is just reset to not downloaded and READY.
     */
    public final boolean delete(String uri)
    {
        boolean result = true;

        if (cache != null && uri != null && uri.length() > 0 && NetworkUtils.isNetworkAvailable() && cache.isCached(uri))
        {
            String localPath = cache.getPath(uri);
            if (localPath != null && localPath.length() > 0)
            {
                final File file = new File(localPath);
                if (file.exists())
                {
                    DeleteFileTask deleteTask = new DeleteFileTask(new DeleteCallback(this, uri, localPath));
                    deleteTask.execute(localPath);
                }
                else
                {
                    cache.markDownloaded(uri, false);
                    cache.setStatus(uri, DownloadState.READY);
                }
            }
        }
        else
        {
            result = false;
        }

        return result;
    }

    /**
     * Returns true when the cached copy is reused or a download is started. It returns false for a
     * null cache, an empty uri, or no network when no usable cached copy exists.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay)
    {
        if (cache != null && uri != null && uri.length() > 0)
        {
            // A cached entry whose file no longer exists falls through and is downloaded again.
            if (!overwrite && cache.isCached(uri))
            {
                final String path = cache.getPath(uri);
                final File cachedFile = new File(path);

                // A cached file that still exists is reused without any network use and announced
                // as ALREADY_IN_CACHE.
                if (cachedFile.exists())
                {
                    cache.setStatus(uri, DownloadState.READY);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                    sendBroadcast(intent);

                    return true;
                }
            }

            if (NetworkUtils.isNetworkAvailable())
            {
                cache.setStatus(uri, DownloadState.QUEUED);

                // mkdirs returns false when the directory already exists, so its result is not
                // checked.
                new File(cache.getCacheDirPath()).mkdirs();

                // A fresh target path is stored in the entry before the download starts, and the
                // downloader gets the path read back from the cache.
                String toPath = cache.getNewPath(uri);
                cache.setPath(uri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
                intent.putExtra("com.zalvovo.gentel.man.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
                // The downloader always receives false here. The overwrite argument only decides
                // above whether a cached copy is reused.
                intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);

                // accept any mime-type except for 'text/html'
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.zalvovo.gentel.man.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);

                return true;
            }
        }

        return false;
    }



    /**
     * On Android 13 and later the flag overload marks these receivers as not exported, so
     * broadcasts from other apps do not reach them.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * The network context is set first because download and delete check availability. A missing
     * cache or the shared EMPTY_CACHE sentinel is replaced with a fresh map that gets its own
     * listener. Each receiver is registered only once. Registering the saver and loader receivers
     * resets their state, so loadingFile and savingFile become "" before any comparison.
     */
    @Override
    public void onCreate()
    {
        NetworkUtils.setContext(getApplicationContext());

        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap();
        }

        cache.setListener(new ServiceCacheListener(this));

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvovo.gentel.man.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zalvovo.gentel.man.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zalvovo.gentel.man.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zalvovo.gentel.man.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvovo.gentel.man.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zalvovo.gentel.man.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zalvovo.gentel.man.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvovo.gentel.man.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zalvovo.gentel.man.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zalvovo.gentel.man.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result can reach a null cache afterwards. Clearing
     * savingFile before saveCache keeps its same-file guard from blocking this final save. That
     * save must run while the cache still exists, because saveCache does nothing once it is null.
     * An empty pendingSaveFile means nothing is saved.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        saveCache(pendingSaveFile);

        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Returning true asks Android to call onRebind when a client binds again.
     */
    @Override public boolean onUnbind(Intent intent) { return true; }

    /**
     * Dispatches on the intent action; saves and loads fall back to a fixed file name when
     * EXTRA_FILENAME is missing or empty. START_NOT_STICKY means Android does not restart the
     * service after killing it unless new start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals(AudioCacheService.ACTION_START))
        {
            // nothing to do
        }
        else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0)
            {
                filename = "com.zalvovo.gentel.man_cache.dat";
            }
            saveCache(filename);
        }
        else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0)
            {
                filename = "com.zalvovo.gentel.man_cache.dat";
            }
            loadCache(filename);
        }
        else if (action.equals(AudioCacheService.ACTION_SET_ITEM))
        {
            // nothing to do
        }
        else if (action.equals(AudioCacheService.ACTION_DOWNLOAD))
        {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(uri, overwrite, autoPlay);
        }
        else if (action.equals(AudioCacheService.ACTION_DELETE))
        {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            delete(uri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Only a DOWNLOADING entry sends a cancel request to FileDownloader; QUEUED and every other
     * status leave things unchanged. The entry's status changes later, when the downloader's
     * CANCELLED broadcast reaches the downloader receiver.
     */
    public final void cancelDownload(String inUri)
    {
        if (cache != null && inUri != null && inUri.length() > 0)
        {
            DownloadState status = cache.getStatus(inUri);
            if (status != DownloadState.QUEUED) {
                if (status == DownloadState.DOWNLOADING)
                {
                    Intent intent = new Intent("com.zalvovo.gentel.man.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, inUri);
                    startService(intent);
                }
            }
        }
    }
}
