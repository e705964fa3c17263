/*
 * An IntentService that loads, saves and expands a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. The latest loaded or
 * expanded playlist lives in the static currentPlaylist, which is shared by all instances: SAVE
 * writes it to a file and EXPAND reads it, so a successful LOAD or a setCurrentPlaylist call must
 * come first. Each step records a PlaylistStatus both in a field and in private SharedPreferences,
 * so the static helpers can check progress from any context. A CANCEL is seen in onStartCommand on
 * the main thread, which flags the running reader or expander; the worker checks those flags after
 * each step.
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

public class Audio472459_PlaylistManager extends IntentService {
   /**
    * The action and broadcast strings below are this prefix plus a suffix, e.g. prefix +
    * "action.LOAD"; the extra keys use a different prefix without "Audio472459".
    */
   public static String getActionPrefix() {
      return "com.samplestudio.liljonofflinealbums.Audio472459.PlaylistManager.";
   }

   /**
    * Static, so it outlives a single service instance. It is replaced only by a successful load or
    * expand, or by setCurrentPlaylist, so a failed load leaves the previous playlist in place.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
    * broadcastError copies it into the STATUS extra.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * The reader or writer and the expander in use, held in fields so onStartCommand and onDestroy
    * can abort them from the main thread while the worker is inside read or expand.
    */
   private volatile Playlist.PlaylistFile pf;
   private volatile Playlist.PlaylistExpander pe;
   /**
    * Set only by CANCEL and never cleared here, so any later LOAD or EXPAND handled by this same
    * instance reports itself as cancelled.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcaster;

   public Audio472459_PlaylistManager() {
      super("Audio472459_PlaylistManager");
   }

   /**
    * Runs on the IntentService worker thread and picks a branch from the intent action; an unknown
    * action or a null intent does nothing.
    */
   @Override protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (("com.samplestudio.liljonofflinealbums" + ".Audio472459.PlaylistManager.action.LOAD").equals(action)) {
            // Stored before reading so that isLoadingOrExpanding reports true for the whole read.
            setStatus(PlaylistStatus.LOADING);
            final String filename =
                  intent.getStringExtra("com.samplestudio.liljonofflinealbums" + ".PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is absent.
            // createLoadIntent passes 0, which turns off the age check in loadPlaylist.
            final long maxAge = intent
                  .getLongExtra("com.samplestudio.liljonofflinealbums" + ".PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
            // A null or empty filename fails at once without touching storage; broadcastError
            // leaves out the FILENAME extra when it is null.
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            } else {
               final Playlist playlist = loadPlaylist(filename, maxAge);
               // Cancellation is checked before the result because loadPlaylist returns null on a
               // cancelled read without setting a status; the pf and pe flags catch a cancel that
               // reached the reader or expander but not this field.
               if (cancelled || (pf != null && pf.isCancelled()) || (pe != null && pe.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else if (playlist != null) {
                  if (playlist != null) {
                     final Intent bcIntent = new Intent();
                     bcIntent.setAction(
                           "com.samplestudio.liljonofflinealbums" + ".Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = playlist;
                     bcIntent.putExtra("com.samplestudio.liljonofflinealbums" + ".PlaylistManager.extra.FILENAME", filename);
                     bcIntent.putExtra("com.samplestudio.liljonofflinealbums" + ".PlaylistManager.extra.PLAYLIST_ID",
                           playlist.id);
                     broadcaster.sendBroadcast(bcIntent);
                  }
               } else {
                  // The STATUS extra carries whatever loadPlaylist left, such as STALE,
                  // NOT_FOUND or ERROR_LOADING.
                  final Intent bcIntent = new Intent();
                  bcIntent.setAction(
                        "com.samplestudio.liljonofflinealbums" + ".Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  bcIntent.putExtra("com.samplestudio.liljonofflinealbums" + ".PlaylistManager.extra.STATUS", status.name());
                  bcIntent.putExtra("com.samplestudio.liljonofflinealbums" + ".PlaylistManager.extra.FILENAME", filename);
                  broadcaster.sendBroadcast(bcIntent);
               }
            }
         } else if (("com.samplestudio.liljonofflinealbums" + ".Audio472459.PlaylistManager.action.SAVE").equals(action)) {
            // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
            // savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            final String filename =
                  intent.getStringExtra("com.samplestudio.liljonofflinealbums" + ".PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
         } else if (("com.samplestudio.liljonofflinealbums" + ".Audio472459.PlaylistManager.action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy, so a setCurrentPlaylist call during the expand does not change which
            // playlist is expanded or whose id is reported.
            final Playlist suppliedPlaylist = currentPlaylist;
            boolean save = false;
            if (suppliedPlaylist != null) {
               final String id = suppliedPlaylist.id;
               // The four resource ids fall back to 0 when absent, and getStringArray throws
               // Resources.NotFoundException for an id that does not exist, so callers must supply
               // all four.
               final int filesId = intent.getIntExtra("com.samplestudio.liljonofflinealbums" + ".PlaylistManager.extra.FILES_RES_ID",
                     0);
               final int titlesId = intent
                     .getIntExtra("com.samplestudio.liljonofflinealbums" + ".PlaylistManager.extra.TITLES_RES_ID", 0);
               final int descriptionsId = intent.getIntExtra(
                     "com.samplestudio.liljonofflinealbums" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               final int trackTypesId = intent.getIntExtra(
                     "com.samplestudio.liljonofflinealbums" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               final String filename =
                     intent.getStringExtra("com.samplestudio.liljonofflinealbums" + ".PlaylistManager.extra.FILENAME");
               // A null filename also passes this check, since "".equals(null) is false; if
               // SAVE_AFTER_EXPANDING is then true, savePlaylist ends in ERROR_SAVING.
               if (!"".equals(filename)) {
                  save = intent
                        .getBooleanExtra("com.samplestudio.liljonofflinealbums" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                              false);
               }
               Playlist expandedPlaylist = null;
               // An early check so that a cancel that came in before this intent skips reading the
               // resources.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, suppliedPlaylist.id);
                  return;
               } else if (suppliedPlaylist != null) {
                  final Resources resources = getResources();
                  if (resources != null) {
                     // Stored in the field before expand starts so that a CANCEL arriving
                     // mid-expand can reach it through pe.cancel().
                     pe = new Playlist.PlaylistExpander(suppliedPlaylist.id, suppliedPlaylist.title);
                     if (pe != null) {
                        final String[] files = resources.getStringArray(filesId);
                        final String[] titles = resources.getStringArray(titlesId);
                        final String[] descriptions = resources.getStringArray(descriptionsId);
                        final String[] trackTypes = resources.getStringArray(trackTypesId);
                        pe.title = suppliedPlaylist.title;
                        pe.artist = suppliedPlaylist.artist;
                        pe.description = suppliedPlaylist.description;
                        pe.artwork = suppliedPlaylist.artwork;
                        expandedPlaylist = pe.expand(files, titles, descriptions, trackTypes).getPlaylist();
                     }
                  }
               }
               // Checked again after expand, since a cancel during expand can still return a
               // partial result.
               if (cancelled || (pe != null && pe.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, id);
               } else if (expandedPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService gets the expanded playlist, before currentPlaylist is swapped for
                  // it.
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  if (expandedPlaylist != null) {
                     final Intent bcIntent = new Intent();
                     bcIntent.setAction(
                           "com.samplestudio.liljonofflinealbums" + ".Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // From here on a SAVE writes the expanded playlist, not the loaded one.
                     currentPlaylist = expandedPlaylist;
                     bcIntent.putExtra("com.samplestudio.liljonofflinealbums" + ".PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     broadcaster.sendBroadcast(bcIntent);
                  }
                  // The save runs after PLAYLIST_EXPANDED is sent, so the status goes EXPANDED,
                  // then SAVING, then SAVED or ERROR_SAVING, and a PLAYLIST_SAVED or ERROR
                  // broadcast follows.
                  if (save) {
                     savePlaylist(expandedPlaylist, filename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, id);
               }
            } else {
               // No current playlist, so the error broadcast carries neither a filename nor an id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (("com.samplestudio.liljonofflinealbums" + ".Audio472459.PlaylistManager.action.CANCEL").equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a long
    * read or expand is still running instead of waiting behind it. The CANCEL intent is still
    * passed to super and reaches onHandleIntent, which ignores it.
    */
   @Override public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         if (("com.samplestudio.liljonofflinealbums" + ".Audio472459.PlaylistManager.action.CANCEL").equals(action)) {
            cancelled = true;
            if (pf != null) {
               pf.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;
            }
            if (pe != null) {
               pe.cancel();
            }
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override public void onCreate() {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override public void onDestroy() {
      // A file operation is aborted unless the status is SAVING, so a write that is under way is
      // left to finish; an expander is cancelled whenever it is pending or running.
      if (status != PlaylistStatus.SAVING && pf != null && (pf.isPending() || pf.isRunning())) {
         pf.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;
      }
      if (pe != null && (pe.isPending() || pe.isRunning())) {
         pe.cancel();
      }
      super.onDestroy();
   }

   /**
    * Builds an explicit LOAD intent aimed at this service class, with a max age of 0.
    */
   static Intent createLoadIntent(final Context context, final String filename) {
      final Intent intent = new Intent("com.samplestudio.liljonofflinealbums" + ".Audio472459.PlaylistManager.action.LOAD", null, context,
            Audio472459_PlaylistManager.class);
      intent.putExtra("com.samplestudio.liljonofflinealbums" + ".PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.samplestudio.liljonofflinealbums" + ".PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
      return intent;
   }

   /**
    * Returns null when the read is cancelled or fails, or when the file is stale, missing or
    * unreadable. Status is set for every outcome except a cancelled read.
    */
   private Playlist loadPlaylist(final String filename, final long maxAge) {
      Playlist result = null;
      pf = new Playlist.PlaylistFile();
      if (pf != null) {
         PlaylistStatus errStatus;
         try {
            // The start time is taken before the read so that the file's age is measured from the
            // moment loading began.
            final long startTime = System.currentTimeMillis();
            pf.read(this, filename);
            if (pf.isCancelled() || pf.hasFailed()) {
               if (pf.hasFailed())
                  setStatus(PlaylistStatus.ERROR_LOADING);
               return result;
            }
            final long fileAge = startTime - pf.timestamp;
            // With a max age of 86,400,000 ms (one day) and a timestamp 90,000,000 ms before
            // startTime, fileAge exceeds maxAge and the file is STALE with a null result. A
            // timestamp later than startTime gives a negative age and is also stale. A maxAge of 0
            // accepts any age.
            if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
               setStatus(PlaylistStatus.STALE);
            } else {
               result = pf.toPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               // AudioService is told about the playlist here, before onHandleIntent sends
               // PLAYLIST_LOADED.
               AudioService.onPlaylistLoaded(result);
            }
            return result;
         } catch (final FileNotFoundException e) {
            errStatus = PlaylistStatus.NOT_FOUND;
         } catch (final IOException e) {
            e.printStackTrace();
            errStatus = PlaylistStatus.ERROR_LOADING;
         }
         // Only the status is set here; onHandleIntent then sends PLAYLIST_NOT_LOADED with it.
         setStatus(errStatus);
      }
      return result;
   }

   /**
    * Reads the persisted value, so any context can query it, not only the running service; it is
    * UNKNOWN if never set, and valueOf throws IllegalArgumentException for a stored name that is
    * not a PlaylistStatus.
    */
   static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      final SharedPreferences prefs = contextWrapper
            .getSharedPreferences("com.samplestudio.liljonofflinealbums" + ".Audio472459.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
         result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return result;
   }

   static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
      final PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(final ContextWrapper contextWrapper) {
      final PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
      final PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Supplies the playlist that later SAVE and EXPAND intents act on.
    */
   static void setCurrentPlaylist(final Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * commit() writes synchronously, so the stored status is updated before the caller goes on to
    * broadcast or start the next step.
    */
   private void setStatus(final PlaylistStatus status) {
      this.status = status;
      final SharedPreferences prefs = getSharedPreferences("com.samplestudio.liljonofflinealbums" + ".Audio472459.PlaylistManager",
            Context.MODE_PRIVATE);
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }

   /**
    * Replaces pf with a writer for this playlist, so onDestroy sees it; while the status is
    * SAVING, onDestroy leaves that write alone.
    */
   private void savePlaylist(final Playlist playlist, final String filename) {
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      } else {
         setStatus(PlaylistStatus.SAVING);
         pf = new Playlist.PlaylistFile(playlist);
         if (pf == null) {
         } else try {
            pf.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent bcIntent = new Intent();
            bcIntent.setAction("com.samplestudio.liljonofflinealbums" + ".Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcIntent.putExtra("com.samplestudio.liljonofflinealbums" + ".PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(bcIntent);
         } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
         }
      }
   }

   /**
    * The STATUS extra comes from the current field, so each caller sets the failing status before
    * calling this.
    */
   private void broadcastError(final String filename, final String id) {
      final Intent bcIntent = new Intent();
      bcIntent.setAction("com.samplestudio.liljonofflinealbums" + ".Audio472459.PlaylistManager.broadcast.ERROR");
      bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
      bcIntent.putExtra("com.samplestudio.liljonofflinealbums" + ".PlaylistManager.extra.STATUS", status.name());
      if (filename != null) {
         bcIntent.putExtra("com.samplestudio.liljonofflinealbums" + ".PlaylistManager.extra.FILENAME", filename);
      }
      if (id != null) {
         bcIntent.putExtra("com.samplestudio.liljonofflinealbums" + ".PlaylistManager.extra.PLAYLIST_ID", id);
      }
      broadcaster.sendBroadcast(bcIntent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
}
