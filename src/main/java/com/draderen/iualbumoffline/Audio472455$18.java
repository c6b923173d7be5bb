package com.draderen.iualbumoffline;

final class Audio472455$18 implements Runnable {

    Audio472455$18(Audio472455 audio472455, AudioItem audioitem) {
        activity = audio472455;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same as the album-info callback with no album info, except that access$5500 runs before
        // the dialog fields are set.
        activity.removeDialog(3);
        Audio472455.access$5300(activity);
        Audio472455.access$5500(activity);
        activity.dialogTitle = item.title;
        activity.dialogArtist = "";
        activity.dialogAlbum = "";
        activity.dialogYear = "";
        activity.dialogComment = "";
        activity.dialogFileName = item.fileName;
        Audio472455.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    private final Audio472455 activity;
    private final AudioItem item;
}
