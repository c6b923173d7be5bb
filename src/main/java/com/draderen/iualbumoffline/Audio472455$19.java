package com.draderen.iualbumoffline;

import android.widget.Toast;

final class Audio472455$19 implements Runnable {

    Audio472455$19(Audio472455 audio472455) {
        activity = audio472455;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio472455 activity;
}
