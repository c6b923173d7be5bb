/*
 * Handles an album lookup result for one AudioItem. It removes dialog 3 and fills the edit fields
 * with the item's title and file name, plus artist, album and year when an AlbumInfo arrived. It
 * then applies the fields, sets editing and shows dialog 2.
 */
package com.draderen.iualbumoffline;

final class AlbumLookupCallback
implements AlbumInfoCallback {
    final Audio472461 audio;
    final AudioItem item;

    AlbumLookupCallback(Audio472461 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onAlbumInfo(AlbumInfo albumInfo) {
        this.audio.removeDialog(3);
        Audio472461.clearTrackInfo(this.audio);
        this.audio.editTitle = this.item.title;
        // A null result leaves artist, album and year empty rather than keeping earlier values.
        if (albumInfo != null) {
            this.audio.editArtist = albumInfo.artist;
            this.audio.editAlbum = albumInfo.album;
            this.audio.editYear = albumInfo.year;
        } else {
            this.audio.editArtist = "";
            this.audio.editAlbum = "";
            this.audio.editYear = "";
        }
        this.audio.editGenre = "";
        this.audio.editFileName = this.item.fileName;
        Audio472461.applyEditFields(this.audio);
        this.audio.editing = true;
        Audio472461.resetLookupState(this.audio);
        this.audio.showDialog(2);
    }
}
