package com.draderen.iualbumoffline;

/**
 * Bound to one activity and one item. Track info is forwarded through access$3300.
 */
final class Audio472455$16 implements MusicLookup.MusicLookupListener {

    Audio472455$16(Audio472455 audio472455, AudioItem audioitem) {
        activity = audio472455;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        Audio472455.access$3300(activity, item, trackinfo);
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
