package com.draderen.liljonofflinealbums;

/**
 * One cached url: the name of its file in the cache directory, its status, whether the file has
 * been downloaded, and the download's progress.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public Status status = Status.READY;
    public boolean downloaded;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
