package com.draderen.iualbumoffline;

final class Audio472455_ShowTrackInfoRunnable implements Runnable {

    Audio472455_ShowTrackInfoRunnable(Audio472455 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same as the album-info callback with no album info, except that resetLookupState runs
        // before the dialog fields are set.
        activity.removeDialog(3);
        Audio472455.clearTrackInfo(activity);
        Audio472455.resetLookupState(activity);
        activity.dialogTitle = item.title;
        activity.dialogArtist = "";
        activity.dialogAlbum = "";
        activity.dialogYear = "";
        activity.dialogComment = "";
        activity.dialogFileName = item.fileName;
        Audio472455.updateTrackViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    private final Audio472455 activity;
    private final AudioItem item;
}
