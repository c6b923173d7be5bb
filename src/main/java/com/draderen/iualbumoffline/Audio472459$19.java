package com.draderen.iualbumoffline;

import android.widget.Toast;

final class Audio472459$19 implements Runnable {
	final Audio472459 audio;

	Audio472459$19(Audio472459 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// The literal 1 equals Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

}
