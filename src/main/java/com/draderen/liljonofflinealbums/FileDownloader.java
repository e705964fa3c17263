/*
 * Each started intent names a source url and a target path, plus an optional timestamp, Accept
 * header, overwrite flag and rejected MIME types; onHandleIntent serves them one at a time on the
 * worker thread. Cancels are caught on the main thread in onStartCommand and recorded in
 * cancelTimes, which the worker checks before and during each transfer. Replies go out by local
 * broadcast: DOWNLOADING and any PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 */
package com.draderen.liljonofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through a temporary file that is renamed
 * at the end. Every broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.example.liljonofflinealbums.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    /**
     * Bytes between progress broadcasts: with 8192-byte reads the first PROGRESS goes out after
     * eight full reads, at 65536 bytes.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * url to the time of its last cancel request; a download whose TIMESTAMP is not newer is
     * cancelled. Written on the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A broadcast for the reply to a request, with all of the request's extras.
     */
    static Intent replyTo(Intent request, String action) {
        // The reply copies every extra of the request, so a receiver can match it to the url or
        // path it asked for.
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        return reply;
    }

    private void reply(Intent request, String what, String errorMessage) {
        Intent reply = replyTo(request, BROADCAST + what);
        if (null != errorMessage)
            reply.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        // A cancel stamped at or after the request wins: a cancel at 1000 stops a download stamped
        // 1000 but not one stamped 1001. A request without TIMESTAMP reads as 0, so any cancel
        // recorded for its url stops it.
        return null != cancelTime && cancelTime >= timestamp;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it reaches a download that is already running.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            // A cancel without TIMESTAMP is stamped now, stopping every request for that url
            // stamped up to this moment.
            if (null != url)
                cancelTimes.put(url, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String url = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String path = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
        File target = new File(path);
        // An existing target is reported DOWNLOADED without opening a connection unless OVERWRITE
        // is set.
        if (target.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            reply(intent, "DOWNLOADED", null);
            return;
        }
        // A request cancelled while queued ends here, before any DOWNLOADING reply.
        if (isCancelled(url, timestamp)) {
            reply(intent, "CANCELLED", null);
            return;
        }
        reply(intent, "DOWNLOADING", null);
        // Writing to path plus ".part" keeps the target path free of partial files.
        File temporary = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (null != accept)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                reply(intent, "ERROR", "HTTP " + code + " for " + url);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, trimmed and lower-cased: "Audio/MPEG; charset=x" is
            // checked as "audio/mpeg", so the list must hold lower-case types.
            if (null != contentType && null != unacceptable
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                reply(intent, "ERROR", "Unacceptable content type " + contentType + " for " + url);
                return;
            }
            // total is -1 when the server sends no length; done never equals it then, so reports
            // come only in full steps.
            long total = connection.getContentLength(), done = 0, reported = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temporary)) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // A cancel takes effect within one buffer; the break leaves cleanup to the
                    // check after the loop.
                    if (isCancelled(url, timestamp))
                        break;
                    out.write(buffer, 0, n);
                    done += n;
                    // Also reports when the last byte of a known length arrives, even under a full
                    // step.
                    if (done - reported >= PROGRESS_STEP || done == total) {
                        reported = done;
                        Intent progress = replyTo(intent, BROADCAST + "PROGRESS");
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            if (isCancelled(url, timestamp)) {
                temporary.delete();
                reply(intent, "CANCELLED", null);
            } else if (temporary.renameTo(target)) {
                reply(intent, "DOWNLOADED", null);
            } else {
                temporary.delete();
                reply(intent, "ERROR", "Unable to write " + path);
            }
        } catch (IOException e) {
            temporary.delete();
            reply(intent, "ERROR", String.valueOf(e.getMessage()));
        } finally {
            if (null != connection)
                connection.disconnect();
        }
    }
}
