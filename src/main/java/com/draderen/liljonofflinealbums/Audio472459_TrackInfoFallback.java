package com.draderen.liljonofflinealbums;

final class Audio472459_TrackInfoFallback implements Runnable {
    final Audio472459 outer;
    final AudioItem item;

    Audio472459_TrackInfoFallback(Audio472459 audio472459, AudioItem audioItem) {
        outer = audio472459;
        item = audioItem;
    }

    /**
     * Same fields as a null TrackInfo in Audio472459_TrackInfoLoadedListener. Here refreshDisplay
     * runs before the fields are filled, not after trackInfoReady is set.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio472459.clearTrackInfo(outer);
        Audio472459.refreshDisplay(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackPath = item.path;
        Audio472459.updateTrackDisplay(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
