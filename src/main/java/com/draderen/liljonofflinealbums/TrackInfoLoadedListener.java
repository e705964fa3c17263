/*
 * Handles loaded track info for one AudioItem: it closes dialog 3, copies the title, artist and
 * album into the owner, or empty strings when no info arrived, refreshes the display, starts the
 * download get and shows dialog 2.
 */
package com.draderen.liljonofflinealbums;

final class TrackInfoLoadedListener implements TrackInfoCallback {
	final Audio471013 owner;
	final AudioItem item;

	TrackInfoLoadedListener(Audio471013 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.selectedName = item.title;
		// With a null trackInfo the owner's fields get empty strings, not null; a non-null
		// trackInfo's fields are copied as they are.
		if (trackInfo != null) {
			owner.trackTitle = trackInfo.title;
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
		} else {
			owner.trackTitle = "";
			owner.trackArtist = "";
			owner.trackAlbum = "";
		}
		
		// The extra field is cleared whether or not info arrived.
		owner.trackExtra = "";
		
		// Selection and track fields are assigned before updateTrackDisplay and showDialog run.
		owner.selectedPath = item.path;
		owner.updateTrackDisplay();
		owner.trackDialogPending = true;
		owner.initiateDownloadGet();
		owner.showDialog(2);
	}
}
