package com.melnolia.sirensound.loudsiren.ringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The cache's workers: an IntentService whose work under way ends with CANCELLED once it is
 * stopped, and that runs in the foreground, with a notification on AudioCacheService's channel,
 * when it is given a notification id (those started with startForegroundService).
 */
abstract class StoppableIntentService
    extends
        IntentService
{
    private final int
        foregroundId;
    /**
     * Set when the service is stopped.
     */
    volatile boolean
        cancelled;

    StoppableIntentService(
        String name,
        int foregroundId
    )
    {
        super(name);
        this.foregroundId = foregroundId;
    }

    @Override
    public int onStartCommand(
        Intent intent,
        int flags,
        int startId
    )
    {
        if (foregroundId != 0) {
            startForeground(
                foregroundId,
                new NotificationCompat.Builder(this, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOngoing(true)
                    .build()
            );
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Sends the result locally, in the default category that AudioCacheService's filters name.
     */
    void broadcast(
        Intent result
    )
    {
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
