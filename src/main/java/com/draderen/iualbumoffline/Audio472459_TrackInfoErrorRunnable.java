/*
 * Dismisses the lookup's progress dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.draderen.iualbumoffline;

import android.widget.Toast;

final class Audio472459_TrackInfoErrorRunnable implements Runnable {
	final Audio472459 audio;

	Audio472459_TrackInfoErrorRunnable(Audio472459 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
