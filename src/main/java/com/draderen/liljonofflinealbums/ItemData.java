package com.draderen.liljonofflinealbums;

/**
 * What was read of a cached file: its path, and its tag or null when it has none.
 */
public class ItemData {
    public final String path;
    public final TrackInfo trackInfo;

    public ItemData(String path, TrackInfo trackInfo) {
        this.path = path;
        this.trackInfo = trackInfo;
    }
}
