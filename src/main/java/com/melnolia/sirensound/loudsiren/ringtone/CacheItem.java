package com.melnolia.sirensound.loudsiren.ringtone;

import java.io.Serializable;

/**
 * One track of an AudioCacheMap: its uri, the local path of its file, whether that file is
 * downloaded, the download progress and the status. Serializable, so cache files store it whole.
 */
public class CacheItem
    implements
        Serializable
{
    public enum CacheItemStatus
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String
        uri =
            "";
    public String
        path =
            "";
    public boolean
        downloaded;
    public int
        progress;
    public CacheItemStatus
        status =
            CacheItemStatus.READY;

    /**
     * A fresh item that belongs to no map, for callers that want an item rather than null.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
