/*
 * Handles the album lookup for one track. It closes dialog 3, fills the activity's track fields
 * with the item's title and path plus the album's artist, album and genre, refreshes the views,
 * resets the lookup state and shows dialog 2.
 */
package com.draderen.iualbumoffline;

final class Audio472459_AlbumLookupCallback implements AlbumInfoCallback {
	final Audio472459 audio;
	final AudioItem item;

	Audio472459_AlbumLookupCallback(Audio472459 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void onAlbumInfo(AlbumInfo albumInfo) {
		audio.removeDialog(3);
		Audio472459.clearTrackInfo(audio);
		audio.trackTitle = item.title;
		// A null result leaves these three fields empty rather than holding earlier values.
		if (albumInfo != null) {
			audio.trackArtist = albumInfo.artist;
			audio.trackAlbum = albumInfo.album;
			audio.trackGenre = albumInfo.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackPath = item.fileName;
		Audio472459.updateTrackViews(audio);
		audio.trackInfoRequested = true;
		Audio472459.resetLookupState(audio);
		audio.showDialog(2);
	}

}
