package com.zalvovo.gentel.man;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Read on the worker thread but set from onStartCommand and onDestroy on the main thread, so
     * it is volatile. Nothing resets it, so once set, every later intent this instance handles
     * also ends with a CANCELLED broadcast.
     */
    private volatile boolean cancelled;
    private volatile String sourceUri;
    DownloadTask downloadTask;
    
    public FileDownloader() {
        super("FileDownloader");
    }
    
    @Override
    public void onDestroy() {
        cancelled = true;
        if (downloadTask != null) {
            // Flagging the task lets a transfer already in progress on the worker thread stop.
            downloadTask.cancelled = true;
        }
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.zalvovo.gentel.man.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.zalvovo.gentel.man.extra.FROM_URI");
                // If no URI is specified, cancel the current download. If a URI is specified, it must match the current download.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri))) {
                    cancelled = true;
                    if (downloadTask != null) {
                        downloadTask.cancelled = true;
                    }
                    broadcastCancelled(sourceUri);
                    stopSelf();
                }
            }
        }
        
        // The cancel intent still goes to super, which queues it like any other intent, so the
        // service still stops once the queue is done; onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.zalvovo.gentel.man.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        sourceUri = intent.getStringExtra("com.zalvovo.gentel.man.extra.FROM_URI");
        String destination = intent.getStringExtra("com.zalvovo.gentel.man.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.zalvovo.gentel.man.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptedMimeTypes = intent.getStringArrayListExtra("com.zalvovo.gentel.man.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true; pass false to reuse an existing file.
        boolean overwrite = intent.getBooleanExtra("com.zalvovo.gentel.man.extra.OVERWRITE", true);
        
        if (sourceUri != null && destination != null) {
            File destFile = download(sourceUri, destination, acceptHeader, unacceptedMimeTypes, overwrite);
            
            // Cancellation takes precedence: no DOWNLOADED broadcast is sent even if a file was
            // returned.
            if (cancelled) {
                broadcastCancelled(sourceUri);
            }
            else if (destFile != null) {
                boolean autoplay = intent.getBooleanExtra("com.zalvovo.gentel.man.extra.AUTOPLAY", false);
                String destPath = destFile.getAbsolutePath();
    
                Intent broadcast = new Intent();
                broadcast.setAction("com.zalvovo.gentel.man.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.zalvovo.gentel.man.extra.FROM_URI", sourceUri);
                broadcast.putExtra("com.zalvovo.gentel.man.extra.TO_PATH", destPath);
                broadcast.putExtra("com.zalvovo.gentel.man.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);
            }
        }
        else {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
        }
    }
    
    /**
     * Download a file.
     * @param srcUri Source file to download from.
     * @param destPath Destination to download to.
     * @param acceptHeader The optional Accept header to include in the HTTP request.
     * @param unacceptableMimeTypes Optional list of mime types. If the Content-Type header of a response matches a mime type in
     * the list, then the download will fail.
     * @param overwrite If false, and the destination file exists, then it will not be downloaded.
     * @return Destination file. Can be null if not downloaded.
     */
    private File download(String srcUri, String destPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        File destFile = null;

        if (srcUri == null || destPath == null) {
            return destFile;
        }

        destFile = new File(destPath);
        if (destFile.isDirectory()) {
            // Destination is a directory, so figure out the filename itself...
            String fileName = URLUtil.guessFileName(srcUri, null, null);
            if (fileName == null) {
                // This is not an IOException, so it escapes the catch below and propagates out of
                // onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destFile = new File(destFile, fileName);
        }

        // The existing file is returned as if downloaded, so the caller still broadcasts
        // DOWNLOADED without any network access.
        if (!overwrite && destFile.exists()) {
            // The destination file exists and we are not overwriting it, therefore we will do nothing
            return destFile;
        }
        
        HttpURLConnection     connection = null;
        WifiManager.WifiLock  wifiLock = null;
        String                destPathStr = null;
        
        // Keep Wi-Fi awake while downloading.
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock whatever
                // happened.
                wifiLock.setReferenceCounted(false);
                // If acquire fails, the lock is not held and the finally block skips the release.
                try {wifiLock.acquire();} catch (UnsupportedOperationException e) {e.printStackTrace();}
            }
            
            destPathStr = destFile.getAbsolutePath();

            Intent broadcast = new Intent();
            broadcast.setAction("com.zalvovo.gentel.man.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.zalvovo.gentel.man.extra.FROM_URI", srcUri);
            broadcast.putExtra("com.zalvovo.gentel.man.extra.TO_PATH", destPathStr);
            // Sent before connecting, with the resolved absolute path, so receivers know where the
            // file will land.
            sendBroadcast(broadcast);

            // Stored in the field before connecting so a cancel or onDestroy arriving mid-download
            // can reach it.
            downloadTask = new DownloadTask(this, srcUri);

            if (srcUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }

            connection = HttpDownloadUtil.openConnection(srcUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                if (unacceptableMimeTypes != null) {
                    if (HttpDownloadUtil.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        // Thrown as an IOException so it takes the same ERROR path as network
                        // failures.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                }
    
                HttpDownloadUtil.saveToFile(connection, destFile, downloadTask);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(srcUri, e.getMessage());
            return null;
        }
        finally {
            // Runs on every exit, including the early return after an error.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return destFile;
    }

    
    // Broadcast the status of the download.
    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.zalvovo.gentel.man.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.zalvovo.gentel.man.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
    
    // Broadcast the status of the download.
    private void broadcastError(String fromUri, String error) {
        Intent intent = new Intent();
        intent.setAction("com.zalvovo.gentel.man.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalvovo.gentel.man.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalvovo.gentel.man.extra.ERROR_MESSAGE", error);
        sendBroadcast(intent);
    }
    
    // Broadcast the progress of the download.
    final void broadcastProgress(String fromUri, long progress, long total) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zalvovo.gentel.man.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalvovo.gentel.man.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.zalvovo.gentel.man.extra.PROGRESS_BYTES", progress);
        broadcast.putExtra("com.zalvovo.gentel.man.extra.TOTAL_BYTES", total);
        sendBroadcast(broadcast);
    }

}
