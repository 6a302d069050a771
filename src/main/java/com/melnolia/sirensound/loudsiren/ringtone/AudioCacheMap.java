/*
 * Every setter goes through obtain, so setting anything on an unknown uri adds an item, and that
 * put can evict another. Eviction is decided inside the LinkedHashMap after each insertion,
 * removes the entry at once and deletes its file later through FileDeleter. items() hands out a
 * copy taken under the lock, which AudioCacheSaver writes and merge walks. EMPTY has size 0, so
 * anything put into it is removed again at once.
 */
package com.melnolia.sirensound.loudsiren.ringtone;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached tracks by uri, in least recently used order. It holds at most its size: past that the
 * least recently used item is dropped, its file deleted and the outcome reported to
 * deleteListener. Every status set is reported to statusListener with the item's local path.
 * Saver and updater threads use it beside the main thread, so every access is synchronized.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(
            String localPath,
            String uri,
            boolean success
        );
    }

    public static final AudioCacheMap
        EMPTY =
            new AudioCacheMap(
                0,
                null
            );

    /**
     * Read when a delete completes, not when the eviction starts, so a listener set or cleared in
     * between is the one that applies.
     */
    DeleteListener
        deleteListener;
    AudioCacheApi.StatusListener
        statusListener;

    private final Map<String, CacheItem>
        items;

    public AudioCacheMap(
        final int maxSize,
        DeleteListener deleteListener
    )
    {
        this.deleteListener = deleteListener;
        // Access order: get moves an item to the youngest end, containsKey does not. With size 2:
        // put a, put b, get a, put c gives 3 entries, so b, the eldest, is evicted.
        items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(
                    Map.Entry<String, CacheItem> eldest
                )
                {
                    if (size() <= maxSize) {
                        return false;
                    }
                    // The entry is dropped even when evict deletes nothing.
                    evict(eldest.getValue());
                    return true;
                }
            };
    }

    private void evict(
        final CacheItem item
    )
    {
        // Items with no path or no file on disk are dropped silently: no delete and no
        // deleteListener call.
        if (item.path.length() > 0 && new File(item.path).exists()) {
            new FileDeleter(
                new FileDeleter.DeleteCallback() {
                    @Override
                    public void onComplete(
                        boolean afterDelete
                    )
                    {
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            // Runs on the main thread, after the map lock was released.
                            listener.onDeleted(item.path, item.uri, afterDelete);
                        }
                    }
                }
            ).execute(item.path);
        }
    }

    private CacheItem obtain(
        String uri
    )
    {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.uri = uri;
            // A new item starts READY, not downloaded, progress 0, path "".
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(
        CacheItem item
    )
    {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            // Called from synchronized setters, so the listener runs while this map's lock is
            // held.
            listener.onStatusChanged(item.path, item.status);
        }
    }

    synchronized void put(
        CacheItem item
    )
    {
        items.put(item.uri, item);
    }

    synchronized List<CacheItem> items()
    {
        // The list is new, but it holds the map's own items, so changing them changes the map.
        // Eldest first.
        return new ArrayList<>(items.values());
    }

    /**
     * Takes in every item of other; where both hold a uri, other's item wins.
     */
    public void merge(
        AudioCacheMap other
    )
    {
        // Each put takes the lock separately, so merge is not atomic. Merged items become the most
        // recent, and if other holds more than the size, its eldest ones are evicted.
        for (CacheItem item : other.items()) {
            put(item);
        }
    }

    public synchronized boolean contains(
        String uri
    )
    {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(
        String uri
    )
    {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(
        String uri
    )
    {
        CacheItem item = items.get(uri);
        // An unknown uri gives a detached item: writing to it does not change the map, and its
        // path is "".
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(
        String uri
    )
    {
        return getItem(uri).path;
    }

    public synchronized void setPath(
        String uri,
        String path
    )
    {
        obtain(uri).path = path;
    }

    public String getFileName(
        String uri
    )
    {
        return new File(getPath(uri)).getName();
    }

    /**
     * A path in getDirectory named after the uri's last segment, e.g. ".../Ringtones/siren.mp3".
     */
    public String createPath(
        String uri
    )
    {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            // A uri with no last segment, such as one ending in "/", is named by its decimal hash,
            // which may be negative.
            name = String.valueOf(uri.hashCode());
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public String getDirectory()
    {
        return Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES)
            .getAbsolutePath();
    }

    public synchronized void setDownloaded(
        String uri,
        boolean downloaded
    )
    {
        obtain(uri).downloaded = downloaded;
    }

    public synchronized void setStatus(
        String uri,
        CacheItem.CacheItemStatus status
    )
    {
        CacheItem item = obtain(uri);
        item.status = status;
        notifyStatus(item);
    }

    public synchronized void setProgress(
        String uri,
        int progress
    )
    {
        obtain(uri).progress = progress;
    }

    public synchronized void setProgressStatus(
        String uri,
        int progress,
        CacheItem.CacheItemStatus status
    )
    {
        obtain(uri).progress = progress;
        // Progress is set before the status is reported, so the listener sees both.
        setStatus(uri, status);
    }
}
