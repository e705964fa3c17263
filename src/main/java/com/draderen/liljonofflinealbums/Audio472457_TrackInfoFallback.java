/*
 * Shows track info from the AudioItem alone: closes dialog 3, fills title and path, leaves artist,
 * album, genre and comment empty, then shows dialog 2.
 */
package com.draderen.liljonofflinealbums;

final class Audio472457_TrackInfoFallback implements Runnable {
   final Audio472457 audio;
   final AudioItem audioItem;

   Audio472457_TrackInfoFallback(Audio472457 audio, AudioItem item) {
      this.audio = audio;
      this.audioItem = item;
   }

   @Override
   public final void run() {
      audio.removeDialog(3);
      Audio472457.clearTrackInfo(audio);
      // The display refresh runs here, before the info fields are reassigned below.
      Audio472457.refreshDisplay(audio);
      audio.infoTitle = audioItem.title;
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoGenre = "";
      audio.infoComment = "";
      audio.infoPath = audioItem.path;
      Audio472457.applyTrackInfo(audio);
      audio.trackInfoDialogShown = true;
      audio.showDialog(2);
   }
}
