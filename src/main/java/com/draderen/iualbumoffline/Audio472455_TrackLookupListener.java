package com.draderen.iualbumoffline;

/**
 * Bound to one activity and one item. Track info is forwarded through applyTrackInfo.
 */
final class Audio472455_TrackLookupListener implements MusicLookup.MusicLookupListener {

    Audio472455_TrackLookupListener(Audio472455 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audio472455.applyTrackInfo(activity, item, trackInfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only the error codes -3 and -1 keep their message.
        if(i == -3 || i == -1)
        {
            activity.trackInfoError = s;
            return;
        } else
        {
            return;
        }
    }

    private final Audio472455 activity;
    private final AudioItem item;
}
