/*
 * Keeps one current AudioCacheMap of audio items, named by currentKey, and runs the helper
 * services around it: FileDownloader per uri, AudioCacheLoader and AudioCacheSaver per cache file,
 * and AudioCacheUpdater for downloads tagged with another cache file. Requests arrive as
 * onStartCommand actions or as AudioCacheApi calls on the bound service. Results return as local
 * broadcasts, handled by four inner receivers that are registered in onCreate and removed in
 * onDestroy. The receivers update the map and the shared bookkeeping (loading, saving and queued
 * filenames, in-flight uris, the active download count, change and save times), then re-announce
 * outcomes as this class's BROADCAST_ actions. A static registry maps filenames to maps.
 */
package com.melnolia.sirensound.loudsiren.ringtone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service object is itself the AudioCacheApi implementation; onBind wraps it in a
 * ServiceBinder, and the item methods below act on the map held in the cache field.
 */
public class AudioCacheService
    extends
        Service
    implements
        AudioCacheApi
{
    /**
     * Registry of cache maps by filename. It is static, so it outlives any one service instance
     * and is reachable from the static getCache and registerCache. It stays null until the first
     * registerCache call with a non-empty name, and getCache treats null as empty. It is a
     * ConcurrentHashMap so it can be read and written from more than one thread.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Capacity argument given to each AudioCacheMap this service constructs: in the field
     * initializer, in onCreate and in selectCache. Changing it changes all three together.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Handles the loader's result broadcasts. CANCELLED, FILE_NOT_FOUND and ERROR results count
     * only when their filename equals loadingFilename. LOADED is matched against currentKey
     * instead, or taken through the merge path when the MERGE_AND_DELETE extra is true.
     */
    public class AudioCacheLoaderReceiver
        extends
            BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context,
            Intent intent
        )
        {
            String action = intent.getAction();
            // A LOADED broadcast falls through every branch and changes nothing when its filename
            // is null or empty, or when the filename is neither currentKey nor flagged for
            // merging. In that case loadingFilename is left set.
            if ("com.melnolia.sirensound.loudsiren.ringtone.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                if (
                    filename != null
                    && filename.length() > 0
                ) {
                    // Merge path: the loaded file's map and the current map are combined and
                    // adopted under currentKey, so the loaded file's name stops existing as a
                    // separate cache. It is skipped when the filename equals currentKey, because
                    // that file is already the current one.
                    if (
                        intent.getBooleanExtra("com.melnolia.sirensound.loudsiren.ringtone.extra.MERGE_AND_DELETE", false)
                    ) {
                        // Merge the current cache into the loaded map and delete its file.
                        if (
                            filename != null
                            && filename.length() > 0
                            && (
                                !filename.equals(currentKey)
                            )
                        ) {
                            // Use the map registered for this file.
                            AudioCacheMap mapToMerge = getCache(filename);
                            // A null result means no map was registered under the loaded filename.
                            // In that case nothing is merged, deleted, marked or announced.
                            if (mapToMerge != null) {
                                // Make sure to set the listeners.
                                mapToMerge.deleteListener =
                                    cacheListener;
                                mapToMerge.statusListener =
                                    cacheStatusListener;

                                // Merge the current cache into the registered map.
                                if (
                                    mapToMerge != cache
                                    && cache != null
                                ) {
                                    mapToMerge.merge(cache);
                                }
                                // From here the loaded file's map is the current map, whether or
                                // not a merge ran, and it carries the two listeners attached just
                                // above.
                                cache = mapToMerge;

                                // Register the merged map under the current key.
                                registerCache(
                                    currentKey,
                                    cache
                                );

                                // Delete the merged cached file from storage.
                                File mergedFile =
                                    getFileStreamPath(filename);
                                final String mergedPath =
                                    mergedFile.getAbsolutePath();
                                // The deletion runs through FileDeleter.execute with the absolute
                                // path. Its callback does nothing with the outcome, so whether the
                                // delete succeeded is not acted on here.
                                if (mergedFile.exists()) {
                                    FileDeleter mergedFileDeleter =
                                        new FileDeleter(
                                            new FileDeleter.DeleteCallback() {
                                                @Override
                                                public void onComplete(
                                                    boolean afterDelete
                                                )
                                                {
                                                    // Nothing more to do once the merged file is deleted.
                                                }
                                            }
                                        );
                                    mergedFileDeleter.execute(
                                        mergedPath
                                    );
                                }

                                // Mark the "merge-with" file as not found to
                                // prevent it from being reloaded.
                                markNotFoundPref(
                                    AudioCacheService.this,
                                    filename
                                );

                                // Drop the merged file's map from the registry.
                                if (
                                    filename != null
                                    && filename.length() > 0
                                    && cacheMaps != null
                                ) {
                                    // The map stays reachable under currentKey through the
                                    // registerCache call above. Only the entry for the merged
                                    // file's own name goes away, so getCache(filename) returns
                                    // null afterwards.
                                    cacheMaps
                                        .remove(
                                            filename
                                        );
                                }

                                // Moving lastChangeTime to the present normally puts it ahead of
                                // lastSaveTime, so the next saveIfChanged writes the merged map
                                // out under currentKey.
                                lastChangeTime =
                                    System.currentTimeMillis();

                                // Notify any listeners that the cache has been
                                // merged.
                                notifyLoaded(filename);
                            }
                        }
                    }
                    else if (
                        filename.equals(currentKey)
                    ) {
                        // The loaded file is the current one, so selectCache adopts the map
                        // registered for it and merges in the current map, because save is true.
                        // If no map is registered, selectCache creates a fresh map and calls
                        // loadCache. That call starts nothing while loadingFilename still holds
                        // this filename, which it does until it is cleared below.
                        selectCache(
                            filename,
                            true
                        );
                        // A queued request for the file that just loaded is now satisfied, so it
                        // is dropped instead of being loaded again after the next save ends.
                        if (
                            filename.equals(queuedFilename)
                        ) {
                            queuedFilename = "";
                        }

                        lastChangeTime =
                            System.currentTimeMillis();

                        notifyLoaded(filename);

                        // Cleared last, after selectCache, so that any loadCache call inside
                        // selectCache still sees this load as running and does not restart it.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.melnolia.sirensound.loudsiren.ringtone.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // A cancellation for a file other than the one now loading is ignored. Because
                // loadingFilename holds only one name, this covers a load that loadCache replaced
                // by starting another file.
                if (
                    filename != null
                    && filename.equals(loadingFilename)
                ) {
                    notifyCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.melnolia.sirensound.loudsiren.ringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // With the merge flag set, the missing file is only marked through
                // markNotFoundPref; no error is broadcast and loadingFilename is not touched.
                // markNotFoundPref itself ignores a null or empty name.
                if (
                    intent.getBooleanExtra("com.melnolia.sirensound.loudsiren.ringtone.extra.MERGE_AND_DELETE", false)
                ) {
                    // If the "merge-in" file was not found, mark it as not
                    // found to prevent it from being reloaded.
                    markNotFoundPref(
                        AudioCacheService.this,
                        filename
                    );
                }
                else if (
                    filename != null
                    && filename.equals(loadingFilename)
                ) {
                    // Without the merge flag, a missing file for the current load is reported as a
                    // generic error, the same way the ERROR action is.
                    notifyError();
                    loadingFilename = "";
                }
            }
            else if ("com.melnolia.sirensound.loudsiren.ringtone.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // Errors for merge loads are dropped without any broadcast. For other loads, only
                // the file in loadingFilename is reported and then cleared.
                if (
                    !intent.getBooleanExtra("com.melnolia.sirensound.loudsiren.ringtone.extra.MERGE_AND_DELETE", false)
                    && filename != null
                    && filename.equals(loadingFilename)
                ) {
                    notifyError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Stores a true boolean in the private preferences file named AudioCacheService, under the key
     * notfound_ followed by the filename; for example, main.cache gives notfound_main.cache. apply
     * writes asynchronously. A null or empty filename writes nothing. Because the method is
     * static, it takes the context explicitly, and the loader receiver passes the service itself.
     */
    private static void markNotFoundPref(
        Context context,
        String filename
    )
    {
        if (
            filename != null
            && filename.length() > 0
        ) {
            SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE
            );
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(
                        "notfound_" + filename,
                        true
                    );
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles the saver's result broadcasts. Each outcome counts only for the file in
     * savingFilename. The handler then clears savingFilename and starts loading queuedFilename if
     * one is waiting, so a load queued behind a save starts once that save ends, whatever its
     * result.
     */
    public class AudioCacheSaverReceiver
        extends
            BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context,
            Intent intent
        )
        {
            String action = intent.getAction();
            if ("com.melnolia.sirensound.loudsiren.ringtone.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                if (
                    filename != null
                    && filename.equals(savingFilename)
                ) {
                    // Only a successful save moves lastSaveTime. After a cancel or an error,
                    // lastChangeTime stays ahead, so hasUnsavedChanges keeps reporting changes and
                    // the next saveIfChanged tries again.
                    lastSaveTime =
                        System.currentTimeMillis();

                    // Re-announces the save under this service's own BROADCAST_SAVED action, with
                    // the same filename in EXTRA_FILENAME.
                    Intent saveIntent =
                        new Intent();
                    saveIntent.setAction(
                        BROADCAST_SAVED
                    );
                    saveIntent.addCategory(
                        Intent.CATEGORY_DEFAULT
                    );
                    saveIntent.putExtra(
                        EXTRA_FILENAME,
                        filename
                    );
                    localBroadcastManager
                        .sendBroadcast(
                            saveIntent
                        );

                    // Clearing savingFilename lets startSaver accept another save of this same
                    // file.
                    savingFilename = "";

                    // loadCache empties queuedFilename itself when it starts the load. The reset
                    // below covers the case where loadCache skipped the file because it was
                    // already the one loading.
                    if (
                        queuedFilename != null
                        && queuedFilename.length() > 0
                    ) {
                        loadCache(
                            queuedFilename
                        );
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.melnolia.sirensound.loudsiren.ringtone.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                if (
                    filename != null
                    && filename.equals(savingFilename)
                ) {
                    // A cancelled save is announced through notifyCancelled, the same
                    // BROADCAST_CANCELLED a cancelled load uses, with the filename as its only
                    // extra.
                    notifyCancelled(
                        filename
                    );

                    savingFilename = "";

                    if (
                        queuedFilename != null
                        && queuedFilename.length() > 0
                    ) {
                        loadCache(
                            queuedFilename
                        );
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.melnolia.sirensound.loudsiren.ringtone.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                if (
                    filename != null
                    && filename.equals(savingFilename)
                ) {
                    // A failed save is announced as a generic error with no message, and
                    // lastSaveTime is left unchanged.
                    notifyError();

                    savingFilename = "";

                    if (
                        queuedFilename != null
                        && queuedFilename.length() > 0
                    ) {
                        loadCache(
                            queuedFilename
                        );
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Used to post progress updates under the same notification id that startForeground shows.
     */
    private NotificationManager
        notificationManager;
    /**
     * Set in onCreate before any receiver is registered. Every broadcast this class sends goes
     * through it, so only receivers in this process see them.
     */
    LocalBroadcastManager
        localBroadcastManager;
    /**
     * Built lazily by getNotificationBuilder and then reused, so text and progress set for one
     * download carry over until they are overwritten.
     */
    private NotificationCompat.Builder
        notificationBuilder;

    /**
     * Count of downloads started through showForegroundNotification that have not yet ended. Each
     * end event decrements it. At zero or below it is clamped to zero, pending changes are saved
     * and the foreground notification is removed. Example: two requests raise it to 2; the first
     * DOWNLOADED lowers it to 1 and the notification stays; the second reaches 0 and the service
     * leaves the foreground.
     */
    private int
        activeDownloads;

    /**
     * Name of a cache file to load once the current save ends; the saver receiver loads it and
     * then clears it. Empty means nothing is waiting.
     */
    private String
        queuedFilename =
            "";
    /**
     * Name of the file the loader is working on, or empty. It holds only one name, so calling
     * loadCache for another file replaces it, and results for the earlier file are then ignored.
     * It is null until onCreate sets it to empty.
     */
    private String
        loadingFilename;
    /**
     * Name of the file being saved, or empty. While it is set, startSaver refuses a second save of
     * the same name, and saver results for any other name are ignored.
     */
    private String
        savingFilename;
    /**
     * Wall-clock milliseconds of the last successful save; only the saver receiver's SAVED branch
     * sets it.
     */
    private long
        lastSaveTime;
    /**
     * Wall-clock milliseconds of the last change to the current map, set by the status listener
     * and by the loader receiver. Both times start at zero, so hasUnsavedChanges is false until a
     * change is recorded.
     */
    private long
        lastChangeTime;
    /**
     * Filename the current map belongs to. saveIfChanged saves under it, and requestDownload tags
     * each download with it. The downloader receiver compares that tag against it to decide
     * whether a finished download belongs to the current map.
     */
    String
        currentKey =
            "";
    /**
     * Uris with a download in flight. The set is kept null while empty: addDownloading creates it
     * on demand, and each removal that empties it sets it back to null, which isDownloading treats
     * as no downloads. ArraySet ignores duplicate adds.
     */
    private Set<String>
        downloadingUris;
    /**
     * The four receivers are created and registered once in onCreate, then unregistered and set to
     * null in onDestroy. The null checks in onCreate keep each receiver from being registered
     * twice.
     */
    private FileDownloaderReceiver
        downloaderReceiver;
    private AudioCacheSaverReceiver
        saverReceiver;
    private AudioCacheLoaderReceiver
        loaderReceiver;
    private AudioCacheUpdaterReceiver
        updaterReceiver;

    /**
     * Attached as the delete listener of each map this service adopts. A successful delete is
     * announced with notifyDeleted. A failed one becomes an error broadcast whose message names
     * the uri and whose file extra is the local path. The listener receives the path first, while
     * notifyDeleted takes the uri first.
     */
    private AudioCacheMap.DeleteListener cacheListener =
        new AudioCacheMap.DeleteListener() {
            @Override
            public final void onDeleted(
                String localPath,
                String uri,
                boolean success
            )
            {
                if (success) {
                    notifyDeleted(
                        uri,
                        localPath
                    );
                }
                else {
                    notifyErrorMessage(
                        localPath,
                        getString(R.string.unable_to_delete_file, uri)
                    );
                }
            }
        };

    /**
     * Field initializers run in declaration order, so cacheListener above is already set here.
     * cacheStatusListener, declared further down, is still null at this point, which is why
     * onCreate attaches it afterwards. onDestroy sets this field to null, so every item method
     * checks it.
     */
    AudioCacheMap
        cache =
            new AudioCacheMap(
                AudioCacheService.getDefaultCacheSize(),
                cacheListener
            );

    /**
     * Optional second receiver of status changes. When it is non-null, cacheStatusListener passes
     * each change on to it after broadcasting.
     */
    private AudioCacheApi.StatusListener
        forwardListener;

    /**
     * Handles the updater's results for downloads handed off by the downloader receiver; the uri
     * arrives in the KEY extra and the file path in the PATH extra. For each outcome, a uri still
     * listed in downloadingUris is removed and counted down in activeDownloads. A uri that is not
     * listed is only announced on SAVED, and ignored on CANCELLED and ERROR.
     */
    public class AudioCacheUpdaterReceiver
        extends
            BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context,
            Intent intent
        )
        {
            String action = intent.getAction();

            if ("com.melnolia.sirensound.loudsiren.ringtone.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.melnolia.sirensound.loudsiren.ringtone.extra.KEY");
                if (
                        uri != null
                                && uri.length() > 0
                ) {
                    String resultPath = intent.getStringExtra("com.melnolia.sirensound.loudsiren.ringtone.extra.PATH");

                    // If it's marked for autoplay, make it so.
                    boolean autoplay =
                            intent.getBooleanExtra(
                                    EXTRA_AUTOPLAY,
                                    false
                            );
                    // Autoplay fires here when the handed-off intent asked for it. Sending a
                    // cancelled PendingIntent throws CanceledException; the exception is caught
                    // with no action, so the bookkeeping below still runs.
                    if (
                            autoplay
                    ) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT
                        );
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a uri still in downloadingUris is counted down. A download the
                    // downloader receiver's DOWNLOADED branch already removed from the set is
                    // therefore not counted twice; it is only announced again.
                    if (
                            isDownloading(
                                    uri
                            )
                    ) {
                        if (
                                downloadingUris
                                        != null
                        ) {
                            downloadingUris
                                    .remove(
                                            uri
                                    );
                            if (
                                    downloadingUris.isEmpty()
                            ) {
                                downloadingUris = null;
                            }
                        }

                        notifyDownloaded(
                                uri,
                                resultPath
                        );

                        // When the last active download ends, pending changes are saved before the
                        // service leaves the foreground, and stopForeground(true) also removes the
                        // notification. Clamping to zero keeps a surplus end event from pushing
                        // the count negative for the next download.
                        activeDownloads--;
                        if (
                                activeDownloads <= 0
                        ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(
                                    true
                            );
                        }
                    }
                    else {
                        notifyDownloaded(
                                uri,
                                resultPath
                        );
                    }
                }
            }
            else if ("com.melnolia.sirensound.loudsiren.ringtone.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.melnolia.sirensound.loudsiren.ringtone.extra.KEY");
                if (
                        uri != null
                                && uri.length() > 0
                ) {
                    // A cancelled update only does the download bookkeeping; nothing is broadcast
                    // to listeners.
                    if (
                            isDownloading(
                                    uri
                            )
                    ) {
                        if (
                                downloadingUris
                                        != null
                        ) {
                            downloadingUris
                                    .remove(
                                            uri
                                    );
                            if (
                                    downloadingUris.isEmpty()
                            ) {
                                downloadingUris = null;
                            }
                        }

                        activeDownloads--;
                        if (
                                activeDownloads <= 0
                        ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(
                                    true
                            );
                        }
                    }
                }
            }
            else if ("com.melnolia.sirensound.loudsiren.ringtone.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.melnolia.sirensound.loudsiren.ringtone.extra.KEY");
                if (
                        uri != null
                                && uri.length() > 0
                ) {
                    // A failed update gets the same bookkeeping as a cancelled one, again without
                    // a broadcast.
                    if (
                            isDownloading(
                                    uri
                            )
                    ) {
                        if (
                                downloadingUris
                                        != null
                        ) {
                            downloadingUris
                                    .remove(
                                            uri
                                    );
                            if (
                                    downloadingUris.isEmpty()
                            ) {
                                downloadingUris = null;
                            }
                        }

                        activeDownloads--;
                        if (
                                activeDownloads <= 0
                        ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(
                                    true
                            );
                        }
                    }
                }
            }
        }
    }
    /**
     * Reacts to FileDownloader broadcasts. Each broadcast carries the cache filename the download
     * was requested for, and isCurrent is true when that matches currentKey. Status changes go to
     * the current map when the download is current or its uri is already in that map; other events
     * are ignored. A DOWNLOADED event for a non-current file is also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver
        extends
            BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context,
            Intent intent
        )
        {
            String action = intent.getAction();

            // Make sure it's for the current file
            boolean isCurrent =
                false;
            String filename =
                intent.getStringExtra("com.melnolia.sirensound.loudsiren.ringtone.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra leaves isCurrent false, so the event is then judged only by
            // whether the current map contains the uri.
            if (
                filename != null
                && filename.equals(currentKey)
            ) {
                isCurrent = true;
            }

            // A download reported as started is marked DOWNLOADING and re-announced as
            // BROADCAST_DOWNLOADING with the same uri and path.
            if ("com.melnolia.sirensound.loudsiren.ringtone.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (
                    uri != null
                    && uri.length() > 0
                    && (
                        isCurrent
                        || cache.contains(
                            uri
                        )
                    )
                ) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    // Update the cache
                    cache.setStatus(
                        uri,
                        CacheItem.CacheItemStatus.DOWNLOADING
                    );

                    // requestDownload already added the uri; the set ignores this repeat add.
                    addDownloading(
                        uri
                    );

                    Intent cacheIntent =
                        new Intent();
                    cacheIntent.setAction(
                        BROADCAST_DOWNLOADING
                    );
                    cacheIntent.addCategory(
                        Intent.CATEGORY_DEFAULT
                    );
                    cacheIntent.putExtra(
                        EXTRA_FROM_URI,
                        uri
                    );
                    cacheIntent.putExtra(
                        EXTRA_TO_PATH,
                        path
                    );
                    localBroadcastManager
                        .sendBroadcast(
                            cacheIntent
                        );
                }
            }

            // This is a separate if rather than an else-if, but the action strings differ, so at
            // most one of these branches runs for any intent.
            if ("com.melnolia.sirensound.loudsiren.ringtone.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (
                    uri != null
                    && uri.length() > 0
                ) {
                    if (
                        isCurrent
                        || cache.contains(
                            uri
                        )
                    ) {
                        // Download completed. Add to the cache.
                        String resultPath =
                            intent.getStringExtra(EXTRA_TO_PATH);

                        // The map records the item as downloaded, with status DOWNLOADED, before
                        // the autoplay intent is sent.
                        cache.setDownloaded(
                            uri,
                            true
                        );
                        cache.setStatus(
                            uri,
                            CacheItem.CacheItemStatus.DOWNLOADED
                        );

                        // If it's marked for autoplay, make it so.
                        boolean autoplay =
                            intent.getBooleanExtra(
                                EXTRA_AUTOPLAY,
                                false
                            );
                        if (
                            autoplay
                        ) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT
                            );
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // isCurrent alone is enough to count the download down, even when the uri
                        // is not in downloadingUris. Otherwise the uri must still be listed there.
                        boolean isDownloadedItem =
                            (
                                isCurrent
                                || isDownloading(
                                    uri
                                )
                            );

                        if (
                            isDownloadedItem
                        ) {
                            if (
                                downloadingUris
                                    != null
                            ) {
                                downloadingUris
                                    .remove(
                                        uri
                                    );
                                if (
                                    downloadingUris.isEmpty()
                                ) {
                                    downloadingUris = null;
                                }
                            }

                            // Sent after the uri leaves downloadingUris, so a listener that calls
                            // isDownloading on receipt sees false.
                            notifyDownloaded(
                                uri,
                                resultPath
                            );

                            activeDownloads--;
                            if (
                                    activeDownloads <= 0
                            ) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(
                                    true
                                );
                            }
                        }
                        else {
                            // Nothing is left to count down for a uri that is no longer tracked,
                            // but listeners are still told the file arrived.
                            notifyDownloaded(
                                uri,
                                resultPath
                            );
                        }
                    }
                    // The handoff runs whether or not the current map contains the uri. It needs a
                    // non-empty filename, uri and path; if any of them is missing, the handoff is
                    // skipped with no broadcast.
                    if (
                        !isCurrent
                    ) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (
                            filename != null
                            && !filename.isEmpty()
                            && uri != null
                            && !uri.isEmpty()
                            && path != null
                            && !path.isEmpty()
                        ) {
                            // Send an intent to the AudioCacheUpdater service to update the file.
                            Intent cacheUpdateIntent =
                                new Intent(
                                    "com.melnolia.sirensound.loudsiren.ringtone.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                                );
                            // Include all extras for the finished download to facilitate
                            // actions such as autoplay.
                            if (intent != null) {
                                // Copies every extra of the downloader's broadcast, including the
                                // autoplay extras. The three explicit extras set after this line
                                // replace any copied values under the same keys.
                                cacheUpdateIntent.putExtras(intent.getExtras());
                            }
                            cacheUpdateIntent
                                .putExtra(
                                            "com.melnolia.sirensound.loudsiren.ringtone.extra.AUDIO_CACHE_FILENAME",
                                            filename
                                        );
                            cacheUpdateIntent
                                .putExtra(
                                    "com.melnolia.sirensound.loudsiren.ringtone.extra.KEY",
                                    uri
                                );
                            cacheUpdateIntent
                                .putExtra(
                                    "com.melnolia.sirensound.loudsiren.ringtone.extra.PATH",
                                    path
                                );
                            // On Android O and later, a service started this way must call
                            // startForeground shortly after it starts. On older versions
                            // ContextCompat uses plain startService.
                            ContextCompat
                                .startForegroundService(
                                    AudioCacheService
                                        .this,
                                    cacheUpdateIntent
                                );
                        }
                    }
                }
            }
            else if ("com.melnolia.sirensound.loudsiren.ringtone.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (
                    uri != null
                    && uri.length() > 0
                    && (
                        isCurrent
                        || cache.contains(
                            uri
                        )
                    )
                ) {
                    // Both counts default to zero when missing. They are cast to int for
                    // setProgress, and the false argument gives a determinate bar.
                    long bytesRead =
                        intent.getLongExtra(
                            "com.melnolia.sirensound.loudsiren.ringtone.extra.PROGRESS_BYTES",
                            0
                        );
                    long totalBytes =
                        intent.getLongExtra(
                            "com.melnolia.sirensound.loudsiren.ringtone.extra.TOTAL_BYTES",
                            0
                        );

                    String path =
                        intent.getStringExtra(EXTRA_TO_PATH);

                    // Update the status bar
                    String displayPath = "";
                    // Shows only the last path segment, splitting on a forward slash or, when
                    // there is none, on a backslash. For example, /files/audio/alarm.mp3 shows as
                    // alarm.mp3. A path with neither separator is shown whole, and a null path
                    // shows empty text.
                    if (
                        path != null
                    ) {
                        int pos =
                            path.lastIndexOf('/');
                        if (pos < 0) {
                            pos =
                                path.lastIndexOf('\\');
                        }
                        displayPath = path;
                        if (pos >= 0) {
                            displayPath = displayPath.substring(pos + 1);
                        }
                    }
                    // This is the shared builder, so the text and progress set here stay on it for
                    // the next notification built from it.
                    NotificationCompat.Builder builder =
                        getNotificationBuilder();
                    Notification notification =
                        builder
                            .setContentText(displayPath)
                            .setProgress(
                                (int) totalBytes,
                                (int) bytesRead,
                                false
                            )
                            .build();
                    // Posts under the id startForeground used, so the foreground notification
                    // itself is updated instead of a second one being added.
                    notificationManager.notify(
                        R.id.audio_download_notification,
                        notification
                    );
                }
            }
            else if ("com.melnolia.sirensound.loudsiren.ringtone.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (
                    uri != null
                    && uri.length() > 0
                    && (
                        isCurrent
                        || cache.contains(
                            uri
                        )
                    )
                ) {
                    // Update the cache
                    cache.setStatus(
                        uri,
                        CacheItem.CacheItemStatus.CANCELLED
                    );

                    // As with DOWNLOADED, a current download is counted down even when its uri is
                    // no longer listed. The status was set to CANCELLED above either way.
                    if (
                        isCurrent
                        || isDownloading(
                            uri
                        )
                    ) {
                        if (
                            downloadingUris
                                != null
                        ) {
                            downloadingUris
                                .remove(
                                    uri
                                );
                            if (
                                downloadingUris.isEmpty()
                            ) {
                                downloadingUris = null;
                            }
                        }

                        activeDownloads--;
                        if (
                                activeDownloads <= 0
                        ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(
                                true
                            );
                        }
                    }
                }
            }
            else if ("com.melnolia.sirensound.loudsiren.ringtone.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri =
                    intent.getStringExtra(EXTRA_FROM_URI);
                if (
                    uri != null
                    && uri.length() > 0
                    && (
                        isCurrent
                        || cache.contains(
                            uri
                        )
                    )
                ) {
                    // Update the cache
                    cache.setStatus(
                        uri,
                        CacheItem.CacheItemStatus.ERROR
                    );

                    // A message from the downloader is forwarded as BROADCAST_ERROR with
                    // EXTRA_ERROR_MESSAGE but no EXTRA_FILE. Without a message, notifyError sends
                    // the same action with no message.
                    String message =
                        intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (
                        message != null
                        && message.length() > 0
                    ) {
                        Intent errorIntent =
                            new Intent();
                        errorIntent.setAction(
                            AudioCacheService.BROADCAST_ERROR
                        );
                        errorIntent.addCategory(
                            Intent.CATEGORY_DEFAULT
                        );
                        errorIntent.putExtra(
                            AudioCacheService.EXTRA_ERROR_MESSAGE,
                            message
                        );
                        localBroadcastManager.sendBroadcast(
                            errorIntent
                        );
                    }
                    else {
                        // Generic error
                        notifyError();
                    }

                    // Counted down under the same rule as the CANCELLED branch.
                    if (
                        isCurrent
                        || isDownloading(
                            uri
                        )
                    ) {
                        if (
                            downloadingUris
                                != null
                        ) {
                            downloadingUris
                                .remove(
                                    uri
                                );
                            if (
                                downloadingUris.isEmpty()
                            ) {
                                downloadingUris = null;
                            }
                        }

                        activeDownloads--;
                        if (
                                activeDownloads <= 0
                        ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(
                                true
                            );
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts one more active download and puts the service in the foreground with the given
     * notification. Repeated calls reuse the same id, so the single notification is replaced
     * rather than duplicated. The matching decrements are in the receivers' end branches.
     */
    private void showForegroundNotification(
        Notification notification
    )
    {
        activeDownloads++;
        startForeground(
            R.id.audio_download_notification,
            notification
        );
    }

    /**
     * Puts a map into the static registry under filename, replacing any earlier one, or removes
     * the entry when cache is null. A null or empty filename does nothing. The registry is created
     * on the first call with a usable name.
     */
    public static void registerCache(
        String filename,
        AudioCacheMap cache
    )
    {
        if (
            filename != null
            && filename.length() > 0
        ) {
            if (cacheMaps == null) {
                cacheMaps =
                    new ConcurrentHashMap<>();
            }
            if (
                cacheMaps != null
            ) {
                if (
                    cache != null
                ) {
                    cacheMaps
                        .put(
                            filename,
                            cache
                        );
                }
                else {
                    cacheMaps
                        .remove(
                            filename
                        );
                }
            }
        }
    }
    /**
     * Starts AudioCacheSaver for filename, passing only the name in EXTRA_FILENAME; the map itself
     * is put in the static registry under that name just before. Nothing happens for a null or
     * empty name, a null map, or a name already being saved. Such a request is dropped rather than
     * queued, so changes made during a save wait for a later save.
     */
    private void startSaver(
        String filename,
        AudioCacheMap cache
    )
    {
        if (
            filename != null
            && filename.length() > 0
            && cache != null
            && !filename.equals(savingFilename)
        ) {
            Intent serviceIntent =
                new Intent(
                    this,
                    AudioCacheSaver.class
                );
            AudioCacheService.registerCache(
                filename,
                cache
            );
            serviceIntent
                .putExtra(
                    EXTRA_FILENAME,
                    filename
                );
            // Set before the service starts, so that the saver's SAVED, CANCELLED or ERROR
            // broadcast matches in the saver receiver.
            savingFilename = filename;
            ContextCompat
                .startForegroundService(
                    this,
                    serviceIntent
                );
        }
    }

    /**
     * Looks a map up in the static registry. It returns null for a null or empty name, before any
     * map has been registered, and when nothing is stored under the name.
     */
    public static AudioCacheMap getCache(
        String filename
    )
    {
        AudioCacheMap cache = null;
        if (
            filename != null
            && filename.length() > 0
            && cacheMaps != null
        ) {
            cache =
                cacheMaps
                    .get(
                        filename
                    );
        }
        return cache;
    }

    /**
     * Attached to the current map in onCreate and to each map that selectCache or the merge path
     * adopts. Each status change marks the map as changed and is announced as
     * BROADCAST_STATUS_CHANGE, with the status name in the STATUS extra and the local path in
     * EXTRA_FILE. The change is then passed on to forwardListener.
     */
    private AudioCacheApi.StatusListener cacheStatusListener =
        new AudioCacheApi.StatusListener() {
            @Override
            public final void onStatusChanged(
                String localPath,
                CacheItem.CacheItemStatus status
            )
            {
                // Recording the time here is what lets saveIfChanged notice the change later,
                // including the save triggered when activeDownloads falls to zero.
                lastChangeTime = System.currentTimeMillis();

                Intent intent =
                    new Intent();
                intent.setAction(
                    BROADCAST_STATUS_CHANGE
                );
                intent.addCategory(
                    Intent.CATEGORY_DEFAULT
                );
                // name() sends the enum constant's name, so a listener can rebuild the status with
                // valueOf.
                intent.putExtra(
                    "com.melnolia.sirensound.loudsiren.ringtone.extra.STATUS",
                    status.name()
                );
                intent.putExtra(
                    EXTRA_FILE,
                    localPath
                );
                localBroadcastManager
                    .sendBroadcast(
                        intent
                    );

                if (forwardListener != null) {
                    forwardListener
                        .onStatusChanged(
                            localPath,
                            status
                        );
                }
            }
        };

    /**
     * Saves the current map under the given name, which may differ from currentKey; startSaver
     * also registers the map under that name.
     */
    final void saveCache(
        String filename
    )
    {
        startSaver(
            filename,
            cache
        );
    }

    /**
     * Saves the current map under currentKey only when hasUnsavedChanges reports a change. With an
     * empty currentKey, startSaver does nothing.
     */
    private void saveIfChanged()
    {
        if (
            hasUnsavedChanges()
        ) {
            startSaver(
                currentKey,
                cache
            );
        }
    }

    /**
     * True when the last recorded change is strictly later than the last successful save. For
     * example, a change at 5000 ms and a save at 4000 ms give true, while equal times give false.
     */
    private boolean hasUnsavedChanges()
    {
        return
            (
                lastChangeTime
                    >
                lastSaveTime
            );
    }

    /**
     * Creates the shared builder on first use, for the channel created in onCreate. It gets a
     * downloading title, the system download icon and the ongoing flag, and alert-once is set so
     * progress updates do not alert again. Callers set content text and progress on this same
     * instance.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(
                        getApplicationContext(),
                        AudioCacheService.NOTIFICATION_CHANNEL_ID
                    )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(
                        android.R.drawable.stat_sys_download
                    )
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Records a uri as in flight, creating the set on first use.
     */
    private void addDownloading(
        String uri
    )
    {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(
            uri
        );
    }

    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    public IBinder onBind(
        Intent intent
    )
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again after
     * all clients have unbound.
     */
    @Override
    public boolean onUnbind(
        Intent intent
    )
    {
        return true;
    }

    public void onTaskRemoved(
            Intent rootIntent
        )
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Sets up what the receivers and item methods depend on, in this order: the broadcast manager,
     * the notification channel, a usable current map with both listeners attached, and the four
     * receivers.
     */
    public void onCreate()
    {
        super.onCreate();

        // Set first because both map listeners and every receiver send through it.
        localBroadcastManager =
            LocalBroadcastManager
                .getInstance(
                    this
                );
        // Gives NetworkState the application context, which lives longer than this service.
        NetworkState.context = getApplicationContext();
        notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. This channel has low importance, is
        // hidden on the lock screen, and has no badge, lights or vibration. Its id must match the
        // one getNotificationBuilder uses.
        if (
            Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.O
        ) {
            NotificationChannel channel =
                new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager
                        .IMPORTANCE_LOW
                );
            channel
                .setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET
                );
            channel
                .setShowBadge(
                    false
                );
            channel
                .enableLights(
                    false
                );
            channel
                .enableVibration(
                    false
                );
            notificationManager
                .createNotificationChannel(
                    channel
                );
        }

        // Replaces a missing map, or the shared AudioCacheMap.EMPTY, with a fresh map, so the item
        // methods work on a map of this service's own.
        if (
            cache == null
            || cache == AudioCacheMap.EMPTY
        ) {
            cache =
                new AudioCacheMap(
                    AudioCacheService.getDefaultCacheSize(),
                    cacheListener
                );
        }
        // The field initializer could not attach this listener, because cacheStatusListener is
        // declared later and was still null at that point.
        cache
            .statusListener =
                cacheStatusListener;

        // Create downloader receiver to update the cache when a background download
        // completes.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter =
                new IntentFilter(
                    "com.melnolia.sirensound.loudsiren.ringtone.FileDownloader.broadcast.DOWNLOADED"
                );
            downloaderFilter
                .addAction("com.melnolia.sirensound.loudsiren.ringtone.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter
                .addAction("com.melnolia.sirensound.loudsiren.ringtone.FileDownloader.broadcast.PROGRESS");
            downloaderFilter
                .addAction("com.melnolia.sirensound.loudsiren.ringtone.FileDownloader.broadcast.CANCELLED");
            downloaderFilter
                .addAction("com.melnolia.sirensound.loudsiren.ringtone.FileDownloader.broadcast.ERROR");
            downloaderFilter
                .addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager
                    .registerReceiver(
                        downloaderReceiver,
                        downloaderFilter
                    );
            }
        }

        // Create the saver receiver to perform logic when the file is saved
        if (saverReceiver == null) {
            IntentFilter saverFilter =
                new IntentFilter(
                    "com.melnolia.sirensound.loudsiren.ringtone.AudioCacheSaver.broadcast.SAVED"
                );
            saverFilter
                .addAction("com.melnolia.sirensound.loudsiren.ringtone.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter
                .addAction("com.melnolia.sirensound.loudsiren.ringtone.AudioCacheSaver.broadcast.ERROR");
            saverFilter
                .addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager
                    .registerReceiver(
                        saverReceiver,
                        saverFilter
                    );
                // savingFilename, and loadingFilename below, start empty once their receivers are
                // registered, so no earlier result can match them.
                savingFilename =
                    "";
            }
        }

        // Create the loader receiver to perform logic when the file is loaded
        if (loaderReceiver == null) {
            IntentFilter loaderFilter =
                new IntentFilter(
                    "com.melnolia.sirensound.loudsiren.ringtone.AudioCacheLoader.broadcast.LOADED"
                );
            loaderFilter
                .addAction("com.melnolia.sirensound.loudsiren.ringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter
                .addAction("com.melnolia.sirensound.loudsiren.ringtone.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter
                .addAction("com.melnolia.sirensound.loudsiren.ringtone.AudioCacheLoader.broadcast.ERROR");
            loaderFilter
                .addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager
                    .registerReceiver(
                        loaderReceiver,
                        loaderFilter
                    );
                loadingFilename =
                    "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter =
                    new IntentFilter(
                            "com.melnolia.sirensound.loudsiren.ringtone.AudioCacheUpdater.broadcast.SAVED"
                    );
            updaterFilter
                    .addAction("com.melnolia.sirensound.loudsiren.ringtone.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter
                    .addAction("com.melnolia.sirensound.loudsiren.ringtone.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager
                        .registerReceiver(
                                updaterReceiver,
                                updaterFilter
                        );
            }
        }

    }

    /**
     * Starts AudioCacheLoader for filename through startService, unless the name is null, empty or
     * already the one loading. The loader receiver matches the result against loadingFilename.
     * Starting a different file while one is loading replaces that name, so the earlier file's
     * CANCELLED or ERROR result is then ignored.
     */
    final void loadCache(
        String filename
    )
    {
        if (
            filename != null
            && filename.length() > 0
            && !filename.equals(loadingFilename)
        ) {
            Intent serviceIntent =
                new Intent(
                    this,
                    AudioCacheLoader.class
                );
            serviceIntent
                .putExtra(
                    EXTRA_FILENAME,
                    filename
                );
            // Set before the service starts, so the loader's result matches in the loader
            // receiver.
            loadingFilename = filename;
            startService(serviceIntent);

            // A queued request for this file is now being served, so it is cleared to keep the
            // saver receiver from loading the file again.
            if (
                filename.equals(queuedFilename)
            ) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Tears down in a fixed order. Receivers go first, so the service handles no more results;
     * then pending changes get a final save; then the map is detached from both listeners and
     * dropped. The final save starts after the saver receiver is gone, so this instance never sees
     * its outcome.
     */
    public void onDestroy()
    {
        // Deregister the broadcast receiver
        if (downloaderReceiver != null) {
            localBroadcastManager
                .unregisterReceiver(
                    downloaderReceiver
                );
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager
                .unregisterReceiver(
                    saverReceiver
                );
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager
                .unregisterReceiver(
                    loaderReceiver
                );
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(
                            updaterReceiver
                    );
            updaterReceiver = null;
        }

        // When there are changes, startSaver registers the map under currentKey, which keeps the
        // map reachable after this instance lets go of it.
        saveIfChanged();

        // Clearing the listeners stops a map that may stay in the registry from calling back into
        // this destroyed service.
        if (cache != null) {
            cache
                .statusListener =
                    null;
            cache
                .deleteListener =
                    null;
        }
        cache =
            null;

        super.onDestroy();
    }

    /**
     * Sends BROADCAST_CANCELLED with the filename; used for both cancelled loads and cancelled
     * saves.
     */
    final void notifyCancelled(
        String filename
    )
    {
        Intent intent =
            new Intent();
        intent.setAction(
            BROADCAST_CANCELLED
        );
        intent.addCategory(
            Intent.CATEGORY_DEFAULT
        );
        intent.putExtra(
            EXTRA_FILENAME,
            filename
        );
        localBroadcastManager
            .sendBroadcast(
                intent
            );
    }

    /**
     * Announces a finished download as BROADCAST_DOWNLOADED, with the uri in EXTRA_FROM_URI and
     * the local path in EXTRA_TO_PATH. Both the downloader and the updater receivers send it, so a
     * listener can receive it twice for the same uri.
     */
    final void notifyDownloaded(
        String uri,
        String path
    )
    {
        Intent intent =
            new Intent();
        intent.setAction(
            BROADCAST_DOWNLOADED
        );
        intent.addCategory(
            Intent.CATEGORY_DEFAULT
        );
        intent.putExtra(
            EXTRA_FROM_URI,
            uri
        );
        intent.putExtra(
            EXTRA_TO_PATH,
            path
        );
        localBroadcastManager
            .sendBroadcast(
                intent
            );
    }

    /**
     * Same extras as notifyDownloaded, but under BROADCAST_ALREADY_IN_CACHE; requestDownload sends
     * it when it finds an existing file and starts nothing.
     */
    private void notifyAlreadyInCache(
        String uri,
        String path
    )
    {
        Intent intent =
            new Intent();
        intent.setAction(
            BROADCAST_ALREADY_IN_CACHE
        );
        intent.addCategory(
            Intent.CATEGORY_DEFAULT
        );
        intent.putExtra(
            EXTRA_FROM_URI,
            uri
        );
        intent.putExtra(
            EXTRA_TO_PATH,
            path
        );
        localBroadcastManager
            .sendBroadcast(
                intent
            );
    }

    /**
     * Sends BROADCAST_DELETED with the uri and the path the deleted file had.
     */
    final void notifyDeleted(
        String uri,
        String path
    )
    {
        Intent intent =
            new Intent();
        intent.setAction(
            BROADCAST_DELETED
        );
        intent.addCategory(
            Intent.CATEGORY_DEFAULT
        );
        intent.putExtra(
            EXTRA_FROM_URI,
            uri
        );
        intent.putExtra(
            EXTRA_TO_PATH,
            path
        );
        localBroadcastManager
            .sendBroadcast(
                intent
            );
    }

    /**
     * Generic error with no EXTRA_ERROR_MESSAGE; EXTRA_FILE is present but empty.
     */
    final void notifyError()
    {
        Intent intent =
            new Intent();
        intent.setAction(
            BROADCAST_ERROR
        );
        intent.addCategory(
            Intent.CATEGORY_DEFAULT
        );
        intent.putExtra(
            EXTRA_FILE,
            ""
        );
        localBroadcastManager
            .sendBroadcast(
                intent
            );
    }

    /**
     * Error broadcast that carries both a message and the file it concerns. The delete paths use
     * it with a message built from the unable_to_delete_file string resource.
     */
    final void notifyErrorMessage(
        String file,
        String message
    )
    {
        Intent intent =
            new Intent();
        intent.setAction(
            BROADCAST_ERROR
        );
        intent.addCategory(
            Intent.CATEGORY_DEFAULT
        );
        intent.putExtra(
            EXTRA_ERROR_MESSAGE,
            message
        );
        intent.putExtra(
            EXTRA_FILE,
            file
        );
        localBroadcastManager
            .sendBroadcast(
                intent
            );
    }

    /**
     * Sends BROADCAST_LOADED with the filename. For a merge, this is the merged file's name, not
     * currentKey.
     */
    final void notifyLoaded(
        String filename
    )
    {
        Intent loadedIntent =
            new Intent();
        loadedIntent.setAction(
            AudioCacheService.BROADCAST_LOADED
        );
        loadedIntent.addCategory(
            Intent.CATEGORY_DEFAULT
        );
        loadedIntent.putExtra(
            AudioCacheService.EXTRA_FILENAME,
            filename
        );
        localBroadcastManager
            .sendBroadcast(
                loadedIntent
            );
    }

    /**
     * Answers from the current map through isCached, and gives false once onDestroy has dropped
     * the map.
     */
    public final boolean isItemCached(
        String uri
    )
    {
        boolean isCached = false;
        if (cache != null) {
            isCached =
                    cache.isCached(
                            uri
                    );
        }

        return isCached;
    }

    /**
     * Uses contains rather than isCached; contains is the same test the downloader receiver uses
     * to accept events. Gives false when there is no map.
     */
    public final boolean isItemLoaded(
        String uri
    )
    {
        boolean isLoaded = false;
        if (cache != null) {
            isLoaded =
                    cache.contains(
                            uri
                    );
        }

        return isLoaded;
    }

    /**
     * Path from the current map, or empty text when there is no map.
     */
    public final String getItemPath(
        String key
    )
    {
        String path =
                "";
        if (cache != null) {
            path =
                    cache.getPath(
                            key
                    );
        }

        return path;
    }

    /**
     * File name from the current map, or empty text when there is no map.
     */
    public final String getItemFileName(
        String key
    )
    {
        String filename =
                "";
        if (cache != null) {
            filename =
                    cache.getFileName(
                            key
                    );
        }

        return filename;
    }

    /**
     * Falls back to CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(
            String uri
    )
    {
        CacheItem item;
        if (cache != null) {
            item =
                    cache.getItem(
                            uri
                    );
        }
        else {
            item =
                    CacheItem.empty();
        }

        return item;
    }

    /**
     * Pinning is stored as the map's downloaded flag for the key, the same flag a finished
     * download sets and deleteItem clears.
     */
    @Override
    public final void setItemPinned(
            String key,
            final boolean pinned
    )
    {
        if (cache != null) {
            cache.setDownloaded(
                    key,
                    pinned
            );
        }
    }

    /**
     * Returns true when the network is available and the key is cached in the current map, whether
     * or not a file was found. Returns false for no map, a null or empty key, no network, or an
     * uncached key. An existing file is deleted in the background and reported later, so true does
     * not mean the file is already gone.
     */
    public final boolean deleteItem(
            final String key
    )
    {
        boolean result =
                false;

        if (
                cache != null
                        && key != null
                        && key.length() > 0
        ) {
            // Deletion is only attempted when NetworkState reports a network; offline, the call
            // returns false and changes nothing.
            if (
                    NetworkState.isAvailable()
            ) {
                if (
                        cache.isCached(
                                key
                        )
                ) {
                    final String path =
                            cache.getPath(
                                    key
                            );
                    if (
                            path != null
                                    && path.length() > 0
                    ) {
                        // Exists locally and appears valid. Exterminate!
                        if (
                                new File(path).exists()
                        ) {
                            // The callback reads the cache field when it runs, so it updates
                            // whichever map is current at that moment.
                            FileDeleter deleter =
                                    new FileDeleter(
                                            new FileDeleter.DeleteCallback() {
                                                @Override
                                                public final void onComplete(
                                                        boolean afterDelete
                                                ) {
                                                    // Clear the "downloaded" attribute to
                                                    // allow for a repeat attempt.
                                                    if (
                                                            afterDelete
                                                    ) {
                                                        // Downloaded is cleared and the status set to READY
                                                        // before notifyDeleted, so listeners see the item as
                                                        // ready to download again.
                                                        cache.setDownloaded(
                                                                key,
                                                                false
                                                        );

                                                        cache.setStatus(
                                                                key,
                                                                CacheItem.CacheItemStatus.READY
                                                        );

                                                        notifyDeleted(
                                                                key,
                                                                path
                                                        );
                                                    } else {
                                                        notifyErrorMessage(
                                                                key,
                                                                getString(R.string.unable_to_delete_file, path)
                                                        );
                                                    }
                                                }
                                            }
                                    );

                            deleter.execute(path);
                        } else {
                            // Doesn't appear to exist locally. Clear the "downloaded" attribute to
                            // allow future attempts.
                            cache.setDownloaded(key,
                                    false
                            );
                            // Unlike the path where the file exists, this one sends no
                            // BROADCAST_DELETED.
                            cache.setStatus(
                                    key,
                                    CacheItem.CacheItemStatus.READY
                            );
                        }
                    }
                    // Reached for any cached key, including one whose path is null or empty, in
                    // which case nothing is deleted.
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * setItemProgressStatus, setItemProgress and setItemStatus each pass straight to the current
     * map and do nothing when there is none.
     */
    @Override
    public final void setItemProgressStatus(
        String key,
        int progress,
        final CacheItem.CacheItemStatus status
    )
    {
        if (cache != null) {
            cache.setProgressStatus(
                    key,
                    progress,
                    status
            );
        }
    }

    @Override
    public final void setItemProgress(
            String key,
            int progress
    )
    {
        if (cache != null) {
            cache
               .setProgress(
                   key,
                   progress
               );
        }
    }

    @Override
    public final void setItemStatus(
        String key,
        final CacheItem.CacheItemStatus status
    )
    {
        if (cache != null) {
            cache
               .setStatus(
                   key,
                   status
               );
        }
    }

    /**
     * Plain download: keeps a cached file and does not autoplay.
     */
    public final boolean download(String uri) {
        return requestDownload(uri, false, false, null);
    }

    /**
     * Returns true when the uri is already downloading, when it is cached with an existing file
     * (unless overwrite is set), or when a download was started. Returns false for a null cache, a
     * null or empty uri, or no network. The foreground notification is shown and counted only when
     * a download is started, as the end of each download counts it down.
     */
    public final boolean requestDownload(
            String uri,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent
    )
    {
        boolean result =
                false;

        // An in-flight download counts as success without touching the map or starting anything,
        // even when overwrite is set.
        if (
                isDownloading(
                        uri
                )
        ) {
            result = true;
        }
        else {
            if (
                    cache != null
                            && uri != null
                            && uri.length() > 0
            ) {
                if (
                        !overwrite
                                && cache.isCached(
                                uri
                        )
                ) {
                    // Make sure it refers to a valid file
                    String path =
                            cache.getPath(
                                    uri
                            );
                    // A cached entry whose file is gone falls through with result still false and
                    // is downloaded again.
                    if (
                            (new File(path)).exists()
                    ) {
                        cache.setStatus(
                                uri,
                                CacheItem.CacheItemStatus.READY
                        );
                        notifyAlreadyInCache(
                                uri,
                                path
                        );

                        result = true;
                    }
                }

                if (
                        !result
                ) {
                    // Without a network, the method returns false and leaves the map untouched.
                    if (
                            NetworkState.isAvailable()
                    ) {
                        // QUEUED is set before the path is created and before the downloader
                        // starts.
                        cache.setStatus(
                                uri,
                                CacheItem.CacheItemStatus.QUEUED
                        );

                        // mkdirs creates the cache directory and any missing parents. Its result
                        // is not checked, and an existing directory is accepted.
                        File localDir =
                                new File(cache.getDirectory());
                        localDir.mkdirs();
                        // createPath picks the local path for the uri, and setPath stores it, so
                        // getPath returns it for EXTRA_TO_PATH and for later lookups.
                        String path =
                                cache.createPath(
                                        uri
                                );
                        cache
                                .setPath(
                                        uri,
                                        path
                                );

                        Intent intent =
                                new Intent(
                                        this,
                                        FileDownloader.class
                                );
                        intent.putExtra(
                                EXTRA_FROM_URI,
                                uri
                        );
                        intent.putExtra(
                                EXTRA_TO_PATH,
                                cache.getPath(
                                        uri
                                )
                        );
                        intent.putExtra(
                                "com.melnolia.sirensound.loudsiren.ringtone.extra.ACCEPT_HEADER",
                                "audio/*"
                        );
                        intent.putExtra(
                                EXTRA_AUTOPLAY,
                                autoplay
                        );
                        // Tags the download with currentKey at request time. When the downloader
                        // reports back, the receiver compares this tag with currentKey again to
                        // set isCurrent.
                        intent.putExtra(
                                "com.melnolia.sirensound.loudsiren.ringtone.extra.AUDIO_CACHE_FILENAME",
                                currentKey
                        );
                        // Add a timestamp to the Intent
                        intent.putExtra(
                                "com.melnolia.sirensound.loudsiren.ringtone.extra.TIMESTAMP",
                                System.currentTimeMillis()
                        );

                        if (
                                autoplayIntent != null
                        ) {
                            intent
                                    .putExtra(
                                            EXTRA_AUTOPLAY_INTENT,
                                            autoplayIntent
                                    );
                        }

                        // The downloader is always told not to overwrite; the overwrite argument
                        // only decides whether the cached-file check above is skipped.
                        intent.putExtra(
                                EXTRA_OVERWRITE,
                                false
                        );

                        // Alongside the audio accept header, text/html is passed to the downloader
                        // as the one unacceptable MIME type.
                        ArrayList<String> unacceptableMimeTypes =
                                new ArrayList<>();
                        unacceptableMimeTypes.add(
                                "text/html"
                        );
                        intent.putStringArrayListExtra(
                                "com.melnolia.sirensound.loudsiren.ringtone.extra.UNACCEPTABLE_MIME_TYPES",
                                unacceptableMimeTypes
                        );
                        // Text left on the shared builder by the previous download is cleared
                        // before the notification is shown.
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText("")
                                        .build();

                        // Counting up before the downloader starts gives every later end event a
                        // matching increment to count down.
                        showForegroundNotification(
                                notification
                        );
                        startService(intent);
                        // Added after startService. The DOWNLOADING broadcast adds the uri again,
                        // and the set ignores the repeat.
                        addDownloading(
                                uri
                        );
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Makes the map registered for filename the current one and sets currentKey to filename. With
     * save true, the old current map is merged into the registered one first; with save false, it
     * is left behind. When nothing is registered, a new empty map is registered and loadCache is
     * asked to fill it.
     */
    final void selectCache(
            String filename,
            boolean save
    )
    {
        AudioCacheMap registeredCache =
                getCache(
                        filename
                );

        if (
                registeredCache == null
        ) {
            // No map registered for this file: start a new one and load it.
            cache =
                    new AudioCacheMap(
                            AudioCacheService.getDefaultCacheSize(),
                            cacheListener
                    );
            cache
                    .statusListener =
                    cacheStatusListener;

            registerCache(
                    filename,
                    cache
            );

            loadCache(
                    filename
            );
        }
        else {
            registeredCache.deleteListener =
                    cacheListener;
            registeredCache.statusListener =
                    cacheStatusListener;
            if (
                    save
                            && cache != null
                            && registeredCache != cache
            ) {
                // Merge the current cache into the registered map.
                registeredCache
                        .merge(
                                cache
                        );
            }
            cache =
                    registeredCache;
        }
        // currentKey changes only after the map switch, so both branches end with cache and
        // currentKey naming the same file.
        currentKey =
                filename;
    }

    /**
     * Directory of the current map, or empty text when there is no map.
     */
    public final String getCacheDirectory()
    {
        String path =
                "";
        if (cache != null) {
            path =
                    cache.getDirectory();
        }
        return path;
    }

    /**
     * True only when the set exists and lists the uri; a null uri gives false.
     */
    final boolean isDownloading(
            String uri
    )
    {
        return (
                downloadingUris != null
                        && uri != null
                        && downloadingUris.contains(
                        uri
                )
        );
    }


    /**
     * Handles started-service requests by action. START and SET_ITEM only keep the service
     * started. SAVE_CACHE and LOAD_CACHE fall back to currentKey when no filename is given,
     * DOWNLOAD reads its options from extras, and DELETE removes one item. An action matching none
     * of these is ignored.
     */
    @Override
    public int onStartCommand(
        Intent intent,
        int flags,
        int startId
    )
    {
        String action = intent.getAction();
        if (
            action.equals(
                ACTION_START
            )
        ) {
            // Do nothing.
        }
        else if (
            action.equals(
                ACTION_SAVE_CACHE
            )
        ) {
            String filename =
                intent
                    .getStringExtra(
                        EXTRA_FILENAME
                    );
            if (
                (
                    filename == null
                    || filename.length() == 0
                )
                && currentKey != null
                && currentKey.length() > 0
            ) {
                filename =
                    currentKey;
            }

            // With EXTRA_ONLY_IF_CHANGED false or missing, the save always starts; with it true,
            // the save starts only when hasUnsavedChanges is true. For example, a change at 7000
            // ms and a save at 9000 ms skip the save.
            if (
                !intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false)
                || hasUnsavedChanges()
            ) {
                saveCache(filename);
            }
        }
        else if (
            action.equals(
                ACTION_LOAD_CACHE
            )
        ) {
            String filename =
                intent
                    .getStringExtra(
                        EXTRA_FILENAME
                    );
            if (
                (
                    filename == null
                    || filename.length() == 0
                )
                && currentKey != null
                && currentKey.length() > 0
            ) {
                filename =
                    currentKey;
            }

            // loadCache ignores an empty name, so with no filename and an empty currentKey,
            // nothing is loaded.
            loadCache(
                filename
            );
        }
        else if (
            action.equals(
                ACTION_SET_ITEM
            )
        ) {
            // Do nothing
        }
        else if (
            action.equals(
                ACTION_DOWNLOAD
            )
        ) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            boolean overwrite =
                    intent
                            .getBooleanExtra(
                                    AudioCacheService.EXTRA_OVERWRITE,
                                    false
                            );
            boolean autoplay =
                    intent
                            .getBooleanExtra(
                                    AudioCacheService.EXTRA_AUTOPLAY,
                                    false
                            );
            PendingIntent autoplayIntent =
                    intent
                            .getParcelableExtra(
                                AudioCacheService.EXTRA_AUTOPLAY_INTENT
                            );

            // The boolean result is not used here; outcomes reach listeners through broadcasts.
            requestDownload(
                    uri,
                    overwrite,
                    autoplay,
                    autoplayIntent
            );
        }
        else if (
            action.equals(
                ACTION_DELETE
            )
        ) {
            String uri =
                    intent
                            .getStringExtra(
                                    AudioCacheService.EXTRA_FROM_URI
                            );

            deleteItem(
                uri
            );
        }

        // START_NOT_STICKY: if the system kills the process, the service is not recreated until it
        // is started again.
        return START_NOT_STICKY;
    }


    /**
     * Actions accepted by onStartCommand.
     */
    public final static String
        ACTION_START =
            "com.melnolia.sirensound.loudsiren.ringtone.AudioCache.action.START";
    public final static String
        ACTION_SAVE_CACHE =
            "com.melnolia.sirensound.loudsiren.ringtone.AudioCache.action.SAVE_CACHE";
    public final static String
        ACTION_LOAD_CACHE =
            "com.melnolia.sirensound.loudsiren.ringtone.AudioCache.action.LOAD_CACHE";
    public final static String
        ACTION_SET_ITEM =
            "com.melnolia.sirensound.loudsiren.ringtone.AudioCache.action.SET_ITEM";
    public final static String
        ACTION_DOWNLOAD =
            "com.melnolia.sirensound.loudsiren.ringtone.AudioCache.action.DOWNLOAD";
    public final static String
        ACTION_DELETE =
            "com.melnolia.sirensound.loudsiren.ringtone.AudioCache.action.DELETE";
    /**
     * Used both to create the channel in onCreate and to build notifications in
     * getNotificationBuilder.
     */
    public final static String
        NOTIFICATION_CHANNEL_ID =
            "audio_cache";
    /**
     * Carries the cache filename on loader and saver requests and results, and on this service's
     * LOADED, SAVED and CANCELLED broadcasts.
     */
    public final static String
        EXTRA_FILENAME =
            "com.melnolia.sirensound.loudsiren.ringtone.extra.FILENAME";
    /**
     * Boolean option for SAVE_CACHE that limits the save to when hasUnsavedChanges is true.
     */
    public final static String
        EXTRA_ONLY_IF_CHANGED =
            "com.melnolia.sirensound.loudsiren.ringtone.extra.ONLY_IF_CHANGED";
    public final static String
        EXTRA_OVERWRITE =
            "com.melnolia.sirensound.loudsiren.ringtone.extra.OVERWRITE";
    public final static String
        EXTRA_AUTOPLAY =
            "com.melnolia.sirensound.loudsiren.ringtone.extra.AUTOPLAY";
    /**
     * PendingIntent that the downloader or updater receiver sends when a download marked for
     * autoplay completes.
     */
    public final static String
        EXTRA_AUTOPLAY_INTENT =
            "com.melnolia.sirensound.loudsiren.ringtone.extra.AUTOPLAY_INTENT";
    public final static String
        EXTRA_FILE =
            "com.melnolia.sirensound.loudsiren.ringtone.extra.FILE";
    /**
     * EXTRA_FROM_URI holds the remote uri, and EXTRA_TO_PATH the local file path. Both appear on
     * requests to FileDownloader, on its broadcasts and on this service's own broadcasts.
     */
    public final static String
        EXTRA_FROM_URI =
            "com.melnolia.sirensound.loudsiren.ringtone.extra.FROM_URI";
    public final static String
        EXTRA_TO_PATH =
            "com.melnolia.sirensound.loudsiren.ringtone.extra.TO_PATH";
    public final static String
        EXTRA_ERROR_MESSAGE =
            "com.melnolia.sirensound.loudsiren.ringtone.extra.ERROR_MESSAGE";

    /**
     * Actions of the local broadcasts this service sends; every one also carries CATEGORY_DEFAULT.
     */
    public final static String
        BROADCAST_DOWNLOADED =
            "com.melnolia.sirensound.loudsiren.ringtone.AudioCache.broadcast.DOWNLOADED";
    public final static String
        BROADCAST_DOWNLOADING =
            "com.melnolia.sirensound.loudsiren.ringtone.AudioCache.broadcast.DOWNLOADING";
    public final static String
        BROADCAST_ALREADY_IN_CACHE =
            "com.melnolia.sirensound.loudsiren.ringtone.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String
        BROADCAST_STATUS_CHANGE =
            "com.melnolia.sirensound.loudsiren.ringtone.AudioCache.broadcast.STATUS_CHANGE";
    public final static String
        BROADCAST_DELETED =
            "com.melnolia.sirensound.loudsiren.ringtone.AudioCache.broadcast.DELETED";
    public final static String
        BROADCAST_ERROR =
            "com.melnolia.sirensound.loudsiren.ringtone.AudioCache.broadcast.ERROR";
    public final static String
        BROADCAST_LOADED =
            "com.melnolia.sirensound.loudsiren.ringtone.AudioCache.broadcast.LOADED";
    public final static String
        BROADCAST_CANCELLED =
            "com.melnolia.sirensound.loudsiren.ringtone.AudioCache.broadcast.CANCELLED";
    public final static String
        BROADCAST_SAVED =
            "com.melnolia.sirensound.loudsiren.ringtone.AudioCache.broadcast.SAVED";

}
