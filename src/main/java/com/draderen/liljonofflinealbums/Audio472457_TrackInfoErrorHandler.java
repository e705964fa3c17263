/*
 * Runs on the UI thread when nothing could be read: closes progress dialog 3, then shows a long
 * error toast.
 */
package com.draderen.liljonofflinealbums;

import android.widget.Toast;

final class Audio472457_TrackInfoErrorHandler implements Runnable {
   final Audio472457 audio;

   Audio472457_TrackInfoErrorHandler(Audio472457 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
