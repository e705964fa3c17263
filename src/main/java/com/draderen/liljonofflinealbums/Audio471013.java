package com.draderen.liljonofflinealbums;

import android.content.Intent;

/**
 * Album screen of album 471013: lists the album's tracks, keeps them in the offline audio cache
 * and shows a cached track's tags.
 */
public class Audio471013 extends AlbumActivity {
	// written by the track info callbacks
	String errorFileName;
	String selectedName, selectedPath;
	String trackTitle, trackArtist, trackAlbum, trackExtra;
	boolean trackDialogPending;
	
	public Audio471013() {
		super("471013", Audio471013_PlaylistManager.getActionPrefix(), "com.example.liljonofflinealbums.PlaylistManager.extra.",
				Audio471013_PlaylistManager.class, R.string.audio471013_title, R.drawable.audio471013_artwork, R.array.audio471013_files,
				R.array.audio471013_titles, R.array.audio471013_descriptions, R.array.audio471013_track_types);
	}
	
	@Override
	Intent createLoadIntent(final String filename) {
		return Audio471013_PlaylistManager.createLoadIntent(this, filename);
	}
	
	@Override
	Playlist getCurrentPlaylist() {
		return Audio471013_PlaylistManager.getCurrentPlaylist();
	}
	
	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	@Override
	ItemDataLoader.ItemCallback createItemCallback(final AudioItem item) {
		return new DownloadListener(this, item);
	}
	
	@Override
	CharSequence getDialogTitle() {
		return selectedName;
	}
	
	/**
	 * Runs on the loader's thread and hands the result to the UI thread.
	 */
	final void handleMetadataResult(final AudioItem item, final ItemData mp3) {
		showItemData(mp3, new TrackInfoErrorHandler(this), new TrackInfoFallback(this, item), new TrackInfoLoadedListener(this, item));
	}
	
	final void clearTrackInfo() {
		clearTrackText();
	}
	
	final void updateTrackDisplay() {
		trackText = getString(R.string.track_info, trackTitle, trackArtist, trackAlbum, trackExtra, selectedPath);
	}
	
	/**
	 * Asks the cache for the tapped track again: a cached file answers ALREADY_IN_CACHE and its row
	 * goes back to READY.
	 */
	final void initiateDownloadGet() {
		if (cache != null && tappedItem != null) cache.queueDownload(tappedItem.path);
		adapter.notifyDataSetChanged();
	}
}
