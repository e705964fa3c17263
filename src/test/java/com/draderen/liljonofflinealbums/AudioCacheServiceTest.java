/*
 * Runs AudioCacheService, through the AudioCacheControl that Host binds, against a local HTTP
 * server. The server answers every path with the same 100 KiB track. Tests record the service's
 * local broadcasts and use Host.until and Host.deliver to hand it its started intents and run the
 * main looper. Together they cover download statuses, progress notifications and foreground state,
 * cancelling, switching, saving, loading and merging cache files, and AudioCacheMap's rules for
 * file names, persistence and merging.
 */
package com.draderen.liljonofflinealbums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for the service's broadcast actions, intent actions and extras; the helpers below
     * append the action or extra name to them.
     */
    private static final String CACHE = "com.example.liljonofflinealbums.AudioCache.";
    private static final String EXTRA = "com.example.liljonofflinealbums.extra.";

    /**
     * Seeded with Random(7) in setUp, so every run serves the same bytes, and a finished download
     * can be compared byte for byte.
     */
    private final byte[] track = new byte[100 * 1024];
    /**
     * Counted down once the /slow/ handler has sent its first 70 KiB, so a test knows the download
     * is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Lets the /slow/ handler send the rest. tearDown also counts it down, so a handler still
     * waiting doesn't sit out its 10-second await.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;
    private AudioCacheControl cache;

    @Before
    public void setUp() throws IOException {
        // Reset before the service is created, so no service, local receiver or shared cache map
        // from an earlier test remains.
        Host.reset();
        new Random(7).nextBytes(track);
        // Port 0 lets the system pick a free port; url reads it back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html are sent as text/html. The download test expects such a
            // response to end in ERROR and not be cached.
            boolean html = path.endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/mpeg");
            // The length is always the whole track, even on /slow/ paths. That is the total the
            // progress notification shows as its maximum.
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow/")) {
                    // Sends a first part, then waits until the test lets it go on.
                    out.write(track, 0, 70 * 1024);
                    out.flush();
                    slowStarted.countDown();
                    slowRelease.await(10, TimeUnit.SECONDS);
                    out.write(track, 70 * 1024, track.length - 70 * 1024);
                } else {
                    out.write(track);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
        // The service is created first and then bound, so the AudioCacheControl used by the tests
        // is the same instance that shadowOf(service) inspects.
        service = Host.service(AudioCacheService.class);
        cache = Host.bindCache();
    }

    @After
    public void tearDown() {
        // Releasing the latch before stopping lets a /slow/ handler blocked in await return at
        // once.
        slowRelease.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Takes the STATUS extra of each STATUS_CHANGE broadcast in arrival order, skipping other
     * actions recorded in the same list.
     */
    private static List<String> statuses(List<Intent> broadcasts) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(CACHE + "broadcast.STATUS_CHANGE"))
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        return statuses;
    }

    /**
     * Calls value.equals, so a broadcast without the extra counts as no match and doesn't throw.
     */
    private static boolean has(List<Intent> broadcasts, String action, String extra, String value) {
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(action) && value.equals(intent.getStringExtra(extra)))
                return true;
        return false;
    }

    /**
     * Starts recording before the download so the DOWNLOADED broadcast can't be missed. It waits
     * for any DOWNLOADED broadcast, not one for this URL in particular.
     */
    private void download(String url) throws Exception {
        List<Intent> seen = Host.record(CACHE + "broadcast.DOWNLOADED");
        assertTrue(cache.download(url, false, false, null));
        Host.until(() -> !seen.isEmpty());
    }

    /**
     * Builds a cache action the way the tests hand it straight to onStartCommand, bypassing
     * Host.deliver.
     */
    private Intent action(String action, String filename) {
        return new Intent(CACHE + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void downloadsATrackIntoTheCache() throws Exception {
        // Each test switches to its own cache file name.
        cache.changeFile("download.cache");
        String url = url("/album/01.mp3");
        List<Intent> seen = Host.record(CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE");

        // The statuses expected are QUEUED, then DOWNLOADING, then DOWNLOADED, and the track's
        // bytes are expected to arrive whole.
        download(url);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(seen));
        assertTrue(has(seen, CACHE + "broadcast.DOWNLOADED", EXTRA + "FROM_URI", url));
        assertTrue(cache.containsItem(url));
        assertTrue(cache.isInCache(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
        assertArrayEquals(track, Files.readAllBytes(new File(cache.getCachedPath(url)).toPath()));
        // The download ran in the foreground under the audio download notification id and left the
        // foreground when it was done.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asking again for a cached URL still returns true. The entry turns READY at once, and an
        // ALREADY_IN_CACHE broadcast follows.
        assertTrue(cache.download(url, false, false, null));
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(url).status);
        Host.until(() -> has(seen, CACHE + "broadcast.ALREADY_IN_CACHE", EXTRA + "FROM_URI", url));

        String page = url("/album/page.html");
        // The request is accepted, but the text/html reply ends in ERROR and the page never counts
        // as cached.
        assertTrue(cache.download(page, false, false, null));
        Host.until(() -> cache.getCacheItem(page).status == CacheItem.Status.ERROR);
        assertFalse(cache.isInCache(page));

        // Offline: nothing starts, and the service stays out of the foreground.
        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Host.deliver first drains the intents already started, so the null peek below sees only
        // what the offline call would start.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Host.deliver();
        // With no active network, download returns false, nothing is started, and the service
        // stays out of the foreground.
        assertFalse(cache.download(url("/album/02.mp3"), false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(Host.app()).peekNextStartedService());
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        cache.changeFile("cancel.cache");
        String running = url("/slow/02.mp3");
        // Host.deliver hands the queued intent to the service. The test then waits until the slow
        // handler has sent its first 70 KiB.
        assertTrue(cache.download(running, false, false, null));
        Host.deliver();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for a progress notification showing more than zero.
        Host.until(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null
                && shadowOf(notifications).getNotification(R.id.audio_download_notification)
                        .extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // 70 KiB have been sent, and the test expects the notification to show exactly 65536 of
        // 102400 bytes.
        assertEquals(64 * 1024, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(track.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The text is the cache file name built from the path /slow/02.mp3, with the directory and
        // the name joined by an underscore.
        assertEquals("slow_02.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getCacheItem(running).status);

        // The cancel intent is delivered while the transfer is still blocked on the server. Only
        // then is the rest released, so the cancel lands mid-download.
        cache.cancelDownload(running);
        Host.deliver();
        slowRelease.countDown();
        // A cancelled download is expected to leave neither the finished file nor its .part file,
        // and the foreground stopped.
        Host.until(() -> cache.getCacheItem(running).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(cache.getCachedPath(running)).exists());
        assertFalse(new File(cache.getCachedPath(running) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void changesLoadsAndSavesCacheFiles() throws Exception {
        // Recording starts before the first changeFile, so every SAVED, LOADED and ERROR broadcast
        // in the test is seen.
        List<Intent> seen = Host.record(CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR");
        cache.changeFile("first.cache");
        String url = url("/album/01.mp3");
        download(url);

        // Switching files is expected to save first.cache and to send an ERROR broadcast, since
        // second.cache was never written. The new map starts without the URL.
        cache.changeFile("second.cache");
        Host.until(() -> has(seen, CACHE + "broadcast.SAVED", EXTRA + "FILENAME", "first.cache")
                && has(seen, CACHE + "broadcast.ERROR", EXTRA + "FILE", ""));
        assertTrue(Host.app().getFileStreamPath("first.cache").exists());
        assertFalse(cache.containsItem(url));

        // isInCache holds right after switching back, without waiting for any broadcast.
        cache.changeFile("first.cache");
        assertTrue(cache.isInCache(url));

        // Loading the saved file again keeps the entry.
        service.onStartCommand(action("LOAD_CACHE", ""), 0, 1);
        Host.until(() -> has(seen, CACHE + "broadcast.LOADED", EXTRA + "FILENAME", "first.cache"));
        assertTrue(cache.isInCache(url));

        // Saved always without ONLY_IF_CHANGED, and with it only after a change.
        Host.until(() -> has(seen, CACHE + "broadcast.SAVED", EXTRA + "FILENAME", "second.cache"));
        // Cleared so the next wait matches only the SAVED broadcast from this save.
        seen.clear();
        service.onStartCommand(action("SAVE_CACHE", ""), 0, 2);
        Host.until(() -> has(seen, CACHE + "broadcast.SAVED", EXTRA + "FILENAME", "first.cache"));
        seen.clear();
        // Nothing has changed since the last save, so this save starts no service.
        service.onStartCommand(action("SAVE_CACHE", "").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 3);
        assertNull(shadowOf(Host.app()).peekNextStartedService());
        Thread.sleep(5);
        // A progress of 100 and a new status count as a change, so the next ONLY_IF_CHANGED save
        // runs. Reloading the file shows the 100 was written.
        cache.setProgress2(url, 100);
        cache.setStatus(url, CacheItem.Status.READY);
        service.onStartCommand(action("SAVE_CACHE", "").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 4);
        Host.until(() -> has(seen, CACHE + "broadcast.SAVED", EXTRA + "FILENAME", "first.cache"));
        assertEquals(100, AudioCacheMap.load(Host.app(), "first.cache").get(url).progress);

        // A change made before the save's reply arrives is still unsaved after it.
        seen.clear();
        // The change is made after this save starts. Once the SAVED broadcast arrives, an
        // ONLY_IF_CHANGED save still starts a service, so the change counts as unsaved.
        service.onStartCommand(action("SAVE_CACHE", ""), 0, 5);
        Thread.sleep(5);
        cache.setStatus(url, CacheItem.Status.READY);
        Host.until(() -> has(seen, CACHE + "broadcast.SAVED", EXTRA + "FILENAME", "first.cache"));
        service.onStartCommand(action("SAVE_CACHE", "").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 6);
        assertNotNull(shadowOf(Host.app()).peekNextStartedService());
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        // Built and saved outside the service with no deletion callback, standing for another
        // cache file on disk.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFileName("http://elsewhere/01.mp3", "elsewhere_01.mp3");
        other.setDownloaded("http://elsewhere/01.mp3", true);
        other.save(Host.app(), "other.cache");
        List<Intent> seen = Host.record(CACHE + "broadcast.LOADED");
        cache.changeFile("merged.cache");

        // Merging loads other.cache, which is announced with a LOADED broadcast under that name,
        // then deletes the file and leaves its downloaded entry in the cache.
        cache.mergeAndDelete("other.cache");
        Host.until(() -> has(seen, CACHE + "broadcast.LOADED", EXTRA + "FILENAME", "other.cache")
                && !Host.app().getFileStreamPath("other.cache").exists());
        assertTrue(cache.isInCache("http://elsewhere/01.mp3"));

        // A second merge of the now deleted file starts no service.
        cache.mergeAndDelete("other.cache");
        assertNull(shadowOf(Host.app()).peekNextStartedService());
    }

    @Test
    public void recordsADownloadThatFinishesForAnotherCacheFile() throws Exception {
        // The download is started for left.cache, and the test switches to right.cache before it
        // ends.
        cache.changeFile("left.cache");
        String url = url("/album/03.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(Host.app(), 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        List<Intent> seen = Host.record(CACHE + "broadcast.DOWNLOADED");
        assertTrue(cache.download(url, false, true, autoplay));

        cache.changeFile("right.cache");
        // The finished download still sends DOWNLOADED. It is absent from right.cache's map but
        // recorded in the left.cache file, and its file exists.
        Host.until(() -> has(seen, CACHE + "broadcast.DOWNLOADED", EXTRA + "FROM_URI", url));
        assertFalse(cache.containsItem(url));
        assertTrue(AudioCacheMap.load(Host.app(), "left.cache").isInCache(url));
        assertTrue(new File(AudioCacheMap.load(Host.app(), "left.cache").getCachedPath(url)).exists());
        // Local broadcasts go through LocalBroadcastManager, so the first broadcast sent through
        // the app is the autoplay PendingIntent firing.
        assertEquals("test.AUTOPLAY", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cacheMapRules() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // Host and port are dropped, the directory and the decoded name are joined with
        // underscores, and the space from %20 becomes an underscore.
        assertEquals("471013_01_Intro.mp3", map.makeFileName("http://localhost:8765/471013/01%20Intro.mp3"));
        // Two tracks with the same name in different directories get different file names.
        assertFalse(map.makeFileName("http://h/472452/01.mp3").equals(map.makeFileName("http://h/472455/01.mp3")));

        // Save and load keep every field; a missing file and a damaged one fail apart.
        map.setFileName("a", "a.mp3");
        map.setStatus("a", CacheItem.Status.DOWNLOADED);
        map.setDownloaded("a", true);
        map.setProgress2("a", 42);
        map.save(Host.app(), "rules.cache");
        CacheItem loaded = AudioCacheMap.load(Host.app(), "rules.cache").get("a");
        assertEquals("a.mp3", loaded.fileName);
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.status);
        assertTrue(loaded.downloaded);
        assertEquals(42, loaded.progress);
        // A missing file fails with FileNotFoundException.
        try {
            AudioCacheMap.load(Host.app(), "missing.cache");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = Host.app().openFileOutput("damaged.cache", Context.MODE_PRIVATE)) {
            // One line in the tab-separated layout with a status name that doesn't exist.
            out.write("a\ta.mp3\tNO_SUCH_STATUS\ttrue\t0\n".getBytes());
        }
        // A FileNotFoundException is rethrown to fail the test, so the damaged file must fail with
        // some other IOException.
        try {
            AudioCacheMap.load(Host.app(), "damaged.cache");
            throw new AssertionError("loaded a damaged file");
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException expected) {
        }

        // Merging: missing and not-downloaded keys are taken over; of two downloaded files under
        // different names, the other map's is deleted and reported.
        List<String> deleted = new ArrayList<>();
        // The callback records "key success" for each file the merge deletes.
        AudioCacheMap mine = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + success));
        AudioCacheMap theirs = new AudioCacheMap(null);
        // Creates the cache directory; the file writes below need it to exist.
        new File(mine.getCacheDirectory()).mkdirs();
        for (String key : new String[] {"kept", "same"}) {
            mine.setFileName(key, key + ".mp3");
            mine.setDownloaded(key, true);
        }
        mine.setFileName("notYet", "notYet.mp3");
        theirs.setFileName("kept", "other_kept.mp3");
        theirs.setDownloaded("kept", true);
        theirs.setFileName("same", "same.mp3");
        theirs.setDownloaded("same", true);
        theirs.setFileName("notYet", "theirs_notYet.mp3");
        theirs.setDownloaded("notYet", true);
        theirs.setFileName("new", "new.mp3");
        File otherKept = new File(theirs.getCachedPath("kept"));
        File same = new File(mine.getCachedPath("same"));
        // Only other_kept.mp3 and same.mp3 exist on disk.
        Files.write(otherKept.toPath(), new byte[] {1});
        Files.write(same.toPath(), new byte[] {2});

        // "kept" is downloaded in both maps under different names, so theirs is deleted and mine
        // keeps kept.mp3. "same" shares one name, so its file stays. "notYet" isn't downloaded in
        // mine, so their entry wins. "new" is missing from mine and is added.
        mine.mergeFrom(theirs);
        // The deletion is reported through the callback, so the test waits for it.
        Host.until(() -> !deleted.isEmpty());
        assertEquals(Arrays.asList("kept true"), deleted);
        assertFalse(otherKept.exists());
        assertTrue(same.exists());
        assertEquals("kept.mp3", mine.get("kept").fileName);
        assertEquals("theirs_notYet.mp3", mine.get("notYet").fileName);
        assertTrue(mine.containsKey("new"));
    }
}
