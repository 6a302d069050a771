/*
 * Tests PlaylistManager by sending it action intents built from its prefix and checking the
 * broadcasts, the current playlist and the status read back from storage. A save and load round
 * trip, the failing outcomes of load and save, expanding a playlist from the app's resource
 * arrays, a cancel, and the status helpers are each covered. Action, broadcast and extra names are
 * spelled out here as strings, so a rename in PlaylistManager must be mirrored.
 */
package com.melnolia.sirensound.loudsiren.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest extends AndroidHost {
  private static final String PREFIX = PlaylistManager.getPrefix();
  private static final String EXTRA = "com.melnolia.sirensound.loudsiren.ringtone.PlaylistManager.extra.";
  private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String ERROR = PREFIX + "broadcast.ERROR";

  @Before
  public void start() {
    listen(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
  }

  /**
   * The explicit class makes startService reach PlaylistManager whatever the action.
   */
  private Intent action(String name) {
    return new Intent(PREFIX + "action." + name).setClass(app,
        PlaylistManager.class);
  }

  /**
   * The four extras name the resource arrays of track files, titles, descriptions and types.
   */
  private Intent expand() {
    return action("EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
  }

  /** Starts the playlist service as the app does and runs the recorded start. */
  private void run(Intent intent) throws Exception {
    // Cleared first so last() sees only this run's broadcasts.
    broadcasts.clear();
    app.startService(intent);
    runStartedServices();
  }

  /**
   * The same names serve as files, titles, descriptions and types; with no names the playlist has
   * no entries.
   */
  private static Playlist playlist(String id, String... files) {
    return new Playlist.PlaylistExpander(id, new ArrayList<>())
        .expand(files, files, files, files).build();
  }

  private PlaylistStatus status() {
    return PlaylistManager.readStatus(app);
  }

  @Test
  public void aSavedPlaylistIsLoadedBack() throws Exception {
    Playlist saved = playlist("favourites", "police_siren.mp3", "fire_alarm.mp3");
    PlaylistManager.setCurrentPlaylist(saved);
    run(action("SAVE").putExtra(EXTRA + "FILENAME", "favourites.list"));
    assertNotNull(last(SAVED));
    assertEquals(PlaylistStatus.SAVED, status());

    // Clearing the current playlist makes the load build it from the file alone; it must then also
    // become AudioService's playlist and leave status FRESH.
    PlaylistManager.setCurrentPlaylist(null);
    run(PlaylistManager.createLoadIntent(app, "favourites.list"));
    assertEquals("favourites", last(LOADED).getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals("favourites.list", last(LOADED).getStringExtra(EXTRA + "FILENAME"));
    Playlist loaded = PlaylistManager.getCurrentPlaylist();
    assertEquals(saved.entries, loaded.entries);
    assertSame(loaded, AudioService.playlist);
    assertEquals(PlaylistStatus.FRESH, status());
  }

  @Test
  public void failedLoadsAndSavesReportTheirStatus() throws Exception {
    // A missing file reports NOT_FOUND on NOT_LOADED, an empty file name ERROR_LOADING on ERROR.
    run(PlaylistManager.createLoadIntent(app, "none.list"));
    assertEquals("NOT_FOUND", last(NOT_LOADED).getStringExtra(EXTRA + "STATUS"));

    run(PlaylistManager.createLoadIntent(app, ""));
    assertEquals("ERROR_LOADING", last(ERROR).getStringExtra(EXTRA + "STATUS"));

    run(action("SAVE").putExtra(EXTRA + "FILENAME", "none.list"));
    assertEquals("ERROR_SAVING", last(ERROR).getStringExtra(EXTRA + "STATUS"));

    PlaylistManager.setCurrentPlaylist(playlist("old"));
    run(action("SAVE").putExtra(EXTRA + "FILENAME", "old.list"));
    // Sleeping 5 ms makes the saved file older than the 1 ms maximum age, so the load reports
    // STALE.
    Thread.sleep(5);
    run(PlaylistManager.createLoadIntent(app, "old.list")
        .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
    assertEquals("STALE", last(NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void expandingAddsTheAppsTracksAndSavesThem() throws Exception {
    // This first EXPAND runs before this test sets a current playlist and must report
    // ERROR_EXPANDING.
    run(expand());
    assertEquals("ERROR_EXPANDING", last(ERROR).getStringExtra(EXTRA + "STATUS"));

    Playlist current = playlist("all", "own.mp3");
    PlaylistManager.setCurrentPlaylist(current);
    run(expand().putExtra(EXTRA + "FILENAME", "all.list")
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    assertEquals("all", last(EXPANDED).getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertNotNull(last(SAVED));
    Playlist expanded = PlaylistManager.getCurrentPlaylist();
    String[] titles = app.getResources().getStringArray(R.array.track_titles);
    // One own entry plus one per title, e.g. 1 + 5 = 6 for five titles; index 1 holding the first
    // title shows the app's tracks follow existing entries.
    assertEquals(1 + titles.length, expanded.entries.size());
    assertEquals(titles[0], expanded.entries.get(1).get(Playlist.TITLE));
    assertSame(expanded, AudioService.playlist);

    // Loading the saved file back shows that SAVE_AFTER_EXPANDING wrote the expanded entries.
    run(PlaylistManager.createLoadIntent(app, "all.list"));
    assertEquals(expanded.entries,
        PlaylistManager.getCurrentPlaylist().entries);
  }

  @Test
  public void afterCancelTheServiceLoadsAndExpandsNothing() {
    // The CANCEL start runs on the service's own worker thread and does nothing there.
    PlaylistManager manager = Robolectric.buildIntentService(
        PlaylistManager.class, action("CANCEL")).create().get();
    // CANCEL is handed straight to onStartCommand, and the later onHandleIntent calls run on the
    // test thread, so the load and the expand both meet an already cancelled service.
    manager.onStartCommand(action("CANCEL"), 0, 1);
    manager.onHandleIntent(
        PlaylistManager.createLoadIntent(app, "any.list"));
    assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

    PlaylistManager.setCurrentPlaylist(playlist("any"));
    manager.onHandleIntent(expand());
    idle();
    // The cancelled expansion's status is taken from the second recorded broadcast, so the order
    // of broadcasts in this test matters.
    assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
    assertNull(last(EXPANDED));
  }

  @Test
  public void theStatusReadersFollowTheStoredStatus() {
    for (PlaylistStatus stored : PlaylistStatus.values()) {
      // commit writes synchronously, so readStatus sees each stored value at once.
      app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit()
          .putString("STATUS", stored.name()).commit();
      assertEquals(stored, status());
      assertEquals(stored == PlaylistStatus.EXPANDING,
          PlaylistManager.isExpanding(app));
      assertEquals(stored == PlaylistStatus.LOADING || stored == PlaylistStatus.EXPANDING,
          PlaylistManager.isLoadingOrExpanding(app));
      assertEquals(stored == PlaylistStatus.SAVING || stored == PlaylistStatus.EXPANDING,
          PlaylistManager.isSavingOrExpanding(app));
    }
  }
}
