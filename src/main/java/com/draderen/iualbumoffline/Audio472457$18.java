package com.draderen.iualbumoffline;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio472457 owner;
    final com.draderen.iualbumoffline.AudioItem item;

    ShowTrackInfoRunnable(Audio472457 audio, AudioItem itm1) {
        super();
        this.owner = audio;
        this.item = itm1;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio472457.access$5300(this.owner);
        Audio472457.access$5500(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.fileName;
        Audio472457.access$5100(this.owner);
        this.owner.trackInfoLoaded = true;
        this.owner.showDialog(2);
    }
}
