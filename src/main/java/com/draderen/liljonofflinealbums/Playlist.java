/*
 * Holds an album's details and tracks, with two builders: PlaylistFile stores a playlist as JSON
 * in the app's private files and turns it back into a Playlist, and PlaylistExpander makes tracks
 * from parallel arrays. FIELDS, values and setValues share one order, which the JSON keys follow.
 * Both builders keep their progress and cancel state in volatile fields, so another thread can
 * poll or stop them.
 */
package com.draderen.liljonofflinealbums;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's playlist: its details and its tracks.
 */
public class Playlist {
    /**
     * Position i names the JSON key for values()[i] and for setValues' values[i]; a new field must
     * be added to all three in step.
     */
    private static final String[] FIELDS = {"id", "title", "description", "artist", "album", "genre", "artwork", "source", "date"};

    public String id, title, description, artist, album, genre, artwork, source, date;
    public List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    String[] values() {
        return new String[] {id, title, description, artist, album, genre, artwork, source, date};
    }

    /**
     * Fewer than nine entries throws ArrayIndexOutOfBoundsException; extra ones are ignored.
     */
    void setValues(String[] values) {
        id = values[0];
        title = values[1];
        description = values[2];
        artist = values[3];
        album = values[4];
        genre = values[5];
        artwork = values[6];
        source = values[7];
        date = values[8];
    }

    /**
     * A playlist file in the app's private files: JSON with the time it was written, the
     * playlist's fields and its tracks. Set abortReason to CANCELLED to stop a read.
     */
    public static class PlaylistFile {
        public enum AbortReason { NONE, CANCELLED, FAILED }

        private enum State { PENDING, RUNNING, DONE }

        /**
         * read sets FAILED; nothing here sets CANCELLED, which a caller writes to stop a read.
         */
        public volatile AbortReason abortReason = AbortReason.NONE;
        public long timestamp;
        private volatile State state = State.PENDING;
        private JSONObject json;

        public PlaylistFile() {
        }

        /**
         * org.json drops a key put with null, so null fields are absent from the file and
         * toPlaylist reads them back as null.
         */
        public PlaylistFile(Playlist playlist) {
            json = new JSONObject();
            try {
                String[] values = playlist.values();
                for (int i = 0; i < FIELDS.length; i++)
                    json.put(FIELDS[i], values[i]);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks)
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("type", item.type));
                json.put("tracks", tracks);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public boolean isCancelled() {
            return abortReason == AbortReason.CANCELLED;
        }

        public boolean hasFailed() {
            return abortReason == AbortReason.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /**
         * Throws FileNotFoundException for a missing file. Content that is no playlist file sets
         * abortReason FAILED.
         */
        public void read(Context context, String filename) throws IOException {
            // RUNNING is set before opening, so a missing file still ends DONE through finally
            // while the FileNotFoundException reaches the caller.
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while (!isCancelled() && (n = in.read(buffer)) > 0)
                    bytes.write(buffer, 0, n);
                // A cancelled read leaves json and timestamp untouched and abortReason CANCELLED,
                // never FAILED.
                if (isCancelled())
                    return;
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file lacking a "timestamp" that getLong can read throws here and counts as
                // FAILED, though json already holds the parsed object.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                if (!isCancelled())
                    abortReason = AbortReason.FAILED;
            } finally {
                state = State.DONE;
            }
        }

        /**
         * json must come from the Playlist constructor or a read that got to parsing; a missing
         * "tracks" array gives no tracks, and a missing track key gives "".
         */
        public Playlist toPlaylist(Context context) {
            Playlist playlist = new Playlist(null, null);
            String[] values = new String[FIELDS.length];
            for (int i = 0; i < FIELDS.length; i++)
                values[i] = json.isNull(FIELDS[i]) ? null : json.optString(FIELDS[i]);
            playlist.setValues(values);
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; null != tracks && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                playlist.tracks.add(new AudioItem(track.optString("title"), track.optString("path"),
                        track.optString("description"), track.optString("type")));
            }
            return playlist;
        }

        /**
         * Same precondition on json as toPlaylist. The timestamp is stored in the object as well
         * as the file, so timestamp matches what a later read returns.
         */
        public void write(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                state = State.DONE;
            }
        }
    }

    /**
     * Makes a playlist with one track for each of an album's files, from the album's string
     * arrays. Set its fields before expand; cancel stops it between tracks.
     */
    public static class PlaylistExpander extends Playlist {
        private volatile boolean cancelled, running, done;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /**
         * titles, descriptions and trackTypes must be at least as long as files. Tracks are
         * appended, so a second call adds the files again, and a cancel keeps the tracks added so
         * far.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++)
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            running = false;
            done = true;
            return this;
        }

        /**
         * Null when cancelled.
         */
        public Playlist getPlaylist() {
            // Stays null after a cancel even if expand had finished.
            if (cancelled)
                return null;
            Playlist playlist = new Playlist(id, title);
            playlist.setValues(values());
            // A new list, so later changes to this expander's tracks don't reach the returned
            // playlist; the AudioItems are shared.
            playlist.tracks = new ArrayList<AudioItem>(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Cancelling before expand starts does not change this; only expand does.
         */
        public boolean isPending() {
            return !running && !done;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
