/*
 * Passes lookup results for one AudioItem on to Audio472461. Track info goes to handleTrackInfo
 * together with the item, and some error messages are stored in lookupError.
 */
package com.draderen.iualbumoffline;

final class TrackLookupListener
implements MusicLookup.MusicLookupListener {
    final Audio472461 audio;
    final AudioItem item;

    TrackLookupListener(Audio472461 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audio472461.handleTrackInfo(this.audio, this.item, trackInfo);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only the messages of error codes -1 and -3 are kept.
        switch (errorCode) {
            // Any other code, for example -2, returns here and leaves lookupError unchanged.
            default: {
                return;
            }
            case -1: 
            case -3: 
        }
        this.audio.lookupError = errorMessage;
    }
}
