package com.draderen.liljonofflinealbums;

import android.content.Intent;

/**
 * Album screen of album 472461: lists the album's tracks, keeps them in the offline audio cache
 * and shows a cached track's tags.
 */
public class Audio472461 extends AlbumActivity {
	// written by the track info callbacks
	String trackError;
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoYear, infoType;
	boolean showingTrackInfo;

	public Audio472461() {
		super("472461", Audio472461_PlaylistManager.getActionPrefix(), "com.sampledev.liljonofflinealbums.PlaylistManager.extra.",
				Audio472461_PlaylistManager.class, R.string.audio472461_title, R.drawable.audio472461_artwork, R.array.audio472461_files,
				R.array.audio472461_titles, R.array.audio472461_descriptions, R.array.audio472461_track_types);
	}

	@Override
	Intent createLoadIntent(final String filename) {
		return Audio472461_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472461_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	ItemDataLoader.ItemCallback createItemCallback(final AudioItem item) {
		return new Audio472461_ItemCallback(this, item);
	}

	/**
	 * Runs on the loader's thread and hands the result to the UI thread.
	 */
	static void handleItemData(final Audio472461 audio, final AudioItem item, final ItemData data) {
		audio.showItemData(data, new Audio472461_TrackInfoErrorHandler(audio), new Audio472461_TrackInfoFallback(audio, item),
				new Audio472461_TrackInfoLoadedListener(audio, item));
	}

	static void clearTrackInfo(final Audio472461 audio) {
		audio.clearTrackText();
	}

	static void updateTrackDisplay(final Audio472461 audio) {
		audio.trackText = audio.getString(R.string.track_info, audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoGenre, audio.infoType);
	}

	static void refreshDisplay(final Audio472461 audio) {
		audio.adapter.notifyDataSetChanged();
	}
}
