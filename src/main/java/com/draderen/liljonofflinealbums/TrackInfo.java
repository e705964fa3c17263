package com.draderen.liljonofflinealbums;

/**
 * A track's ID3 tag: title, artist, album and genre.
 */
public class TrackInfo {
    public final String title, artist, album, genre;

    public TrackInfo(String title, String artist, String album, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
