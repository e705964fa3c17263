/*
 * Runs when no track info comes back: it closes dialog 3, fills the owner's selection from the
 * item with empty tag fields, starts the download get and shows dialog 2.
 */
package com.draderen.liljonofflinealbums;

final class TrackInfoFallback implements Runnable {
	final Audio471013 owner;
	final AudioItem item;

	TrackInfoFallback(Audio471013 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Here the download get starts before the selection fields are filled, unlike in the
		// loaded listener.
		owner.initiateDownloadGet();
		owner.selectedName = item.title;
		owner.trackTitle = "";
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackExtra = "";
		owner.selectedPath = item.path;
		owner.updateTrackDisplay();
		owner.trackDialogPending = true;
		owner.showDialog(2);
	}
}
