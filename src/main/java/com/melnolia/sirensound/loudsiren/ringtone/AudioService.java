package com.melnolia.sirensound.loudsiren.ringtone;

/**
 * The player's side of the playlist service: it keeps the playlist that the player is given. The
 * player itself is not part of this code.
 */
public final class AudioService {
  static volatile Playlist playlist;

  static void onPlaylistLoaded(final Playlist loaded) {
    playlist = loaded;
  }

  static void onPlaylistExpanded(final Playlist expanded) {
    playlist = expanded;
  }
}
