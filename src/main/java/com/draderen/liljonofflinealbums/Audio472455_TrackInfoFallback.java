/*
 * Runnable that closes dialog 3 and opens dialog 2 with only the item's title and path, leaving
 * artist, album, genre and comment empty.
 */
package com.draderen.liljonofflinealbums;

// Shows the track info dialog with only the item's own details

final class Audio472455_TrackInfoFallback implements Runnable {
	final Audio472455        audio;
	final AudioItem          item;

	Audio472455_TrackInfoFallback(final Audio472455 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.refreshDisplay();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoFile = item.path;
		audio.updateTrackDisplay();
		// The ready flag is set only after every info field has been filled.
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
}
