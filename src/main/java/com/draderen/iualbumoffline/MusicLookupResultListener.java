/*
 * Forwards a MusicLookup callback to an Audio472457 instance: track info goes to its static
 * applyTrackInfo. Errors with codes -1 or -3 store their message on the owner.
 */
package com.draderen.iualbumoffline;

/**
 * Passes lookup results to Audio472457.applyTrackInfo together with the item given at construction.
 */
final class MusicLookupResultListener implements MusicLookup.MusicLookupListener {
    final Audio472457 owner;
    final AudioItem item;

    MusicLookupResultListener(Audio472457 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        Audio472457.applyTrackInfo(this.owner, this.item, result);
    }

    @Override
    public final void onError(String s, int i) {
        // Any other code is dropped without touching lookupErrorMessage, so an earlier message
        // stays in place.
        switch(i) {
            default: 
                return;

            case -1: 
                this.owner.lookupErrorMessage = s;
                break;

            case -3: 
                this.owner.lookupErrorMessage = s;
                break;
        }
    }
}
