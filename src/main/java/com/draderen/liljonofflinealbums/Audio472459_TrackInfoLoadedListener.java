/*
 * Fills the outer screen's track fields once track info arrives. It closes dialog 3, clears old
 * info, and copies title and path from the item and artist, album and genre from the TrackInfo. It
 * then updates and refreshes the display and shows dialog 2. A null TrackInfo leaves artist, album
 * and genre as empty strings.
 */
package com.draderen.liljonofflinealbums;

final class Audio472459_TrackInfoLoadedListener implements TrackInfoCallback {
    final Audio472459 outer;
    final AudioItem item;

    Audio472459_TrackInfoLoadedListener(Audio472459 audio472459, AudioItem audioItem) {
        outer = audio472459;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio472459.clearTrackInfo(outer);
        outer.trackTitle = item.title;
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackPath = item.path;
        Audio472459.updateTrackDisplay(outer);
        outer.trackInfoReady = true;
        Audio472459.refreshDisplay(outer);
        outer.showDialog(2);
    }
}
