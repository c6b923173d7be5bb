/*
 * Passes a lookup result for one item to Audio472459.applyTrackInfo; on error it keeps the message
 * only for codes -3 and -1 and ignores every other code.
 */
package com.draderen.iualbumoffline;

final class Audio472459_TrackLookupListener implements MusicLookup.MusicLookupListener {
	final Audio472459 audio;
	final AudioItem item;

	Audio472459_TrackLookupListener(Audio472459 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		Audio472459.applyTrackInfo(audio, item, result);
	}

	@Override
	public final void onError(String str, int i) {
		if (i == -3 || i == -1) {
			audio.lastErrorMessage = str;
		}
	}

}
