/*
 * Drives each album's playlist service through reflection, as its album screen would, and checks
 * the broadcasts the service sends and the status and current playlist it keeps. A Manager per
 * album finds the service class from the album number and reads its action prefix. From that
 * prefix it derives every action, extra and broadcast name. run() clears the recorded broadcasts,
 * starts one command on the service and returns the first broadcast of the wanted name. Each test
 * starts from Host.reset() and repeats its checks for all six albums.
 */
package com.draderen.liljonofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Each test runs over the six playlist services. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Album numbers. Each one names an Audio<number>_PlaylistManager service class and the
     * audio<number>_* resource arrays, and each test loops over all six.
     */
    private static final String[] ALBUMS = {"471013", "472452", "472455", "472457", "472459", "472461"};

    /** One album's playlist service, reached as its album screen reaches it. */
    private static final class Manager {
        final String album;
        /**
         * Found by name at construction; asSubclass makes a class that is not a Service fail with
         * ClassCastException before any test step runs.
         */
        final Class<? extends Service> type;
        final String prefix;
        /**
         * Extra names are the prefix with its "Audio<album>." part cut out, plus "extra.". For a
         * prefix such as "p.Audio471013.", this gives "p.extra.".
         */
        final String extra;
        /**
         * Collects broadcasts with the five names registered in the constructor. Tests index it
         * and expect the broadcasts in the order they were sent.
         */
        final List<Intent> seen;

        Manager(String album) throws ClassNotFoundException {
            this.album = album;
            type = Class.forName("com.draderen.liljonofflinealbums.Audio" + album + "_PlaylistManager").asSubclass(Service.class);
            // Actions, broadcasts, extras and the preferences name all follow from this one static
            // value, so the tests need no hard-coded per-album strings.
            prefix = ReflectionHelpers.callStaticMethod(type, "getActionPrefix");
            extra = prefix.replace("Audio" + album + ".", "") + "extra.";
            seen = Host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                    prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        }

        Intent intent(String action) {
            // An explicit intent: the component is the service class, and the action is the prefix
            // plus "action." plus the given name.
            return new Intent(prefix + "action." + action, null, Host.app(), type);
        }

        int array(String name) {
            // getIdentifier gives 0 when the album has no such array, and that 0 is then sent as
            // the resource id.
            return PlaylistManagersTest.array(album, name);
        }

        Intent expand(String filename) {
            // Carries the four resource ids and the target file. Because SAVE_AFTER_EXPANDING is
            // set, the tests wait for PLAYLIST_SAVED rather than PLAYLIST_EXPANDED.
            return intent("EXPAND").putExtra(extra + "FILES_RES_ID", array("files"))
                    .putExtra(extra + "TITLES_RES_ID", array("titles"))
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", array("descriptions"))
                    .putExtra(extra + "TRACK_TYPES_RES_ID", array("track_types"))
                    .putExtra(extra + "FILENAME", filename)
                    .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        }

        Intent load(String filename) {
            // Built by the service's own createLoadIntent so the load matches the app's. Callers
            // may still add extras, as the stale-file test adds MAX_AGE_MILLISECS.
            return ReflectionHelpers.callStaticMethod(type, "createLoadIntent",
                    ClassParameter.from(Context.class, Host.app()), ClassParameter.from(String.class, filename));
        }

        /** Starts the intent and returns the first broadcast of that name that it sends. */
        Intent run(Intent intent, String broadcast) throws Exception {
            // Drops whatever was recorded before this call. Anything sent afterwards stays in the
            // list, even a reply to a command started earlier.
            seen.clear();
            // Calls onStartCommand directly on the instance Host supplies, with start id 1, rather
            // than going through startService.
            Host.service(type).onStartCommand(intent, 0, 1);
            // A one-element array lets the lambda store its result.
            Intent[] found = new Intent[1];
            Host.until(() -> {
                // Only the first match is kept. Other broadcasts, such as PLAYLIST_EXPANDED ahead
                // of PLAYLIST_SAVED, stay in seen for the test to inspect.
                for (Intent sent : seen)
                    if (found[0] == null && sent.getAction().equals(prefix + "broadcast." + broadcast))
                        found[0] = sent;
                return found[0] != null;
            });
            return found[0];
        }

        String status(Intent broadcast) {
            return broadcast.getStringExtra(extra + "STATUS");
        }

        Object call(String method) {
            // Names starting with "is" or ending with "Status" (isExpanding, getStatus,
            // readStatus) are called with the app as a ContextWrapper. Others, such as
            // getCurrentPlaylist, get no arguments.
            if (method.startsWith("is") || method.endsWith("Status"))
                return ReflectionHelpers.callStaticMethod(type, method, ClassParameter.from(ContextWrapper.class, Host.app()));
            return ReflectionHelpers.callStaticMethod(type, method);
        }

        PlaylistStatus storedStatus() {
            // Albums 472452, 472457 and 472461 expose the stored status as readStatus and the rest
            // as getStatus. Both are routed through call() with the app context.
            return (PlaylistStatus) call(album.equals("472452") || album.equals("472457") || album.equals("472461") ? "readStatus" : "getStatus");
        }

        void setCurrentPlaylist(Playlist playlist) {
            ReflectionHelpers.callStaticMethod(type, "setCurrentPlaylist", ClassParameter.from(Playlist.class, playlist));
        }

        Playlist currentPlaylist() {
            return (Playlist) call("getCurrentPlaylist");
        }

        void writeFile(String filename, String content) throws Exception {
            // Writes to the app's private files directory, which is where getFileStreamPath looks
            // in the other tests.
            try (OutputStream out = Host.app().openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(content.getBytes("UTF-8"));
            }
        }
    }

    @Before
    public void setUp() {
        // Runs before each test, so every test starts from Host.reset().
        Host.reset();
    }

    @Test
    public void expandsSavesAndLoadsEachAlbumsPlaylist() throws Exception {
        for (String album : ALBUMS) {
            Manager manager = new Manager(album);
            // Expansion fills the current playlist. Without one, the service reports
            // ERROR_EXPANDING, as reportsExpandingAndSavingWithoutAPlaylist shows.
            manager.setCurrentPlaylist(new Playlist("playlist-" + album, "Album " + album));
            Intent expanded = manager.run(manager.expand(album + ".playlist"), "PLAYLIST_SAVED");
            assertEquals(PlaylistStatus.SAVED, manager.storedStatus());
            // seen.get(0) is the first broadcast after the clear, so the expansion must be
            // reported before the save.
            assertEquals(prefixed(manager, "PLAYLIST_EXPANDED"), manager.seen.get(0).getAction());
            assertEquals("playlist-" + album, manager.seen.get(0).getStringExtra(manager.extra + "PLAYLIST_ID"));
            assertEquals(album + ".playlist", expanded.getStringExtra(manager.extra + "FILENAME"));
            assertTracks(album, manager.currentPlaylist());
            // The same expanded tracks must also be readable from AudioService's static playlist
            // field.
            assertTracks(album, ReflectionHelpers.<Playlist>getStaticField(AudioService.class, "playlist"));

            // With no current playlist set, the checks below can only pass if the load rebuilds
            // the playlist from the saved file.
            manager.setCurrentPlaylist(null);
            Intent loaded = manager.run(manager.load(album + ".playlist"), "PLAYLIST_LOADED");
            assertEquals("playlist-" + album, loaded.getStringExtra(manager.extra + "PLAYLIST_ID"));
            // A successful load stores FRESH, not SAVED.
            assertEquals(PlaylistStatus.FRESH, manager.storedStatus());
            assertEquals("playlist-" + album, manager.currentPlaylist().id);
            assertTracks(album, manager.currentPlaylist());
        }
    }

    private static int array(String album, String name) {
        // Returns 0 when the album lacks the array, in which case getStringArray in assertTracks
        // throws.
        return Host.app().getResources().getIdentifier("audio" + album + "_" + name, "array", Host.app().getPackageName());
    }

    private static String prefixed(Manager manager, String broadcast) {
        return manager.prefix + "broadcast." + broadcast;
    }

    private static void assertTracks(String album, Playlist playlist) {
        String[] files = Host.app().getResources().getStringArray(array(album, "files"));
        String[] titles = Host.app().getResources().getStringArray(array(album, "titles"));
        String[] descriptions = Host.app().getResources().getStringArray(array(album, "descriptions"));
        // The album is the failure message, so a count mismatch names the album that failed.
        assertEquals(album, files.length, playlist.tracks.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem item = playlist.tracks.get(i);
            assertEquals(files[i], item.path);
            assertEquals(titles[i], item.title);
            assertEquals(descriptions[i], item.description);
            assertEquals("audio/mpeg", item.type);
        }
    }

    @Test
    public void refusesStaleMissingDamagedAndUnnamedFiles() throws Exception {
        // 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms.
        long twoDays = 2 * 24 * 60 * 60 * 1000L;
        for (String album : ALBUMS) {
            Manager manager = new Manager(album);
            // A well-formed playlist whose timestamp is two days in the past and whose track list
            // is empty.
            manager.writeFile("old.playlist", "{\"timestamp\": " + (System.currentTimeMillis() - twoDays) + ", \"id\": \"old\", \"tracks\": []}");
            // A maximum age of one day (86,400,000 ms) makes the two-day-old file too old, so the
            // load must report STALE.
            Intent stale = manager.load("old.playlist").putExtra(manager.extra + "MAX_AGE_MILLISECS", twoDays / 2);
            assertEquals("STALE", manager.status(manager.run(stale, "PLAYLIST_NOT_LOADED")));
            // A file that does not exist gives NOT_FOUND.
            assertEquals("NOT_FOUND", manager.status(manager.run(manager.load("none.playlist"), "PLAYLIST_NOT_LOADED")));
            manager.writeFile("damaged.playlist", "no playlist");
            assertEquals("ERROR_LOADING", manager.status(manager.run(manager.load("damaged.playlist"), "PLAYLIST_NOT_LOADED")));
            // An empty filename gives the same ERROR_LOADING status, but sent as an ERROR
            // broadcast rather than PLAYLIST_NOT_LOADED.
            assertEquals("ERROR_LOADING", manager.status(manager.run(manager.load(""), "ERROR")));
            // The last failed load leaves ERROR_LOADING as the stored status.
            assertEquals(PlaylistStatus.ERROR_LOADING, manager.storedStatus());
        }
    }

    @Test
    public void reportsExpandingAndSavingWithoutAPlaylist() throws Exception {
        for (String album : ALBUMS) {
            Manager manager = new Manager(album);
            manager.setCurrentPlaylist(null);
            // Both expanding and saving fail when there is no current playlist, and each reports
            // its own status.
            assertEquals("ERROR_EXPANDING", manager.status(manager.run(manager.expand("x.playlist"), "ERROR")));
            Intent error = manager.run(manager.intent("SAVE").putExtra(manager.extra + "FILENAME", "x.playlist"), "ERROR");
            assertEquals("ERROR_SAVING", manager.status(error));
            // The SAVE error echoes the filename it was given.
            assertEquals("x.playlist", error.getStringExtra(manager.extra + "FILENAME"));
            // A failed save must leave no file behind.
            assertFalse(Host.app().getFileStreamPath("x.playlist").exists());
        }
    }

    @Test
    public void cancelsLoadingAndExpanding() throws Exception {
        for (String album : ALBUMS) {
            Manager manager = new Manager(album);
            manager.setCurrentPlaylist(new Playlist("cancelled", "Cancelled"));
            // This cancel comes before any work is queued, yet the next load still reports
            // CANCELLED_LOADING, so the cancel carries over to the next command.
            Host.service(manager.type).onStartCommand(manager.intent("CANCEL"), 0, 1);
            assertEquals("CANCELLED_LOADING", manager.status(manager.run(manager.load("none.playlist"), "ERROR")));
            // Queued behind the expansion, a load's reply comes after all that the expansion sends.
            Host.service(manager.type).onStartCommand(manager.expand("c.playlist"), 0, 2);
            // The clear inside run happens after the expansion starts, but the expansion's reply
            // still lands after the clear, ahead of the load's.
            manager.run(manager.load("none.playlist"), "ERROR");
            // run returns as soon as the load's ERROR appears, so this waits until both replies
            // are present before indexing them.
            Host.until(() -> manager.seen.size() >= 2);
            assertEquals("CANCELLED_EXPANDING", manager.status(manager.seen.get(0)));
            assertEquals("CANCELLED_LOADING", manager.status(manager.seen.get(1)));
            // A cancelled expansion must not write its file.
            assertFalse(Host.app().getFileStreamPath("c.playlist").exists());
        }
    }

    @Test
    public void statusQueriesFollowTheStoredStatus() throws Exception {
        for (String album : ALBUMS) {
            Manager manager = new Manager(album);
            // Before anything is written, the stored status is UNKNOWN.
            assertEquals(PlaylistStatus.UNKNOWN, manager.storedStatus());
            // The preferences file name is the prefix without its last character. For example, a
            // prefix "x.Audio471013." gives "x.Audio471013".
            String prefs = manager.prefix.substring(0, manager.prefix.length() - 1);
            for (PlaylistStatus status : PlaylistStatus.values()) {
                // commit() writes synchronously, so the reads below see the new value.
                Host.app().getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
                assertEquals(status, manager.storedStatus());
                // Covers every PlaylistStatus value. EXPANDING counts as loading and as saving
                // too, so it is the only status for which all three queries are true.
                assertEquals(status == PlaylistStatus.EXPANDING, manager.call("isExpanding"));
                assertEquals(status == PlaylistStatus.EXPANDING || status == PlaylistStatus.LOADING, manager.call("isLoadingOrExpanding"));
                assertEquals(status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING, manager.call("isSavingOrExpanding"));
            }
        }
    }
}
