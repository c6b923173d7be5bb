/*
 * Run as a Runnable, it removes dialog 3 on Audio472452 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.draderen.iualbumoffline;

import android.widget.Toast;

final class Audio472452_TrackInfoErrorRunnable implements Runnable {
    final Audio472452 audio;

    Audio472452_TrackInfoErrorRunnable(Audio472452 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
