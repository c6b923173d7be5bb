package com.draderen.iualbumoffline;

final class Audio472455$17
    implements AlbumInfoCallback
{

    Audio472455$17(Audio472455 audio472455, AudioItem audioitem)
    {
        activity = audio472455;
        item = audioitem;
    }

    private final Audio472455 activity;
    private final AudioItem item;

    @Override
    public final void onAlbumInfo(AlbumInfo albuminfo)
    {
        // Dialog 3 is removed before dialog 2 is filled and shown.
        activity.removeDialog(3);
        Audio472455.access$5300(activity);
        activity.dialogTitle = item.title;
        // A null albuminfo gives empty strings, so no field keeps values from an earlier track.
        if (albuminfo != null)
        {
            activity.dialogArtist = albuminfo.artist;
            activity.dialogAlbum = albuminfo.album;
            activity.dialogYear = albuminfo.year;
        } else
        {
            activity.dialogArtist = "";
            activity.dialogAlbum = "";
            activity.dialogYear = "";
        }
        activity.dialogComment = "";
        activity.dialogFileName = item.fileName;
        Audio472455.access$5100(activity);
        // Set before showDialog(2). The comment field is always cleared.
        activity.showingTrackInfo = true;
        Audio472455.access$5500(activity);
        activity.showDialog(2);
    }

}
