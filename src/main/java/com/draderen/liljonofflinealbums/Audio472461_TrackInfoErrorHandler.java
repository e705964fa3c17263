/*
 * Runnable for Audio472461 that removes dialog 3 and shows a long toast saying track info could
 * not be fetched.
 */
package com.draderen.liljonofflinealbums;

import android.widget.Toast;

final class Audio472461_TrackInfoErrorHandler implements Runnable {
   Audio472461_TrackInfoErrorHandler(final Audio472461 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final private Audio472461 audio;
}
