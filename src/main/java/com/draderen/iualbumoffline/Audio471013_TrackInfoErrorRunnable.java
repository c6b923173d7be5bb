/*
 * Run as a Runnable, it removes dialog 3 on Audio471013 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.draderen.iualbumoffline;

import android.widget.Toast;

final class Audio471013_TrackInfoErrorRunnable implements Runnable {
    final Audio471013 audio;

    Audio471013_TrackInfoErrorRunnable(Audio471013 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
