/*
 * Supplies AlbumActivity with album 472457's playlist manager calls and resources. A cached
 * track's tag, read by ItemDataLoader, reaches handleItemData on the loader's thread, and
 * showItemData picks the error handler, fallback or loaded listener to run on the UI thread. The
 * fallback and the listener call clearTrackInfo, fill the info fields, call applyTrackInfo, then
 * show dialog 2.
 */
package com.draderen.liljonofflinealbums;

import android.content.Intent;

/**
 * Album screen of album 472457: lists the album's tracks, keeps them in the offline audio cache
 * and shows a cached track's tags.
 */
public class Audio472457 extends AlbumActivity {
    // written by the track info callbacks
    String lastErrorMessage;
    /**
     * applyTrackInfo passes title, artist, album, genre and infoPath, in that order, to the
     * track_info string.
     */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
    boolean trackInfoDialogShown;

    public Audio472457() {
        super("472457", Audio472457_PlaylistManager.getActionPrefix(), "com.example.liljonofflinealbums.PlaylistManager.extra.",
                Audio472457_PlaylistManager.class, R.string.audio472457_title, R.drawable.audio472457_artwork, R.array.audio472457_files,
                R.array.audio472457_titles, R.array.audio472457_descriptions, R.array.audio472457_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472457_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(newCurrentPlaylist);
    }

    @Override
    ItemDataLoader.ItemCallback createItemCallback(AudioItem item) {
        return new Audio472457_ItemCallback(this, item);
    }

    /**
     * Runs on the loader's thread and hands the result to the UI thread.
     */
    static void handleItemData(final Audio472457 audio, final AudioItem item, final ItemData data) {
        audio.showItemData(data, new Audio472457_TrackInfoErrorHandler(audio), new Audio472457_TrackInfoFallback(audio, item),
              new Audio472457_TrackInfoLoadedListener(audio, item));
    }

    /**
     * Removing dialog 2 makes the next showDialog(2) build it again with the new trackText.
     */
    static void clearTrackInfo(final Audio472457 audio) {
        audio.clearTrackText();
    }

    /**
     * Must run before showDialog(2): onCreateDialog reads trackText only when dialog 2 is created.
     */
    static void applyTrackInfo(final Audio472457 audio) {
        audio.trackText = audio.getString(R.string.track_info, audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoGenre, audio.infoPath);
    }

    static void refreshDisplay(final Audio472457 audio) {
        audio.adapter.notifyDataSetChanged();
    }
}
