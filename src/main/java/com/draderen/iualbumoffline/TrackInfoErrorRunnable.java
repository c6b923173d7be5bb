/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string; as a Runnable
 * it can be posted to the UI thread.
 */
package com.draderen.iualbumoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable {
    final Audio472461 audio;

    TrackInfoErrorRunnable(Audio472461 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
