package com.draderen.liljonofflinealbums;

import android.widget.Toast;

final class Audio472459_TrackInfoErrorHandler implements Runnable {
    final Audio472459 outer;

    Audio472459_TrackInfoErrorHandler(Audio472459 audio472459) {
        outer = audio472459;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
