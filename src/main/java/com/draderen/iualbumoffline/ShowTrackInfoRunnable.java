/*
 * Runnable that dismisses dialog 3 on the owning screen, fills the track fields from the item
 * alone (title and file name, with artist, album, genre and comment set empty), refreshes the
 * views and opens dialog 2.
 */
package com.draderen.iualbumoffline;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio472457 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio472457 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio472457.clearTrackInfo(this.owner);
        Audio472457.resetLookupState(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.fileName;
        Audio472457.updateTrackViews(this.owner);
        // Set after updateTrackViews and before showDialog(2), so the flag is already true when
        // dialog 2 is requested.
        this.owner.trackInfoLoaded = true;
        this.owner.showDialog(2);
    }
}
