package com.draderen.liljonofflinealbums;

/**
 * Sets up the same dialog as Audio472461_TrackInfoLoadedListener without track info. Here
 * refreshDisplay runs before the fields are filled, not after updateTrackDisplay.
 */
final class Audio472461_TrackInfoFallback implements Runnable {
   final AudioItem item;

   Audio472461_TrackInfoFallback(final Audio472461 audio, final AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      audio.removeDialog(3);
      Audio472461.clearTrackInfo(audio);
      Audio472461.refreshDisplay(audio);
      audio.infoTitle = item.title;
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoGenre = "";
      audio.infoYear = "";
      audio.infoType = item.type;
      Audio472461.updateTrackDisplay(audio);
      audio.showingTrackInfo = true;
      // no track info available: the dialog is shown with empty fields
      audio.showDialog(2);
   }

   final private Audio472461 audio;
}
