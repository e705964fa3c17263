package com.draderen.liljonofflinealbums;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, url to CacheItem. Every method may be called from any
 * thread. Saved as one line per entry: url, file name, status, downloaded and progress, separated
 * by tabs.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile AudioCacheControl.StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Returns an empty item for an unknown key.
     */
    public synchronized CacheItem get(String key) {
        CacheItem item = items.get(key);
        return null != item ? item : CacheItem.empty();
    }

    private synchronized CacheItem getOrAdd(String key) {
        CacheItem item = items.get(key);
        if (null == item) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    public boolean isInCache(String key) {
        return get(key).downloaded;
    }

    public String getCachedPath(String key) {
        String fileName = get(key).fileName;
        if (null == fileName || fileName.isEmpty())
            return "";
        return getCacheDirectory() + File.separator + fileName;
    }

    public CacheItem.Status getStatus(String key) {
        return get(key).status;
    }

    /**
     * Tells the status listener on every call, also when the status stays the same.
     */
    public void setStatus(String key, CacheItem.Status status) {
        getOrAdd(key).status = status;
        AudioCacheControl.StatusListener listener = statusListener;
        if (null != listener)
            listener.onStatusChanged(key, status);
    }

    public void setDownloaded(String key, boolean downloaded) {
        getOrAdd(key).downloaded = downloaded;
    }

    public void setProgress2(String key, int progress) {
        getOrAdd(key).progress = progress;
    }

    public void setFileName(String key, String fileName) {
        getOrAdd(key).fileName = fileName;
    }

    /**
     * The url's path as one file name: "http://host/471013/01.mp3" becomes "471013_01.mp3", so
     * two albums' "01.mp3" get different files. Characters other than letters, digits, '.', '-'
     * and '_' become '_'.
     */
    public String makeFileName(String url) {
        String path = android.net.Uri.parse(url).getPath();
        if (null == path || path.isEmpty())
            path = url;
        return path.replaceFirst("^/+", "").replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** The app's own external Music directory, which AudioCacheService sets in onCreate. */
    static File cacheDirectory;

    public String getCacheDirectory() {
        return cacheDirectory.getAbsolutePath();
    }

    /**
     * Takes the other map's entries for keys that this map lacks or holds not downloaded. Where
     * both hold a downloaded file under different names, this map's file stays and the other's is
     * deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> theirs;
        synchronized (other) {
            theirs = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : theirs) {
            final String key = entry.getKey();
            CacheItem item = entry.getValue(), mine;
            synchronized (this) {
                mine = items.get(key);
                if (null == mine || !mine.downloaded)
                    items.put(key, item);
            }
            if (null != mine && mine.downloaded && item.downloaded && !mine.fileName.equals(item.fileName)) {
                final String path = other.getCachedPath(key);
                new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        DeleteCallback callback = deleteCallback;
                        if (null != callback)
                            callback.onDeleteResult(key, path, success);
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Throws FileNotFoundException when the app has no file of that name.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            String line;
            while (null != (line = in.readLine())) {
                String[] fields = line.split("\t", -1);
                try {
                    CacheItem item = map.getOrAdd(fields[0]);
                    item.fileName = fields[1];
                    item.status = CacheItem.Status.valueOf(fields[2]);
                    item.downloaded = Boolean.parseBoolean(fields[3]);
                    item.progress = Integer.parseInt(fields[4]);
                } catch (RuntimeException e) {
                    throw new IOException("bad cache line: " + line, e);
                }
            }
        }
        return map;
    }

    public synchronized void save(Context context, String filename) throws IOException {
        try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.write(entry.getKey() + "\t" + item.fileName + "\t" + item.status.name() + "\t" + item.downloaded + "\t" + item.progress + "\n");
            }
        }
    }
}
