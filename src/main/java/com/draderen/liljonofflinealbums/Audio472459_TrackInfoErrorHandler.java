/*
 * Run on the UI thread when nothing could be read of the tapped track.
 */
package com.draderen.liljonofflinealbums;

import android.widget.Toast;

final class Audio472459_TrackInfoErrorHandler implements Runnable {
    final Audio472459 outer;

    Audio472459_TrackInfoErrorHandler(Audio472459 audio472459) {
        outer = audio472459;
    }

    @Override
    public final void run() {
        // Dialog 3 stays open until removed here.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
