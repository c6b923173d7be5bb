/*
 * Closes the progress dialog 3 and shows a long failure toast after a kept lookup error.
 */
package com.draderen.iualbumoffline;

import android.widget.Toast;

final class Audio472455_TrackInfoErrorRunnable implements Runnable {

    Audio472455_TrackInfoErrorRunnable(Audio472455 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * Supplies both the dialog to remove and the toast's context.
     */
    private final Audio472455 activity;
}
