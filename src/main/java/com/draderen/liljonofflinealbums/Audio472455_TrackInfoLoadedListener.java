/*
 * Callback that closes dialog 3 once track info arrives, fills the info fields from the item and
 * the loaded info, and opens dialog 2.
 */
package com.draderen.liljonofflinealbums;

// Callback that fills in the track info fields and shows the track info dialog

final class Audio472455_TrackInfoLoadedListener implements TrackInfoCallback {
	final Audio472455        audio;
	final AudioItem          item;
	Audio472455_TrackInfoLoadedListener(final Audio472455 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();

		audio.infoTitle = item.title;
		// A null trackInfo leaves artist, album and genre as empty strings rather than null, while
		// the title and path always come from the item.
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
		audio.infoFile = item.path;
		audio.updateTrackDisplay();
		audio.trackInfoReady = true;
		audio.refreshDisplay();
		audio.showDialog(2);
	}
}
