/*
 * Runs playlist work on one background worker. LOAD reads a playlist file and checks its age,
 * EXPAND builds a fuller playlist from string-array resources, and SAVE writes the current
 * playlist to a file, while CANCEL is acted on early in onStartCommand. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so static helpers such as
 * isLoadingOrExpanding can query progress without a service instance. A loaded or expanded
 * playlist is kept in the static currentPlaylist and announced to AudioService and through local
 * broadcasts. EXPAND and SAVE act on whatever an earlier LOAD or EXPAND left in currentPlaylist.
 */
package com.draderen.liljonofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472457_PlaylistManager extends IntentService {

    /**
     * Every action string is this prefix plus "action.LOAD", "action.EXPAND", "action.CANCEL" or
     * "action.SAVE", and broadcast actions extend it further through BROADCAST_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.example.liljonofflinealbums.Audio472457.PlaylistManager.";

    private static final String PLAYLIST_MANAGER_PREFS = "com.example.liljonofflinealbums.Audio472457.PlaylistManager";
    /**
     * Extras use their own prefix, and the same keys serve incoming requests and outgoing
     * broadcasts; for example, KEY_FILENAME is on LOAD requests and on PLAYLIST_LOADED.
     */
    private static final String EXTRA_PREFIX =  "com.example.liljonofflinealbums.PlaylistManager.extra.";
    private static final String STATUS_PREF = "STATUS";
    private static final String KEY_FILENAME = EXTRA_PREFIX+"FILENAME";
    private static final String KEY_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    private static final String KEY_STATUS = EXTRA_PREFIX+"STATUS";
    private static final String KEY_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    private static final String KEY_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    private static final String KEY_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String KEY_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String KEY_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    private static final String KEY_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
    /**
     * Receivers tell results apart by action. LOADED and EXPANDED carry the playlist id, SAVED
     * carries the filename, and NOT_LOADED and ERROR carry the status name.
     */
    private static final String PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = BROADCAST_PREFIX+"ERROR";

    /**
     * One day. It applies only when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static, so it outlives a service instance: an EXPAND or SAVE handled in a later service
     * start still finds the last loaded or expanded playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onHandleIntent writes these fields on the worker thread while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds a reader during LOAD and a writer during SAVE, and onDestroy uses status to tell which
     * one it is.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio472457_PlaylistManager() {
        super("Audio472457_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept a file of any age, so a load started from this
        // intent never ends as STALE.
        Intent intent = new Intent(ACTION_PREFIX+"action.LOAD",null,context,Audio472457_PlaylistManager.class);
        intent.putExtra(KEY_FILENAME,filename);
        intent.putExtra(KEY_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when none is stored. A stored
     * string that is not a PlaylistStatus name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS,Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            String statusString = prefs.getString(STATUS_PREF,PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(statusString);
        } else {
            return PlaylistStatus.UNKNOWN;
        }
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This is the status at the moment of the error, so receivers learn which phase failed,
        // for example CANCELLED_EXPANDING or ERROR_SAVING.
        intent.putExtra(KEY_STATUS,status.name());
        if (filename != null) {
            intent.putExtra(KEY_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(KEY_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first for readers in this instance. commit writes synchronously, so
        // readStatus elsewhere sees the new value as soon as this method returns.
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS,Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF,newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the writer created by savePlaylist, so only a read
        // is aborted here.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel requests are handled right away instead of waiting in the work queue
        if (intent != null) {
            String action = intent.getAction();
            // onHandleIntent handles one intent at a time, so a CANCEL queued behind a long load
            // would arrive only after the load finished. Here it acts on the main thread: it flags
            // the running loader or expander and stops the service.
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Passing the intent on still queues it, so onHandleIntent also receives the CANCEL and
        // simply returns.
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                // Set before reading so that isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(KEY_FILENAME);
                // A missing extra gives one day, but createLoadIntent always puts 0.
                long maxAgeMillis = intent.getLongExtra(KEY_MAX_AGE_MILLISECS,DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                } else {
                    Playlist playlist = loadPlaylist(filename,maxAgeMillis);
                    // Cancellation is checked before the result. A load cancelled after the file
                    // was read is still reported as CANCELLED_LOADING, and currentPlaylist stays
                    // unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending so that receivers calling getCurrentPlaylist
                            // see the new playlist. Status stays FRESH, as loadPlaylist set it.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(KEY_FILENAME, filename);
                            loadedIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        return;
                    } else {
                        // status holds whatever loadPlaylist left. That is STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent intent2 = new Intent();
                        intent2.setAction(PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(KEY_STATUS, status.name());
                        intent2.putExtra(KEY_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent2);
                        return;
                    }
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                // EXPAND starts from currentPlaylist. With no earlier successful load, it ends at
                // ERROR_EXPANDING with no playlist id in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each of the four extras must name a string-array resource. The arrays go to
                    // expand in this order: files, titles, descriptions, track types.
                    int filesResId = intent.getIntExtra(KEY_FILES_RES_ID,0);
                    int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID,0);
                    int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID,0);
                    int trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID,0);
                    String filename = intent.getStringExtra(KEY_FILENAME);
                    boolean savePlaylistAfterExpanding = false;
                    // An empty filename turns the save off. A null filename leaves the flag to the
                    // extra, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        savePlaylistAfterExpanding = intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it.
                            expander = new Playlist.PlaylistExpander(playlist.id,playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copied from the current playlist so the expanded one keeps its
                                // description, date, artist and artwork.
                                expander.description = playlist.description;
                                expander.date = playlist.date;
                                expander.artist = playlist.artist;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // Checked again after expand because a CANCEL can arrive from onStartCommand
                    // while expansion runs.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        // The order is: AudioService is told first, then currentPlaylist is
                        // replaced and broadcast, then the optional save runs. A save moves status
                        // on to SAVING and then to SAVED or ERROR_SAVING, so EXPANDED is then not
                        // the final status.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            intent2.putExtra(KEY_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                return;
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again. It ends at ERROR_SAVING when currentPlaylist is
                // null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,intent.getStringExtra(KEY_FILENAME));
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before reading, so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.read(this,filename);
                // A read that was cancelled but did not fail returns null and leaves status at
                // LOADING. The caller then reports CANCELLED_LOADING through loader.isCancelled.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // a non-positive maximum age accepts a playlist file of any age
                long age = now - this.loader.timestamp;
                // Example: with maxAgeMillis at one day (86,400,000) and a timestamp two days old,
                // age is 172,800,000 and the result is STALE. A timestamp later than now gives a
                // negative age and is STALE as well.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService hears of the playlist before onHandleIntent broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to map to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the reader with a writer, so a later onDestroy treats the field as the
            // writer while status is SAVING.
            this.loader = new Playlist.PlaylistFile(playlist);
            if (this.loader != null) {
                try {
                    this.loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(KEY_FILENAME,filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        // Reached for rejected arguments and for a failed write; the success path returns before
        // this line.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }
}
