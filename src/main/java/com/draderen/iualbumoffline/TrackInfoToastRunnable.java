/*
 * Dismisses dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast
 * instead of the track dialog.
 */
package com.draderen.iualbumoffline;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {
    final Audio472457 owner;

    TrackInfoToastRunnable(Audio472457 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
