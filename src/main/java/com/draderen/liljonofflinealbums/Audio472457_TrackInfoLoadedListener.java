/*
 * Fills the Audio472457 info fields from a loaded TrackInfo plus the AudioItem's title and path,
 * then closes dialog 3 and shows dialog 2.
 */
package com.draderen.liljonofflinealbums;

final class Audio472457_TrackInfoLoadedListener implements TrackInfoCallback {
   final Audio472457 audio;
   final AudioItem audioItem;

   Audio472457_TrackInfoLoadedListener(Audio472457 audio, AudioItem item) {
      this.audio = audio;
      this.audioItem = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo trackInfo) {
      audio.removeDialog(3);
      Audio472457.clearTrackInfo(audio);
      audio.infoTitle = audioItem.title;
      // A null TrackInfo still yields a dialog with the item's title and path, but empty artist,
      // album and genre.
      if (trackInfo != null) {
         audio.infoArtist = trackInfo.artist;
         audio.infoAlbum = trackInfo.album;
         audio.infoGenre = trackInfo.genre;
      } else {
         audio.infoArtist = "";
         audio.infoAlbum = "";
         audio.infoGenre = "";
      }

      audio.infoComment = "";
      audio.infoPath = audioItem.path;
      Audio472457.applyTrackInfo(audio);
      audio.trackInfoDialogShown = true;
      // Here the refresh comes after the fields are set and applied, unlike the fallback runnable.
      Audio472457.refreshDisplay(audio);
      audio.showDialog(2);
   }
}
