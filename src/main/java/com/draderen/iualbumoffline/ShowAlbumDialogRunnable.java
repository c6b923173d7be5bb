/*
 * Shows dialog 2 for one AudioItem without lookup data. It removes dialog 3 and resets lookup
 * state before the fields are filled. Only title and file name are set, with artist, album, year
 * and genre left empty.
 */
package com.draderen.iualbumoffline;

final class ShowAlbumDialogRunnable
implements Runnable {
    final Audio472461 audio;
    final AudioItem item;

    ShowAlbumDialogRunnable(Audio472461 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio472461.clearTrackInfo(this.audio);
        Audio472461.resetLookupState(this.audio);
        this.audio.editTitle = this.item.title;
        this.audio.editArtist = "";
        this.audio.editAlbum = "";
        this.audio.editYear = "";
        this.audio.editGenre = "";
        this.audio.editFileName = this.item.fileName;
        Audio472461.applyEditFields(this.audio);
        this.audio.editing = true;
        this.audio.showDialog(2);
    }
}
