package com.draderen.liljonofflinealbums;

import android.content.Intent;

/**
 * Album screen of album 472459: lists the album's tracks, keeps them in the offline audio cache
 * and shows a cached track's tags.
 */
public class Audio472459 extends AlbumActivity {
   // written by the track info callbacks
   String lastItemError;
   String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
   boolean trackInfoReady;

   public Audio472459() {
      super("472459", Audio472459_PlaylistManager.getActionPrefix(), "com.samplestudio.liljonofflinealbums.PlaylistManager.extra.",
            Audio472459_PlaylistManager.class, R.string.audio472459_title, R.drawable.audio472459_artwork, R.array.audio472459_files,
            R.array.audio472459_titles, R.array.audio472459_descriptions, R.array.audio472459_track_types);
   }

   @Override
   Intent createLoadIntent(final String filename) {
      return Audio472459_PlaylistManager.createLoadIntent(this, filename);
   }

   @Override
   Playlist getCurrentPlaylist() {
      return Audio472459_PlaylistManager.getCurrentPlaylist();
   }

   @Override
   void setCurrentPlaylist(final Playlist playlist) {
      Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
   }

   @Override
   ItemDataLoader.ItemCallback createItemCallback(final AudioItem item) {
      return new Audio472459_ItemCallback(this, item);
   }

   /**
    * Runs on the loader's thread and hands the result to the UI thread.
    */
   static void handleItemData(final Audio472459 audio, final AudioItem item, final ItemData data) {
      audio.showItemData(data, new Audio472459_TrackInfoErrorHandler(audio), new Audio472459_TrackInfoFallback(audio, item),
            new Audio472459_TrackInfoLoadedListener(audio, item));
   }

   static void clearTrackInfo(final Audio472459 outer) {
      outer.clearTrackText();
   }

   static void updateTrackDisplay(final Audio472459 outer) {
      outer.trackText = outer.getString(R.string.track_info, outer.trackTitle, outer.trackArtist, outer.trackAlbum, outer.trackGenre, outer.trackPath);
   }

   static void refreshDisplay(final Audio472459 outer) {
      outer.adapter.notifyDataSetChanged();
   }
}
