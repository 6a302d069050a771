package com.melnolia.sirensound.loudsiren.ringtone;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Finishes a download for a cache file that is not the current one: marks the item KEY downloaded
 * at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one read from its
 * file), saves that file and broadcasts SAVED, CANCELLED or ERROR with the extras it was given.
 * Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater
    extends
        StoppableIntentService
{
    public final static String
        ACTION_SET_DOWNLOADED =
            "com.melnolia.sirensound.loudsiren.ringtone.AudioCacheUpdater.action.SET_DOWNLOADED";
    public final static String
        EXTRA_AUDIO_CACHE_FILENAME =
            "com.melnolia.sirensound.loudsiren.ringtone.extra.AUDIO_CACHE_FILENAME";
    public final static String
        EXTRA_KEY =
            "com.melnolia.sirensound.loudsiren.ringtone.extra.KEY";
    public final static String
        EXTRA_PATH =
            "com.melnolia.sirensound.loudsiren.ringtone.extra.PATH";
    private final static String
        BROADCAST_PREFIX =
            "com.melnolia.sirensound.loudsiren.ringtone.AudioCacheUpdater.broadcast.";
    private final static int
        NOTIFICATION_ID =
            2;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater", NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(
        Intent intent
    )
    {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String event;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                }
                catch (FileNotFoundException e) {
                    // Nothing was saved for that file yet: it starts with this item.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            if (cancelled) {
                event = "CANCELLED";
            }
            else {
                map.setPath(key, intent.getStringExtra(EXTRA_PATH));
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                event = "SAVED";
            }
        }
        catch (IOException | ClassNotFoundException | RuntimeException e) {
            event = "ERROR";
        }
        Intent result = new Intent(BROADCAST_PREFIX + event);
        result.putExtras(intent);
        broadcast(result);
    }
}
