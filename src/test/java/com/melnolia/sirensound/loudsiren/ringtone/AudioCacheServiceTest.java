/*
 * Tests the cache service's in-memory items and its deletions. Starting and binding must give back
 * the service itself. Status, progress and paths must read back, with a status broadcast as they
 * change. ACTION_DELETE must remove a cached track's file. When the cache overflows, the least
 * recently used track must go. Each test listens for status, deleted and error broadcasts and then
 * starts the service. cachedTrack makes a real, empty file, so deletions can be checked on disk.
 */
package com.melnolia.sirensound.loudsiren.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends AndroidHost {
  @Before
  public void start() throws Exception {
    listen(AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_DELETED,
        AudioCacheService.BROADCAST_ERROR);
    startCacheService(new Intent(AudioCacheService.ACTION_START));
  }

  /** A downloaded track: a file in the cache directory, its path set and the item cached. */
  private String cachedTrack(String uri) throws Exception {
    File dir = new File(service.getCacheDirectory());
    // createNewFile fails when the directory is missing, so it is made first.
    dir.mkdirs();
    // createPath gives the file path the cache uses for this URI.
    File file = new File(service.cache.createPath(uri));
    assertTrue(file.createNewFile());
    service.cache.setPath(uri, file.getPath());
    service.setItemPinned(uri, true);
    return file.getPath();
  }

  @Test
  public void startAndBindGiveTheService() {
    NotificationManager notifications =
        (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The channel exists once the service has started; the foreground workers post their
    // notifications on it.
    assertNotNull(notifications.getNotificationChannel(AudioCacheService.NOTIFICATION_CHANNEL_ID));
    // onBind returns a ServiceBinder whose getService hands back this very instance.
    ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class));
    assertSame(service, binder.getService());
  }

  @Test
  public void itemStateIsReadBackAndEachStatusChangeIsBroadcast() throws Exception {
    String uri = "http://127.0.0.1/tones/siren.mp3";
    String path = cachedTrack(uri);
    service.setItemStatus(uri, CacheItem.CacheItemStatus.QUEUED);
    // Progress is set alone here; the status check below shows that it left the QUEUED status in
    // place.
    service.setItemProgress(uri, 40);
    assertEquals(CacheItem.CacheItemStatus.QUEUED, service.getItem(uri).status);
    service.setItemProgressStatus(uri, 70, CacheItem.CacheItemStatus.DOWNLOADING);
    // Local broadcasts are delivered only when the main looper runs.
    idle();

    CacheItem item = service.getItem(uri);
    assertEquals(70, item.progress);
    assertEquals(CacheItem.CacheItemStatus.DOWNLOADING, item.status);
    assertTrue(service.isItemCached(uri));
    assertTrue(service.isItemLoaded(uri));
    assertEquals(path, service.getItemPath(uri));
    // The file name is the path's last segment, which here matches the URI's last segment.
    assertEquals("siren.mp3", service.getItemFileName(uri));
    // Two broadcasts are recorded in all after this sequence, and the last status broadcast
    // carries DOWNLOADING and the track's path.
    assertEquals(2, broadcasts.size());
    Intent change = last(AudioCacheService.BROADCAST_STATUS_CHANGE);
    assertEquals("DOWNLOADING",
        change.getStringExtra("com.melnolia.sirensound.loudsiren.ringtone.extra.STATUS"));
    assertEquals(path, change.getStringExtra(AudioCacheService.EXTRA_FILE));

    service.setItemPinned(uri, false);
    // Unpinning alone is enough for the item to stop counting as cached.
    assertFalse(service.isItemCached(uri));
    assertFalse(service.isItemLoaded("http://127.0.0.1/tones/other.mp3"));
  }

  @Test
  public void deletingACachedTrackRemovesItsFile() throws Exception {
    String uri = "http://127.0.0.1/tones/horn.mp3";
    String path = cachedTrack(uri);
    startCacheService(new Intent(AudioCacheService.ACTION_DELETE)
        .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
    // The file is removed on another thread, so the test waits for the deleted broadcast.
    await(() -> last(AudioCacheService.BROADCAST_DELETED) != null);

    Intent deleted = last(AudioCacheService.BROADCAST_DELETED);
    assertEquals(uri, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    assertEquals(path, deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    assertFalse(new File(path).exists());
    // The item stays known but returns to READY, so a second deleteItem finds nothing cached and
    // returns false.
    assertEquals(CacheItem.CacheItemStatus.READY, service.getItem(uri).status);
    assertFalse(service.isItemCached(uri));
    assertFalse("not cached any more", service.deleteItem(uri));
  }

  @Test
  public void aFullCacheDropsTheLeastRecentlyUsedTrackAndItsFile() throws Exception {
    String oldest = "http://127.0.0.1/tones/oldest.mp3";
    String path = cachedTrack(oldest);
    // The pinned track plus this many new items is one more than the default size, so exactly one
    // item must be dropped.
    for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
      service.setItemStatus("http://127.0.0.1/tones/" + i + ".mp3", CacheItem.CacheItemStatus.READY);
    }
    await(() -> last(AudioCacheService.BROADCAST_DELETED) != null);

    Intent deleted = last(AudioCacheService.BROADCAST_DELETED);
    assertEquals(oldest, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    assertEquals(path, deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    assertFalse(new File(path).exists());
    assertFalse(service.isItemLoaded(oldest));
    // "0.mp3", the next oldest item, survives, showing that only the least recently used track was
    // dropped.
    assertTrue(service.isItemLoaded("http://127.0.0.1/tones/0.mp3"));
  }
}
