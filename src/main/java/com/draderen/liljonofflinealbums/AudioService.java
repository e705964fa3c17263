package com.draderen.liljonofflinealbums;

/**
 * Told by the playlist services of each playlist they load or expand; the last one is the playlist
 * that audio is played from.
 */
public final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
