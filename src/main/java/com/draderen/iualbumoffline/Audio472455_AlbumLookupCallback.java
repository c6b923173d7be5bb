/*
 * Receives the album lookup result for one audio item and turns it into the activity's track-info
 * dialog: it removes dialog 3, clears and refills the dialog fields from the item and the album
 * info, refreshes the track views, then shows dialog 2.
 */
package com.draderen.iualbumoffline;

final class Audio472455_AlbumLookupCallback
    implements AlbumInfoCallback
{

    Audio472455_AlbumLookupCallback(Audio472455 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    private final Audio472455 activity;
    private final AudioItem item;

    @Override
    public final void onAlbumInfo(AlbumInfo albumInfo)
    {
        activity.removeDialog(3);
        Audio472455.clearTrackInfo(activity);
        activity.dialogTitle = item.title;
        // A null albumInfo gives empty strings, so no field keeps values from an earlier track.
        if (albumInfo != null)
        {
            activity.dialogArtist = albumInfo.artist;
            activity.dialogAlbum = albumInfo.album;
            activity.dialogYear = albumInfo.year;
        } else
        {
            activity.dialogArtist = "";
            activity.dialogAlbum = "";
            activity.dialogYear = "";
        }
        activity.dialogComment = "";
        activity.dialogFileName = item.fileName;
        // The views are refreshed only after every dialog field is set, so they show this item's
        // values.
        Audio472455.updateTrackViews(activity);
        activity.showingTrackInfo = true;
        Audio472455.resetLookupState(activity);
        activity.showDialog(2);
    }

}
