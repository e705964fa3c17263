package com.draderen.liljonofflinealbums;

/**
 * Sets up the same dialog as Audio472461_TrackInfoLoadedListener without track info. Here access$5500 runs before the
 * fields are filled, not after access$5100.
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
      Audio472461.access$5300(audio);
      Audio472461.access$5500(audio);
      audio.infoTitle = item.title;
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoGenre = "";
      audio.infoYear = "";
      audio.infoType = item.type;
      Audio472461.access$5100(audio);
      audio.showingTrackInfo = true;
      // no track info available: the dialog is shown with empty fields
      audio.showDialog(2);
   }

   final private Audio472461 audio;
}
