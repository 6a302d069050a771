package com.melnolia.sirensound.loudsiren.ringtone;

import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

/**
 * Reads the cache file EXTRA_FILENAME, as AudioCacheSaver wrote it, into a new map, registers the
 * map under that name and broadcasts LOADED; a missing file gives FILE_NOT_FOUND, a bad one ERROR.
 * Every broadcast echoes EXTRA_MERGE_AND_DELETE. A merge load of a file that AudioCacheService
 * flagged notfound_<name> is answered FILE_NOT_FOUND without reading it.
 */
public class AudioCacheLoader
    extends
        StoppableIntentService
{
    public final static String
        EXTRA_MERGE_AND_DELETE =
            "com.melnolia.sirensound.loudsiren.ringtone.extra.MERGE_AND_DELETE";
    private final static String
        BROADCAST_PREFIX =
            "com.melnolia.sirensound.loudsiren.ringtone.AudioCacheLoader.broadcast.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader", 0);
    }

    @Override
    protected void onHandleIntent(
        Intent intent
    )
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String event;
        if (merge && getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
            .getBoolean("notfound_" + filename, false)) {
            event = "FILE_NOT_FOUND";
        }
        else {
            try {
                AudioCacheMap map = read(this, filename);
                if (cancelled) {
                    event = "CANCELLED";
                }
                else {
                    AudioCacheService.registerCache(filename, map);
                    event = "LOADED";
                }
            }
            catch (FileNotFoundException e) {
                event = "FILE_NOT_FOUND";
            }
            catch (IOException | ClassNotFoundException | RuntimeException e) {
                event = "ERROR";
            }
        }
        Intent result = new Intent(BROADCAST_PREFIX + event);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        broadcast(result);
    }

    /**
     * The app's file of that name as a new map of the default size, with no listeners.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheMap read(
        Context context,
        String filename
    )
        throws IOException, ClassNotFoundException
    {
        AudioCacheMap map =
            new AudioCacheMap(
                AudioCacheService.getDefaultCacheSize(),
                null
            );
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            for (CacheItem item : (List<CacheItem>) in.readObject()) {
                map.put(item);
            }
        }
        return map;
    }
}
