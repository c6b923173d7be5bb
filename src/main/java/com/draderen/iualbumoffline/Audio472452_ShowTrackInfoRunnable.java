package com.draderen.iualbumoffline;

/**
 * Same outcome as a null album result, used when no lookup data comes back. The lookup state
 * is reset before the fields are filled.
 */
final class Audio472452_ShowTrackInfoRunnable implements Runnable {
    final Audio472452 audio;
    final AudioItem item;

    Audio472452_ShowTrackInfoRunnable(Audio472452 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio472452.clearTrackInfo(this.audio);
        Audio472452.resetLookupState(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoAlbum = "";
        this.audio.infoArtist = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoFileName = this.item.fileName;
        Audio472452.updateTrackViews(this.audio);
        this.audio.infoReady = true;
        this.audio.showDialog(2);
    }
}
