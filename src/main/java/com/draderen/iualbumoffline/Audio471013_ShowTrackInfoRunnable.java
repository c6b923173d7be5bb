package com.draderen.iualbumoffline;

/**
 * Same outcome as a null album result, used when no lookup data comes back. The lookup state
 * is reset before the fields are filled.
 */
final class Audio471013_ShowTrackInfoRunnable implements Runnable {
    final Audio471013 audio;
    final AudioItem item;

    Audio471013_ShowTrackInfoRunnable(Audio471013 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio471013.clearTrackInfo(this.audio);
        Audio471013.resetLookupState(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoAlbum = "";
        this.audio.infoArtist = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoFileName = this.item.fileName;
        Audio471013.updateTrackViews(this.audio);
        this.audio.infoReady = true;
        this.audio.showDialog(2);
    }
}
