package com.draderen.liljonofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME and shares the map with AudioCacheService under that
 * name. Replies LOADED, FILE_NOT_FOUND or ERROR, each with the request's extras, so
 * MERGE_AND_DELETE comes back too.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.example.liljonofflinealbums.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent)
            return;
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.replyTo(intent, PREFIX + "AudioCacheLoader.broadcast." + result));
    }
}
