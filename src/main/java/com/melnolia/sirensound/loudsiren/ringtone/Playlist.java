package com.melnolia.sirensound.loudsiren.ringtone;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A playlist: its id, its entries (one map of FILE, TITLE, DESCRIPTION and TRACK_TYPE a track)
 * and its settings, options, metadata and extras. Serializable, so a playlist file stores it whole.
 */
public class Playlist implements Serializable {
  static final String FILE = "file";
  static final String TITLE = "title";
  static final String DESCRIPTION = "description";
  static final String TRACK_TYPE = "trackType";

  final String id;
  final ArrayList<HashMap<String, String>> entries;
  final HashMap<String, String> settings;
  final HashMap<String, String> options;
  final HashMap<String, String> metadata;
  final HashMap<String, String> extras;

  private Playlist(final String id, final ArrayList<HashMap<String, String>> entries,
      final HashMap<String, String> settings, final HashMap<String, String> options,
      final HashMap<String, String> metadata, final HashMap<String, String> extras) {
    this.id = id;
    this.entries = entries;
    this.settings = settings;
    this.options = options;
    this.metadata = metadata;
    this.extras = extras;
  }

  /**
   * The playlist that the cache has loaded.
   */
  Playlist(final PlaylistCache cache, final Context context) {
    this(cache.playlist.id, cache.playlist.entries, cache.playlist.settings,
        cache.playlist.options, cache.playlist.metadata, cache.playlist.extras);
  }

  /**
   * A playlist file: the time it was written, then the playlist.
   */
  static class PlaylistCache {
    enum CacheState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

    volatile CacheState state = CacheState.PENDING;
    long timestamp;
    private Playlist playlist;

    PlaylistCache() {
    }

    PlaylistCache(final Playlist playlist) {
      this.playlist = playlist;
    }

    /**
     * Reads the app's file of that name. A missing file throws FileNotFoundException; content that
     * is no playlist leaves the state FAILED.
     */
    void load(final Context context, final String filename) throws IOException {
      if (isCancelled()) {
        return;
      }
      state = CacheState.RUNNING;
      try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
        timestamp = in.readLong();
        playlist = (Playlist) in.readObject();
        finish();
      } catch (ClassNotFoundException | ClassCastException e) {
        state = CacheState.FAILED;
      }
    }

    void save(final Context context, final String filename) throws IOException {
      state = CacheState.RUNNING;
      timestamp = System.currentTimeMillis();
      try (ObjectOutputStream out = new ObjectOutputStream(
          context.openFileOutput(filename, Context.MODE_PRIVATE))) {
        out.writeLong(timestamp);
        out.writeObject(playlist);
      }
      finish();
    }

    private void finish() {
      if (!isCancelled()) {
        state = CacheState.DONE;
      }
    }

    boolean isCancelled() {
      return state == CacheState.CANCELLED;
    }
  }

  /**
   * Builds a playlist from another one's id and entries with one more entry for each track
   * expanded into it.
   */
  static class PlaylistExpander {
    enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

    volatile ExpanderState state = ExpanderState.PENDING;
    HashMap<String, String> settings;
    HashMap<String, String> options;
    HashMap<String, String> metadata;
    HashMap<String, String> extras;
    private final String id;
    private final ArrayList<HashMap<String, String>> entries;

    PlaylistExpander(final String id, final List<HashMap<String, String>> entries) {
      this.id = id;
      this.entries = new ArrayList<>(entries);
    }

    /**
     * Adds the i-th file, name, description and track type as one entry, for each file, until
     * cancelled.
     */
    PlaylistExpander expand(final String[] files, final String[] names,
        final String[] descriptions, final String[] trackTypes) {
      if (!isCancelled()) {
        state = ExpanderState.RUNNING;
      }
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        HashMap<String, String> entry = new HashMap<>();
        entry.put(FILE, files[i]);
        entry.put(TITLE, names[i]);
        entry.put(DESCRIPTION, descriptions[i]);
        entry.put(TRACK_TYPE, trackTypes[i]);
        entries.add(entry);
      }
      if (!isCancelled()) {
        state = ExpanderState.DONE;
      }
      return this;
    }

    Playlist build() {
      return new Playlist(id, entries, settings, options, metadata, extras);
    }

    void cancel() {
      state = ExpanderState.CANCELLED;
    }

    boolean isCancelled() {
      return state == ExpanderState.CANCELLED;
    }
  }
}
