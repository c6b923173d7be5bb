package com.draderen.iualbumoffline;

/**
 * Told by the playlist managers of each playlist loaded or expanded; keeps the one it was given
 * last. It plays nothing.
 */
public final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
