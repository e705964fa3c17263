/*
 * Launches each album screen and drives it as a user would. It waits for the track list, taps rows
 * to download or inspect tracks, presses dialog buttons, and checks rows, dialogs, toasts, files
 * and the cache service. A row is read as its text, and its status is whatever follows the first "
 * | ". Expected titles, URLs and descriptions come from each album's audio<album>_* resource
 * arrays. Each test starts from Host.reset().
 */
package com.draderen.liljonofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Each test runs over the album screens, started as their launcher entries start them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The same six albums as PlaylistManagersTest, given as their screen classes.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(
            Audio471013.class, Audio472452.class, Audio472455.class, Audio472457.class, Audio472459.class, Audio472461.class);

    @Before
    public void setUp() {
        Host.reset();
    }

    private static String album(Activity screen) {
        // Strips "Audio" from the class name; Audio471013 gives "471013".
        return screen.getClass().getSimpleName().substring("Audio".length());
    }

    private static String[] array(Activity screen, String name) {
        // If the array is missing, getIdentifier returns 0 and getStringArray throws.
        return screen.getResources().getStringArray(screen.getResources().getIdentifier(
                "audio" + album(screen) + "_" + name, "array", screen.getPackageName()));
    }

    private static Activity launchListed(Class<? extends Activity> type) throws Exception {
        return listed(Host.launch(type));
    }

    private static Activity listed(ActivityController<? extends Activity> controller) throws Exception {
        Activity screen = controller.get();
        // Every album here lists three tracks, so a screen counts as ready once three rows show.
        Host.until(() -> Host.rows(screen).size() == 3);
        return screen;
    }

    private static void tap(Activity screen, int row) {
        ListView list = (ListView) screen.findViewById(R.id.tracks);
        // Clicks with no view, using the row index as both position and id.
        list.performItemClick(null, row, row);
    }

    private static String status(Activity screen, int row) {
        String text = Host.rows(screen).get(row);
        // "Title | DOWNLOADED" gives "DOWNLOADED"; "Title | " gives "", the status of a row that
        // is not cached.
        return text.substring(text.indexOf(" | ") + 3);
    }

    private static String url(Activity screen, int row) {
        return array(screen, "files")[row];
    }

    private static void download(Activity screen, int row) throws Exception {
        tap(screen, row);
        // The download is asynchronous, so this waits for the row to show DOWNLOADED.
        Host.until(() -> status(screen, row).equals("DOWNLOADED"));
    }

    /** Taps a cached row: the progress dialog shows first, then the info dialog's text. */
    private static String trackInfo(Activity screen, int row) throws Exception {
        tap(screen, row);
        // Checked straight after the tap, so the progress dialog must be shown synchronously.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Host.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        // The info dialog's text is read from the standard message view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void listsTheAlbumsTracksFromItsArraysThenFromTheSavedPlaylist() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = launchListed(type);
            List<String> expected = new ArrayList<>();
            for (String title : array(screen, "titles"))
                expected.add(title + " | ");
            // A fresh screen lists every title in array order, each with an empty status.
            assertEquals(expected, Host.rows(screen));
            assertEquals(screen.getString(screen.getResources().getIdentifier(
                    "audio" + album(screen) + "_title", "string", screen.getPackageName())), screen.getTitle());
            File saved = screen.getFileStreamPath("Audio" + album(screen) + ".playlist");
            // The screen saves its list to Audio<album>.playlist in the background.
            Host.until(saved::exists);

            long written = saved.lastModified();
            Activity again = launchListed(type);
            assertEquals(expected, Host.rows(again));
            // An unchanged modification time shows that the second launch listed the saved
            // playlist without writing it again.
            assertEquals(written, saved.lastModified());
        }
    }

    @Test
    public void downloadsATappedTrackAndCancelsAQueuedOne() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = launchListed(type);
            download(screen, 0);
            assertTrue(Host.service(AudioCacheService.class).isInCache(url(screen, 0)));
            // The download is known to the cache service, and its file exists at the cached path.
            assertTrue(new File(Host.service(AudioCacheService.class).getCachedPath(url(screen, 0))).exists());

            // While the latch is held, row 1 stays QUEUED; counting it down lets downloading go
            // on.
            CountDownLatch busy = Host.hold(FileDownloader.class);
            tap(screen, 1);
            assertEquals("QUEUED", status(screen, 1));
            // Tapping a queued row a second time cancels it.
            tap(screen, 1);
            Host.deliver();
            busy.countDown();
            Host.until(() -> status(screen, 1).equals("CANCELLED"));
        }
    }

    @Test
    public void showsACachedTracksTagsAndDeletesIt() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = launchListed(type);
            String album = album(screen);
            AudioCacheService cache = Host.service(AudioCacheService.class);
            download(screen, 0);
            String info = trackInfo(screen, 0);
            assertTrue(info, info.contains(array(screen, "titles")[0]));
            assertTrue(info, info.contains("Placeholder Artist"));
            // The album number appears in parentheses in the tag text.
            assertTrue(info, info.contains("(" + album + ")"));

            // Dialog 2's Delete removes the file.
            String path = cache.getCachedPath(url(screen, 0));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Deletion is asynchronous, so this waits until the cache forgets the URL.
            Host.until(() -> !cache.isInCache(url(screen, 0)));
            assertFalse(new File(path).exists());
            // A deleted track's row goes back to an empty status.
            assertEquals("", status(screen, 0));
            // Deleting a URL that was never cached returns false.
            assertFalse(cache.deleteCached(url(screen, 1)));

            // The track without a tag shows the dialog with blanks.
            download(screen, 2);
            String blank = trackInfo(screen, 2);
            // Track 2 has no artist tag, so its Artist line is empty.
            assertTrue(blank, blank.contains("Artist: \n"));
            ((Dialog) ShadowDialog.getLatestDialog()).dismiss();

            // A cached file that is short text, or one that is gone, shows the toast.
            File cached = new File(cache.getCachedPath(url(screen, 2)));
            // Overwrites the cached file with text that is not MP3 data, so reading tags must
            // fail.
            Files.write(cached.toPath(), "short text, not an MP3 track".getBytes());
            // Records the toast count so the two toasts below can be counted from it.
            int toasts = ShadowToast.shownToastCount();
            tap(screen, 2);
            Host.until(() -> ShadowToast.shownToastCount() == toasts + 1);
            // With the file gone, the tap must show the same toast.
            cached.delete();
            tap(screen, 2);
            Host.until(() -> ShadowToast.shownToastCount() == toasts + 2);
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void goingBackToAnAlbumMakesItsCacheFileCurrentAndLeavingTheFrontSavesIt() throws Exception {
        ActivityController<Audio471013> first = Host.launch(Audio471013.class);
        // The first album downloads a track, then pauses while a second album screen takes the
        // front.
        Activity one = listed(first);
        String url = url(one, 0);
        download(one, 0);
        first.pause();
        ActivityController<Audio472452> second = Host.launch(Audio472452.class);
        listed(second);
        second.pause();
        // Coming back to the first album must make its own cache file current again.
        first.resume();
        Host.until(() -> status(one, 0).equals("DOWNLOADED"));
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertEquals("Audio471013.cache", ReflectionHelpers.getField(cache, "currentFilename"));
        assertTrue(cache.isInCache(url));

        trackInfo(one, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> !cache.isInCache(url));
        // The deletion so far is only in memory; the file on disk still lists the URL.
        assertTrue(AudioCacheMap.load(one, "Audio471013.cache").isInCache(url));
        // Recording starts before the pause so that the SAVED broadcast it triggers is not missed.
        List<Intent> saved = Host.record("com.example.liljonofflinealbums.AudioCache.broadcast.SAVED");
        first.pause();
        Host.until(() -> !saved.isEmpty());
        // After the save, the file on disk no longer lists the deleted URL.
        assertFalse(AudioCacheMap.load(one, "Audio471013.cache").isInCache(url));
    }

    @Test
    public void artworkKeepsItsAspectRatioWithinTheScreensShare() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = launchListed(type);
            View artwork = screen.findViewById(R.id.artwork);
            View root = screen.findViewById(R.id.album);
            // Android measures a new window twice before its first layout; the second pass sees
            // the root's size.
            artwork.requestLayout();
            // A new layout is requested, and the test waits until it has run.
            Host.until(() -> !artwork.isLayoutRequested());
            assertTrue(artwork.getHeight() > 0);
            // The artwork may take at most 40% of the root's height, plus 0.5 for rounding. For
            // example, a root 1000 px tall allows 400.5.
            assertTrue(artwork.getWidth() + "x" + artwork.getHeight() + " in " + root.getWidth() + "x" + root.getHeight(), artwork.getHeight() <= root.getHeight() * 0.4 + 0.5);
            // Width over height must stay within 0.02 of 4:3, for example 400x300.
            assertEquals(4.0 / 3.0, (double) artwork.getWidth() / artwork.getHeight(), 0.02);
        }
    }
}
