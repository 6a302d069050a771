package com.melnolia.sirensound.loudsiren.ringtone;

/**
 * What a bound client may change on the audio cache, through the service that ServiceBinder hands
 * out.
 */
public interface AudioCacheApi
{
    interface StatusListener
    {
        void onStatusChanged(
            String localPath,
            CacheItem.CacheItemStatus status
        );
    }

    void setItemPinned(
        String key,
        boolean pinned
    );

    void setItemProgressStatus(
        String key,
        int progress,
        CacheItem.CacheItemStatus status
    );

    void setItemProgress(
        String key,
        int progress
    );

    void setItemStatus(
        String key,
        CacheItem.CacheItemStatus status
    );
}
