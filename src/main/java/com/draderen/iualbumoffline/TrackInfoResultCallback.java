/*
 * Receives the album lookup's answer for one tapped item and shows it in dialog 2 on the owner.
 * Title and file name always come from the item, and artist, album and genre come from the answer.
 * A null answer leaves those three empty, which AlbumScreensTest expects as a title-and-file
 * dialog when the album is unknown.
 */
package com.draderen.iualbumoffline;

final class TrackInfoResultCallback implements AlbumInfoCallback {
    final Audio472457 owner;
    final AudioItem item;

    TrackInfoResultCallback(Audio472457 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onAlbumInfo(AlbumInfo info) {
        this.owner.removeDialog(3);
        Audio472457.clearTrackInfo(this.owner);
        this.owner.infoTitle = this.item.title;
        // A null answer still opens the dialog rather than a toast, with only the item's own
        // fields shown.
        if(info != null) {
            this.owner.infoArtist = info.artist;
            this.owner.infoAlbum = info.album;
            this.owner.infoGenre = info.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.fileName;
        Audio472457.updateTrackViews(this.owner);
        // trackInfoLoaded is set before resetLookupState here, whereas ShowTrackInfoRunnable calls
        // resetLookupState before filling the fields.
        this.owner.trackInfoLoaded = true;
        Audio472457.resetLookupState(this.owner);
        this.owner.showDialog(2);
    }
}
