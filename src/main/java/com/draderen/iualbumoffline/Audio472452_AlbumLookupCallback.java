/*
 * Handles the album lookup result for one item on the Audio472452 activity. It removes dialog 3,
 * resets the info fields, fills them from the item and the result, refreshes the views and shows
 * dialog 2.
 */
package com.draderen.iualbumoffline;

final class Audio472452_AlbumLookupCallback implements AlbumInfoCallback {
    final Audio472452 audio;
    final AudioItem item;

    Audio472452_AlbumLookupCallback(Audio472452 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onAlbumInfo(AlbumInfo albumInfo) {
        this.audio.removeDialog(3);
        Audio472452.clearTrackInfo(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null result still shows the dialog, with album, artist and genre set to empty strings
        // rather than null.
        if(albumInfo != null) {
            this.audio.infoAlbum = albumInfo.album;
            this.audio.infoArtist = albumInfo.artist;
            this.audio.infoGenre = albumInfo.genre;
        } else {
            this.audio.infoAlbum = "";
            this.audio.infoArtist = "";
            this.audio.infoGenre = "";
        }

        this.audio.infoComment = "";
        this.audio.infoFileName = this.item.fileName;
        Audio472452.updateTrackViews(this.audio);
        this.audio.infoReady = true;
        // The lookup state is reset after infoReady is set here, but before the fields are filled
        // in the no-result runnable.
        Audio472452.resetLookupState(this.audio);
        this.audio.showDialog(2);
    }
}
