/*
 * Keeps one CacheItem per uri, in insertion order, and serves as the CacheStore behind the
 * service. Reads go through getItem, which never adds an entry, while every setter goes through
 * item, which adds one, so contains becomes true only after a write. Only setStatus notifies the
 * listener, and only when the status really changes. The parcel form writes the same fields as
 * AudioCacheSaver in the same order but leaves out the listener, so a map rebuilt from a parcel
 * reports nothing until setListener is called.
 */
package com.zalvovo.gentel.man;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The CacheStore that holds the entries by uri. A setter creates the entry of a uri it has not
 * seen; a uri without one reads as NONE with an empty path. It is Parcelable so that the whole map
 * travels to AudioCacheSaver and back from AudioCacheLoader as an intent extra.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
    /**
     * Shared placeholder for a service that has no map of its own yet.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    /**
     * Package-visible so that AudioCacheSaver can walk the entries directly. LinkedHashMap keeps
     * the order in which entries were first written, and both the saved file and the parcel keep
     * that order too.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<>();

    private CacheListener listener;

    public AudioCacheMap() {}

    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    @Override
    public String getPath(String uri)
    {
        return getItem(uri).path;
    }

    @Override
    public String getTempPath(String uri)
    {
        String path = getPath(uri);
        // Example: a path of /a/x.mp3 gives /a/x.mp3.tmp, while an entry with no path gives an
        // empty string, not .tmp.
        return path.length() > 0 ? path + ".tmp" : "";
    }

    @Override
    public void setPath(String uri, String path)
    {
        item(uri).path = path;
    }

    /**
     * The app's folder on external storage, which needs no Context to name.
     */
    @Override
    public String getCacheDirPath()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.zalvovo.gentel.man/cache/audio").getAbsolutePath();
    }

    /**
     * A path no earlier call gave, keeping the extension of the uri's file name.
     */
    @Override
    public String getNewPath(String uri)
    {
        String name = UUID.randomUUID().toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        // Example: a uri ending in song.mp3 gives a random UUID name plus .mp3; a uri with no
        // extension gets the bare UUID.
        if (extension != null && extension.length() > 0)
            name += "." + extension;
        return new File(getCacheDirPath(), name).getAbsolutePath();
    }

    @Override
    public DownloadState getStatus(String uri)
    {
        return getItem(uri).status;
    }

    @Override
    public void setStatus(String uri, DownloadState status)
    {
        CacheItem item = item(uri);
        // Setting the status an entry already has notifies nobody, so a new entry set to NONE is
        // silent.
        if (item.status != status)
        {
            item.status = status;
            if (listener != null)
                listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setProgress(String uri, int progress)
    {
        item(uri).progress = progress;
    }

    @Override
    public void setItemProgress(String uri, int progress, DownloadState state)
    {
        // Progress is stored before the status, so a listener told of the new status already reads
        // the new progress.
        setProgress(uri, progress);
        setStatus(uri, state);
    }

    @Override
    public CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        // An unknown uri gets a fresh CacheItem on each call, and changes made to that object
        // never reach the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void markDownloaded(String uri, boolean downloaded)
    {
        item(uri).downloaded = downloaded;
    }

    @Override
    public boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri)
    {
        return getItem(uri).downloaded;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--)
            {
                // item adds the entry, and its fields are read in the order writeToParcel wrote
                // them; they are set directly, so no listener is called.
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.status = DownloadState.valueOf(in.readString());
                item.progress = in.readInt();
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
