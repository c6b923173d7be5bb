package com.draderen.iualbumoffline;

/**
 * An album as the music-information service knows it.
 */
final class AlbumInfo {
    final String artist;
    final String album;
    final String year;
    final String genre;

    AlbumInfo(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
