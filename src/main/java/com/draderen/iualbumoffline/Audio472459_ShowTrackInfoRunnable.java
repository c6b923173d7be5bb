/*
 * Shows the track dialog without any lookup result: after closing dialog 3 and resetting the
 * lookup state, it fills in only the item's title and path, blanks the other fields, refreshes the
 * views and shows dialog 2.
 */
package com.draderen.iualbumoffline;

final class Audio472459_ShowTrackInfoRunnable implements Runnable {
	final Audio472459 audio;
	final AudioItem item;

	Audio472459_ShowTrackInfoRunnable(Audio472459 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio472459.clearTrackInfo(audio);
		Audio472459.resetLookupState(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackPath = item.fileName;
		Audio472459.updateTrackViews(audio);
		audio.trackInfoRequested = true;
		audio.showDialog(2);
	}

}
