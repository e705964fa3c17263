/*
 * Entries are keyed by the url they were downloaded from, as in AudioCacheMap; the operations
 * switch or merge cache files, start, queue and cancel downloads, delete files, and read or set an
 * entry's status, progress and downloaded flag.
 */
package com.draderen.liljonofflinealbums;

import android.app.PendingIntent;

/**
 * What the album screens use of the bound AudioCacheService.
 */
public interface AudioCacheControl {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void changeFile(String filename);

    void mergeAndDelete(String filename);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String url);

    void cancelDownload(String url);

    boolean deleteCached(String url);

    CacheItem getCacheItem(String key);

    boolean containsItem(String key);

    boolean isInCache(String key);

    String getCachedPath(String key);

    void setStatus(String key, CacheItem.Status status);

    void setProgress2(String key, int progress);

    void setDownloaded(String key, boolean downloaded);
}
