/*
 * Callback that, once track info arrives, removes dialog 3, fills Audio472461's info fields from
 * the item and the result, and then shows dialog 2.
 */
package com.draderen.liljonofflinealbums;

final class Audio472461_TrackInfoLoadedListener implements TrackInfoCallback {
   final AudioItem item;

   Audio472461_TrackInfoLoadedListener(final Audio472461 audio, final AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
      audio.removeDialog(3);
      Audio472461.clearTrackInfo(audio);
      audio.infoTitle = item.title;
      // A null result still opens the dialog, with artist, album and genre empty; the year is
      // blank in both cases.
      if (trackInfo != null) {
         audio.infoArtist = trackInfo.artist;
         audio.infoAlbum = trackInfo.album;
         audio.infoGenre = trackInfo.genre;
      } else {
         audio.infoArtist = "";
         audio.infoAlbum = "";
         audio.infoGenre = "";
      }
      audio.infoYear = "";
      audio.infoType = item.type;
      Audio472461.updateTrackDisplay(audio);
      audio.showingTrackInfo = true;
      Audio472461.refreshDisplay(audio);
      audio.showDialog(2);
   }

   final private Audio472461 audio;
}
