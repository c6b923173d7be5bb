package com.draderen.iualbumoffline;

final class TrackInfoResultCallback implements AlbumInfoCallback {
    final Audio472457 owner;
    final com.draderen.iualbumoffline.AudioItem item;

    TrackInfoResultCallback(Audio472457 audio, AudioItem itm1) {
        super();
        this.owner = audio;
        this.item = itm1;
    }

    @Override
    public final void onAlbumInfo(AlbumInfo info) {
        this.owner.removeDialog(3);
        Audio472457.access$5300(this.owner);
        this.owner.infoTitle = this.item.title;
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
        Audio472457.access$5100(this.owner);
        // trackInfoLoaded is set before access$5500 here, whereas ShowTrackInfoRunnable calls
        // access$5500 before filling the fields.
        this.owner.trackInfoLoaded = true;
        Audio472457.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
