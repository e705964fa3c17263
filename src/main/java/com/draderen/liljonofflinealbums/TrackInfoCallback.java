package com.draderen.liljonofflinealbums;

/**
 * Shows a track's info once its tag has been read.
 */
public interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
