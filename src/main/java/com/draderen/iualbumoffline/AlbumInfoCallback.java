package com.draderen.iualbumoffline;

/**
 * Gets the result of an album lookup on the main thread; null when the lookup failed.
 */
interface AlbumInfoCallback {
    void onAlbumInfo(AlbumInfo albumInfo);
}
