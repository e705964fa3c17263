package com.draderen.liljonofflinealbums;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService shares under FILENAME to the app's private file of that
 * name. Replies SAVED, CANCELLED (no such map) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.example.liljonofflinealbums.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts the saver and the updater with startForegroundService, so each
     * enters the foreground as soon as it starts.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent)
            return;
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        if (null == map)
            result = "CANCELLED";
        else {
            try {
                map.save(this, filename);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.replyTo(intent, PREFIX + "AudioCacheSaver.broadcast." + result));
    }
}
