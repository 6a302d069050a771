package com.melnolia.sirensound.loudsiren.ringtone;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered under EXTRA_FILENAME to the app's file of that name, the items as
 * serialized CacheItems in least recently used order, and broadcasts SAVED, or ERROR when no map
 * is registered or writing fails. Started with startForegroundService, so it runs in the
 * foreground.
 */
public class AudioCacheSaver
    extends
        StoppableIntentService
{
    private final static String
        BROADCAST_PREFIX =
            "com.melnolia.sirensound.loudsiren.ringtone.AudioCacheSaver.broadcast.";
    private final static int
        NOTIFICATION_ID =
            1;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver", NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(
        Intent intent
    )
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String event = "ERROR";
        if (map != null && cancelled) {
            event = "CANCELLED";
        }
        else if (map != null) {
            try {
                write(this, filename, map);
                event = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(BROADCAST_PREFIX + event);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcast(result);
    }

    static void write(
        Context context,
        String filename,
        AudioCacheMap map
    )
        throws IOException
    {
        try (ObjectOutputStream out =
                 new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(map.items());
        }
    }
}
