/*
 * Checks that the audio cache survives being saved and then loaded in a new process, that a save
 * with the only-if-changed extra writes nothing when nothing has changed, that loading a missing
 * or unreadable file ends in an error broadcast, and that a merge-and-delete load folds an old
 * file into the current cache just once. Each test first listens for the save, load, error and
 * loader not-found broadcasts and then starts the service. The helpers save a one-track cache and
 * stand in for a process restart.
 */
package com.melnolia.sirensound.loudsiren.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import java.io.OutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest extends AndroidHost {
  /**
   * The action the loader broadcasts when the file to merge is absent; the merge test expects it
   * on its second run.
   */
  private static final String LOADER_FILE_NOT_FOUND =
      "com.melnolia.sirensound.loudsiren.ringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
  /**
   * These URIs serve only as item keys: the tests set each item's path and status themselves.
   */
  private static final String TRACK = "http://127.0.0.1/tones/siren.mp3";
  private static final String OTHER = "http://127.0.0.1/tones/horn.mp3";

  @Before
  public void start() throws Exception {
    // Listening starts before the service does, so broadcasts sent while it starts are recorded as
    // well.
    listen(AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
        AudioCacheService.BROADCAST_ERROR, LOADER_FILE_NOT_FOUND);
    startCacheService(new Intent(AudioCacheService.ACTION_START));
  }

  /** Makes filename current with one track in it and saves it through ACTION_SAVE_CACHE. */
  private void saveTrack(String filename, String uri) throws Exception {
    service.selectCache(filename, true);
    // Runs whatever selectCache started, so the selection has settled before the track is added.
    runStartedServices();
    // The path includes the cache name, so after a load it shows which saved file the item came
    // from.
    service.cache.setPath(uri, "/ringtones/" + filename + ".mp3");
    // Pinned so the item counts as cached, as in the service tests.
    service.setItemPinned(uri, true);
    service.setItemProgressStatus(uri, 100, CacheItem.CacheItemStatus.DOWNLOADED);
    startCacheService(new Intent(AudioCacheService.ACTION_SAVE_CACHE));
    // Waiting for the save broadcast that names this file confirms the save finished before the
    // caller goes on.
    assertEquals(filename,
        last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
  }

  /** A new process: the old service is gone and nothing is registered. */
  private void restart() throws Exception {
    service.onDestroy();
    // Clearing it makes runStartedServices build a fresh AudioCacheService instance.
    service = null;
    newProcess();
    broadcasts.clear();
    // The local broadcast manager was reset, so start() registers the listeners again before
    // starting the new service.
    start();
  }

  @Test
  public void aSavedCacheIsLoadedBackWhole() throws Exception {
    saveTrack("alarms", TRACK);
    restart();
    // A new process has nothing in memory until the saved file is read.
    assertFalse(service.isItemLoaded(TRACK));

    service.selectCache("alarms", true);
    runStartedServices();
    assertEquals("alarms",
        last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
    // Every field that saveTrack set comes back from the file: the path, the downloaded flag,
    // progress 100 and status DOWNLOADED.
    CacheItem item = service.getItem(TRACK);
    assertEquals("/ringtones/alarms.mp3", item.path);
    assertTrue(item.downloaded);
    assertEquals(100, item.progress);
    assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, item.status);
  }

  @Test
  public void onlyIfChangedSkipsAnUnchangedCache() throws Exception {
    saveTrack("alarms", TRACK);
    broadcasts.clear();
    Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE)
        .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
    startCacheService(save);
    // Nothing changed since saveTrack's save, so no save broadcast is sent.
    assertNull(last(AudioCacheService.BROADCAST_SAVED));

    // Lets the clock move on, so the change below comes after the last save.
    Thread.sleep(5);
    // Adding a status for another URI counts as a change, so the same save intent now writes.
    service.setItemStatus(OTHER, CacheItem.CacheItemStatus.READY);
    startCacheService(save);
    assertNotNull(last(AudioCacheService.BROADCAST_SAVED));
  }

  @Test
  public void loadingAMissingOrBadFileIsAnError() throws Exception {
    // A file that exists but holds text that is not a cache.
    try (OutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
      out.write("no cache".getBytes());
    }
    // "nothing" has no file at all; "bad" has the unreadable one.
    for (String filename : new String[] {"nothing", "bad"}) {
      broadcasts.clear();
      startCacheService(new Intent(AudioCacheService.ACTION_LOAD_CACHE)
          .putExtra(AudioCacheService.EXTRA_FILENAME, filename));
      // Both cases fail the same way: an error broadcast and no load broadcast.
      assertNotNull(last(AudioCacheService.BROADCAST_ERROR));
      assertNull(last(AudioCacheService.BROADCAST_LOADED));
    }
  }

  @Test
  public void mergingAnOldFileFoldsItIntoTheCurrentCacheOnce() throws Exception {
    saveTrack("old", TRACK);
    // After the second save, "current" is the selected cache and TRACK is only in the "old" file.
    saveTrack("current", OTHER);
    assertFalse(service.isItemLoaded(TRACK));
    Intent merge = new Intent(app, AudioCacheLoader.class)
        .putExtra(AudioCacheService.EXTRA_FILENAME, "old")
        .putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true);
    app.startService(merge);
    runStartedServices();

    // The load broadcast names the merged file, yet the current key stays "current" and both
    // tracks are now cached.
    assertEquals("old",
        last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
    assertTrue(service.isItemCached(TRACK));
    assertTrue(service.isItemCached(OTHER));
    assertEquals("current", service.currentKey);
    // The file is deleted on another thread, so the test polls for up to 5 seconds.
    await(() -> !app.getFileStreamPath("old").exists());
    assertFalse(app.getFileStreamPath("old").exists());
    // After the delete, the service's preferences mark the name as not found.
    assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
        .getBoolean("notfound_old", false));

    broadcasts.clear();
    // A second merge of the same name finds no file: the loader reports not found and nothing is
    // loaded.
    app.startService(merge);
    runStartedServices();
    assertNotNull(last(LOADER_FILE_NOT_FOUND));
    assertNull(last(AudioCacheService.BROADCAST_LOADED));
  }
}
