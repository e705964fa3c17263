package com.draderen.liljonofflinealbums;

/**
 * One track of a playlist. path is the track's URL, which is also its key in the audio cache.
 */
public class AudioItem {
    public String title, path, description, type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
