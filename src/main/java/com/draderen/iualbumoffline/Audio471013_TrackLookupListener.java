/*
 * Passes a track lookup result for one item to Audio471013.applyTrackInfo and keeps selected error
 * messages in lookupMessage.
 */
package com.draderen.iualbumoffline;

final class Audio471013_TrackLookupListener implements MusicLookup.MusicLookupListener {
    final Audio471013 audio;
    final AudioItem item;

    Audio471013_TrackLookupListener(Audio471013 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audio471013.applyTrackInfo(this.audio, this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 are kept. Other errors are dropped, and a kept message replaces any
        // earlier one.
        if(code == -3 || code == -1) {
            this.audio.lookupMessage = message;
        }
    }
}
