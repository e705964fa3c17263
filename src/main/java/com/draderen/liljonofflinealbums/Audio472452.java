package com.draderen.liljonofflinealbums;

import android.content.Intent;

/**
 * Album screen of album 472452: lists the album's tracks, keeps them in the offline audio cache
 * and shows a cached track's tags.
 */
public class Audio472452 extends AlbumActivity {
	// written by the track info callbacks
	String errorFileName;
	String selectedName, selectedPath;
	String trackTitle, trackArtist, trackAlbum, trackExtra;
	boolean trackDialogPending;
	
	public Audio472452() {
		super("472452", Audio472452_PlaylistManager.getActionPrefix(), "com.example.liljonofflinealbums.PlaylistManager.extra.",
				Audio472452_PlaylistManager.class, R.string.audio472452_title, R.drawable.audio472452_artwork, R.array.audio472452_files,
				R.array.audio472452_titles, R.array.audio472452_descriptions, R.array.audio472452_track_types);
	}
	
	@Override
	Intent createLoadIntent(final String filename) {
		return Audio472452_PlaylistManager.createLoadIntent(this, filename);
	}
	
	@Override
	Playlist getCurrentPlaylist() {
		return Audio472452_PlaylistManager.getCurrentPlaylist();
	}
	
	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	@Override
	ItemDataLoader.ItemCallback createItemCallback(final AudioItem item) {
		return new BrowseDownloadListener(this, item);
	}
	
	@Override
	CharSequence getDialogTitle() {
		return selectedName;
	}
	
	/**
	 * Hand the result of reading a cached file's tag to the UI thread
	 * 
	 * @param item
	 *            The track that was tapped
	 * @param mp3
	 *            What was read of its cached file, or {@code null} if nothing
	 *            could be read; runs on the loader's thread
	 */
	final void handleMetadataResult(final AudioItem item, final ItemData mp3) {
		showItemData(mp3, new BrowseTrackInfoErrorHandler(this), new BrowseTrackInfoFallback(this, item),
				new BrowseTrackInfoLoadedListener(this, item));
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
