package com.draderen.liljonofflinealbums;

import android.content.Intent;

/**
 * Album screen of album 472455: lists the album's tracks, keeps them in the offline audio cache
 * and shows a cached track's tags.
 */
public class Audio472455 extends AlbumActivity
{
   // written by the track info callbacks
   String lastErrorText;
   String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFile;
   boolean trackInfoReady;

   public Audio472455()
   {
      super("472455", Audio472455_PlaylistManager.getActionPrefix(), "com.sampledev.liljonofflinealbums.PlaylistManager.extra.",
            Audio472455_PlaylistManager.class, R.string.audio472455_title, R.drawable.audio472455_artwork, R.array.audio472455_files,
            R.array.audio472455_titles, R.array.audio472455_descriptions, R.array.audio472455_track_types);
   }

   @Override
   Intent createLoadIntent(final String fileName)
   {
      return Audio472455_PlaylistManager.createLoadIntent(this, fileName);
   }

   @Override
   Playlist getCurrentPlaylist()
   {
      return Audio472455_PlaylistManager.getCurrentPlaylist();
   }

   @Override
   void setCurrentPlaylist(final Playlist playlist)
   {
      Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
   }

   @Override
   ItemDataLoader.ItemCallback createItemCallback(final AudioItem item)
   {
      return new Audio472455_ItemCallback(this, item);
   }

   /**
    * Runs on the loader's thread and hands the result to the UI thread.
    */
   static void applyItemData(final Audio472455 audio, final AudioItem item, final ItemData data)
   {
      audio.showItemData(data, new Audio472455_TrackInfoErrorHandler(audio), new Audio472455_TrackInfoFallback(audio, item),
            new Audio472455_TrackInfoLoadedListener(audio, item));
   }

   final void clearTrackInfo()
   {
      clearTrackText();
   }

   final void updateTrackDisplay()
   {
      trackText = getString(R.string.track_info, infoTitle, infoArtist, infoAlbum, infoGenre, infoFile);
   }

   final void refreshDisplay()
   {
      adapter.notifyDataSetChanged();
   }
}
