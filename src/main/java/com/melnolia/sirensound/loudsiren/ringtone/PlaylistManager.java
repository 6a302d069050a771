/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action, and reports each outcome as a LocalBroadcastManager
 * broadcast. Each handled action records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so the static helpers can answer from any ContextWrapper even when no
 * service instance exists. A successful load or expansion becomes the static current playlist, and
 * expansion works on that playlist, so a load or setCurrentPlaylist must come first. Cancel
 * requests are caught in onStartCommand on the main thread, which sets flags that the worker
 * checks after each long step.
 */
package com.melnolia.sirensound.loudsiren.ringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
  /**
   * Action names pick the branch in onHandleIntent; ACTION_CANCEL does its work in onStartCommand
   * instead.
   */
  private static final String ACTION_LOAD =
      "com.melnolia.sirensound.loudsiren.ringtone.Audioplayer_1589393975_2def76f07f.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND =
      "com.melnolia.sirensound.loudsiren.ringtone.Audioplayer_1589393975_2def76f07f.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE =
      "com.melnolia.sirensound.loudsiren.ringtone.Audioplayer_1589393975_2def76f07f.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL =
      "com.melnolia.sirensound.loudsiren.ringtone.Audioplayer_1589393975_2def76f07f.PlaylistManager.action.CANCEL";

  /**
   * Broadcast names for local receivers; the not-loaded and error broadcasts also carry the
   * current status name under EXTRA_STATUS.
   */
  private static final String BROADCAST_PLAYLIST_LOADED =
      "com.melnolia.sirensound.loudsiren.ringtone.Audioplayer_1589393975_2def76f07f.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.melnolia.sirensound.loudsiren.ringtone.Audioplayer_1589393975_2def76f07f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.melnolia.sirensound.loudsiren.ringtone.Audioplayer_1589393975_2def76f07f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      "com.melnolia.sirensound.loudsiren.ringtone.Audioplayer_1589393975_2def76f07f.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
      "com.melnolia.sirensound.loudsiren.ringtone.Audioplayer_1589393975_2def76f07f.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME =
      "com.melnolia.sirensound.loudsiren.ringtone.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.melnolia.sirensound.loudsiren.ringtone.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS =
      "com.melnolia.sirensound.loudsiren.ringtone.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
      "com.melnolia.sirensound.loudsiren.ringtone.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * The four resource id extras name string-array resources read during expansion; a missing extra
   * reads as 0.
   */
  private static final String EXTRA_FILES_RES_ID =
      "com.melnolia.sirensound.loudsiren.ringtone.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.melnolia.sirensound.loudsiren.ringtone.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.melnolia.sirensound.loudsiren.ringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.melnolia.sirensound.loudsiren.ringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.melnolia.sirensound.loudsiren.ringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Preferences file that holds only the status, under PREFS_PLAYLIST_STATUS.
   */
  private static final String PREFS_NAME =
      "com.melnolia.sirensound.loudsiren.ringtone.Audioplayer_1589393975_2def76f07f.PlaylistManager";
  private static final String PREFS_PLAYLIST_STATUS = "STATUS";

  private LocalBroadcastManager broadcastManager;
  /**
   * Static so the playlist outlives each service instance, which IntentService destroys once its
   * queue is empty.
   */
  private static Playlist currentPlaylist;

  public PlaylistManager() {
    super("PlaylistManager");
  }

  /**
   * Loads the playlist handled by this class into memory, if it can be loaded
   * before the given max age in milliseconds expires, or if that max age is
   * set to 0.
   *
   * @param context Context to associate the Intent with.
   * @param filename Name of the file that stores the playlist.
   * @return An Intent that can be used to start the service that executes this
   * method.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    // A max age of 0 makes loadPlaylist skip the staleness check, so the stored file is used
    // however old it is.
    Intent intent = new Intent(ACTION_LOAD, null, context,
        PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when loading is cancelled, fails, is stale, finds no file or hits an IOException.
   * On cancel or failure it sets no status, so LOADING remains for onHandleIntent to replace or
   * report.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    Playlist playlist = null;
    // Kept in a field rather than a local so onStartCommand or onDestroy can mark this load
    // CANCELLED while it runs.
    playlistCache = new Playlist.PlaylistCache();

    if (playlistCache != null) {
      try {
        // Get the milliseconds since January 1, 1970, 00:00:00 GMT.
        long currentTimeMillis = System.currentTimeMillis();
        playlistCache.load(this, filename);

        boolean cancelledOrFailed = playlistCache.isCancelled() ||
            playlistCache.state == Playlist.PlaylistCache.CacheState.FAILED;
        if (cancelledOrFailed) {
          // Loading was cancelled or did not finish.
          playlist = null;
        } else {
          // Example: with the 86400000 ms default and a timestamp 90000000 ms old, elapsed exceeds
          // the limit and the playlist is STALE; a timestamp later than the current clock gives a
          // negative elapsed and also counts as stale.
          long elapsedMillis = currentTimeMillis - playlistCache.timestamp;
          if (maxAgeMillis > 0 && (elapsedMillis < 0 ||
              elapsedMillis > maxAgeMillis)) {
            // Playlist is stale.
            playlist = null;
            setStatus(PlaylistStatus.STALE);
          } else {
            // Playlist is fresh, actually use it.
            playlist = new Playlist(playlistCache, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before onHandleIntent checks for
            // cancellation and makes it current.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        // A missing file is not an error broadcast; the null result leads onHandleIntent to send
        // PLAYLIST_NOT_LOADED carrying NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * A null playlist or a null or empty filename falls straight through to ERROR_SAVING. Success
   * returns early, so the trailing error path runs only for bad input or an IOException.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // Stored in playlistCache like a load, which is why onDestroy leaves the cache alone while
      // the status is SAVING.
      playlistCache = new Playlist.PlaylistCache(playlist);

      if (playlistCache != null) {
        try {
          playlistCache.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The status extra comes from the status field, so callers set the error status before calling;
   * filename and id extras are added only when non-null.
   */
  private void broadcastError(final String filename,
      final String currentPlaylistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (currentPlaylistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistSaved(final String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Volatile because the worker thread and the main thread (onStartCommand, onDestroy) both read
   * and write these fields.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistCache playlistCache;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a cancel request and never cleared in this class, so later loads and expansions
   * handled by the same instance report cancellation.
   */
  private volatile boolean cancelled;

  private void saveStatus(final String key,
      final PlaylistStatus status) {
    // commit writes synchronously, so readStatus in another component sees the new value as soon
    // as setStatus returns.
    SharedPreferences settings = getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Updates the field first, which broadcastError and the not-loaded broadcast read for
   * EXTRA_STATUS.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    saveStatus(PREFS_PLAYLIST_STATUS, status);
  }

  /**
   * Reads the persisted value, so it reflects the last status written by any instance, even a
   * destroyed one; a missing key gives UNKNOWN, and a stored name that is not a PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME,
        Context.MODE_PRIVATE);
    if (settings != null && settings.contains(PREFS_PLAYLIST_STATUS)) {
      status = PlaylistStatus.valueOf(settings.getString(
          PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Checks if the playlist is loading or expanding.
   *
   * @param contextWrapper Context whose shared preferences hold the status.
   * @return True if its loading or expanding.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
  }

  /**
   * Checks if the playlist is saving or expanding.
   *
   * @param contextWrapper Context whose shared preferences hold the status.
   * @return True if its saving or expanding.
   */
  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Also set by successful load and expand handling, so a caller's value is replaced by the next
   * successful result.
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Created here, so every broadcast helper depends on onCreate having run first, which holds
    // for onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel a running load unless a save is in progress.
    if (status != PlaylistStatus.SAVING && playlistCache != null &&
        (playlistCache.state == Playlist.PlaylistCache.CacheState.PENDING ||
        playlistCache.state == Playlist.PlaylistCache.CacheState.RUNNING)) {
      playlistCache.state = Playlist.PlaylistCache.CacheState.CANCELLED;
    }

    // An expansion still pending or running is cancelled, regardless of the status.
    if (expander != null && (expander.state ==
        Playlist.PlaylistExpander.ExpanderState.PENDING ||
        expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The 86400000 ms default, 24 hours, applies only when the extra is absent;
        // createLoadIntent always supplies 0.
        final long maxAgeMillis = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS,
            86400000L);

        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

          // Checked after loading returns because a cancel may arrive on the main thread
          // meanwhile; an expander cancelled earlier on this instance also counts.
          if (cancelled || (playlistCache != null &&
              playlistCache.isCancelled()) || (expander != null &&
              expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {

            // A null playlist here means the status is STALE, NOT_FOUND, ERROR_LOADING, or still
            // LOADING when the cache failed without cancellation.
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            } else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist currentPlaylist = getCurrentPlaylist();
        if (currentPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          final String currentPlaylistId = currentPlaylist.id;
          // Callers must supply all four ids, since getStringArray throws
          // Resources.NotFoundException for an id that does not exist, such as the default 0.
          final int filesArrayId = intent.getIntExtra(
              EXTRA_FILES_RES_ID, 0);
          final int titlesArrayId = intent.getIntExtra(
              EXTRA_TITLES_RES_ID, 0);
          final int descriptionsArrayId = intent.getIntExtra(
              EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesArrayId = intent.getIntExtra(
              EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(
              EXTRA_FILENAME);
          // A null filename with the flag set still yields true, because only the empty string is
          // excluded; savePlaylist then rejects it and reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist expandedPlaylist = null;

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
          } else if (currentPlaylist != null) {
            Resources resources = this.getResources();
            if (resources != null) {
              // Kept in a field so a cancel in onStartCommand or onDestroy can reach the running
              // expansion.
              expander = new Playlist.PlaylistExpander(
                  currentPlaylist.id, currentPlaylist.entries);

              if (expander != null) {
                String[] files = resources.getStringArray(filesArrayId);
                String[] names = resources.getStringArray(titlesArrayId);
                String[] descriptions = resources.getStringArray(descriptionsArrayId);
                String[] trackTypes = resources.getStringArray(trackTypesArrayId);

                // Copies these values from the current playlist so the expanded playlist keeps
                // them.
                expander.settings = currentPlaylist.settings;
                expander.options = currentPlaylist.options;
                expander.metadata = currentPlaylist.metadata;
                expander.extras = currentPlaylist.extras;

                expandedPlaylist = expander.expand(files, names, descriptions, trackTypes).build();
              }
            }
          }

          // Cancellation during expansion takes precedence even when a playlist was built, so it
          // is neither made current nor saved.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
          } else {
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);

              // AudioService gets the expanded playlist, which becomes current just below.
              AudioService.onPlaylistExpanded(expandedPlaylist);
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Made current before the broadcast so receivers that call getCurrentPlaylist see
              // the expanded playlist.
              setCurrentPlaylist(expandedPlaylist);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                  expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);

              // Saving follows the EXPANDED broadcast, so the status moves on to SAVING and then
              // SAVED or ERROR_SAVING.
              if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, currentPlaylistId);
            }
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
        Playlist playlist = getCurrentPlaylist();
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand(final Intent intent,
      final int flags, final int startId) {
    // Runs on the main thread, so a cancel takes effect while the worker is busy; the cancel
    // intent still goes to super and is queued, where onHandleIntent does nothing with it.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistCache != null) {
          playlistCache.state = Playlist.PlaylistCache.CacheState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Matches the start of every action and broadcast name, letting callers build or filter them;
   * the extra keys and the preferences name do not start with it.
   */
  public static String getPrefix() {
    return "com.melnolia.sirensound.loudsiren.ringtone.Audioplayer_1589393975_2def76f07f.PlaylistManager.";
  }
}
