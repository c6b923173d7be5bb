package com.draderen.iualbumoffline;

/**
 * A track as the music-information service knows it: what the album lookup needs.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;

    TrackInfo(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }
}
