package com.draderen.liljonofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests one at a time on the IntentService worker thread. Cancel
 * requests are handled in onStartCommand on the main thread. The status is mirrored into
 * SharedPreferences so that the static queries can read it from any Context.
 */
public class Audio472455_PlaylistManager extends IntentService
{
   // the action to load a playlist
   private static final String ACTION_LOAD = "com.sampledev.liljonofflinealbums.Audio472455.PlaylistManager.action.LOAD";

   // the action to expand a playlist
   private static final String ACTION_EXPAND = "com.sampledev.liljonofflinealbums.Audio472455.PlaylistManager.action.EXPAND";

   // the action to save a playlist
   private static final String ACTION_SAVE = "com.sampledev.liljonofflinealbums.Audio472455.PlaylistManager.action.SAVE";

   // the action to cancel a playlist load, expand, or save
   private static final String ACTION_CANCEL = "com.sampledev.liljonofflinealbums.Audio472455.PlaylistManager.action.CANCEL";

   // the extra to hold a file name
   private static final String EXTRA_FILENAME = "com.sampledev.liljonofflinealbums.PlaylistManager.extra.FILENAME";

   // the extra to hold a resource ID for a string array of files
   private static final String EXTRA_FILES_RES_ID = "com.sampledev.liljonofflinealbums.PlaylistManager.extra.FILES_RES_ID";

   // the extra to hold a resource ID for a string array of titles
   private static final String EXTRA_TITLES_RES_ID = "com.sampledev.liljonofflinealbums.PlaylistManager.extra.TITLES_RES_ID";

   // the extra to hold a resource ID for a string array of descriptions
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.liljonofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

   // the extra to hold a resource ID for a string array of track types
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.liljonofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   // the extra to indicate that a playlist should be saved after it is expanded
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.liljonofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   // the extra to hold a playlist's maximum age in milliseconds; if a
   // playlist file is older than this, the playlist will not be loaded
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.liljonofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";

   // the prefix of this service's actions and broadcasts
   private static final String ACTION_PREFIX = "com.sampledev.liljonofflinealbums.Audio472455.PlaylistManager.";

   // the name of the SharedPreferences that hold the playlist manager's status
   private static final String PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

   // the preference key for a playlist's status
   private static final String PREF_KEY_STATUS = "STATUS";

   // the broadcast message when a playlist has been loaded
   private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

   // the broadcast message when a playlist could not be loaded
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

   // the broadcast message when a playlist has been expanded
   private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

   // the broadcast message when a playlist has been saved
   private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

   // the broadcast message when an error has occurred
   private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

   // the extra that holds an operation's status as the name
   // of a PlaylistStatus enumeration
   private static final String EXTRA_STATUS = "com.sampledev.liljonofflinealbums.PlaylistManager.extra.STATUS";

   // the extra that holds the unique ID of a playlist
   private static final String EXTRA_PLAYLIST_ID = "com.sampledev.liljonofflinealbums.PlaylistManager.extra.PLAYLIST_ID";

   // the channel for sending on-device broadcasts
   private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

   // the playlist file, if it is being loaded or saved
   private volatile Playlist.PlaylistFile playlistFile;

   // the object that expands a playlist
   private volatile Playlist.PlaylistExpander playlistExpander;

   // the current status of the playlist manager
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   // the cancelled flag, used to cancel a load or expand
   private volatile boolean cancelled;

   // the current playlist, set when load is completed or expand is completed
   private static Playlist currentPlaylist;

   public Audio472455_PlaylistManager()
   {
      super("Audio472455_PlaylistManager");
   }
   /**
    * A max age of 0 turns off the staleness check, so a file of any age loads. The 24-hour default
    * in onHandleIntent applies only to intents that lack this extra.
    */
   static Intent createLoadIntent(Context context,
                                  String fileName)
   {
      final Intent intent = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);

      intent.putExtra(EXTRA_FILENAME, fileName);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

      return intent;
   }

   /**
    * Returns null on any failure. The status becomes STALE, FRESH, NOT_FOUND or ERROR_LOADING, or
    * is left as the caller set it when the read was cancelled. The file object is kept
    * in a field so onStartCommand and onDestroy can abort it.
    */
   private Playlist loadPlaylist(String fileName,
                                 long maxAgeMillisecs)
   {
      Playlist playlist = null;

      playlistFile = new Playlist.PlaylistFile();

      if (playlistFile != null)
      {
         try
         {
            // Taken before the read, so the age is measured from when loading started.
            final long currentTime = System.currentTimeMillis();

            playlistFile.read(this, fileName);

            if (playlistFile.isCancelled() || playlistFile.hasFailed())
            {
               // the playlist file was not read

               playlist = null;

               if (playlistFile.hasFailed())
                  setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else
            {
               // determine whether the playlist file is too old

               final long fileAgeMillisecs = currentTime - playlistFile.timestamp;

               // The age is checked only when the max is positive. A negative age (saved time
               // later than now) also counts as stale. With a max of 86,400,000, a file saved
               // 90,000,000 ms ago is stale, and so is one stamped 1,000 ms in the future.
               if (maxAgeMillisecs > 0L &&
                   (fileAgeMillisecs < 0L || fileAgeMillisecs > maxAgeMillisecs))
               {
                  playlist = null;

                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  playlist = playlistFile.toPlaylist(this);

                  setStatus(PlaylistStatus.FRESH);

                  // AudioService is told here, before the caller checks for cancellation.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         }
         catch (FileNotFoundException e)
         {
            playlist = null;

            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();

            playlist = null;

            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return (playlist);
   }

   /**
    * Reads the persisted status, so it reflects the last setStatus by any instance, even one that
    * stopped mid-operation. Returns UNKNOWN when the key is absent.
    */
   static PlaylistStatus getStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      final SharedPreferences prefs =
          contextWrapper.getSharedPreferences(
              PREF_NAME,
              Context.MODE_PRIVATE);

      if (prefs != null)
      {
         if (prefs.contains(PREF_KEY_STATUS))
         {
            final String statusName =
                prefs.getString(
                    PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());

            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant, so only setStatus should write this key.
            status = PlaylistStatus.valueOf(statusName);
         }
      }

      return (status);
   }
   public static String getActionPrefix()
   {
      return (ACTION_PREFIX);
   }

   /**
    * Static, so the playlist is shared by every instance and outlives a destroyed service within
    * the process.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      Audio472455_PlaylistManager.currentPlaylist = playlist;
   }

   /**
    * A null playlist, or a null or empty file name, writes nothing and reports ERROR_SAVING
    * through an error broadcast.
    */
   private void savePlaylist(Playlist playlist,
                             String fileName)
   {
      if (playlist != null && fileName != null && !"".equals(fileName))
      {
         setStatus(PlaylistStatus.SAVING);

         playlistFile = new Playlist.PlaylistFile(playlist);

         if (playlistFile != null)
         {
            try
            {
               playlistFile.write(this, fileName);

               setStatus(PlaylistStatus.SAVED);

               final Intent broadcastIntent = new Intent();

               broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

               broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

               localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException e)
            {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);

               broadcastError(fileName, null);
            }
         }
      }
      else
      {
         setStatus(PlaylistStatus.ERROR_SAVING);

         broadcastError(fileName, null);
      }
   }

   /**
    * Updates the field and the preference together. commit is synchronous, so a getStatus right
    * after sees the new value. broadcastError reads the field, so call this first.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;

      final SharedPreferences prefs =
         getSharedPreferences(
            PREF_NAME,
            Context.MODE_PRIVATE);

      if (prefs != null)
      {
         final SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString(PREF_KEY_STATUS, status.name());

            editor.commit();
         }
      }
   }

   /**
    * EXTRA_STATUS carries whatever status was set last. A null file name or ID is left out of the
    * intent rather than put as null.
    */
   private void broadcastError(String fileName,
                               String playlistID)
   {
      final Intent broadcastIntent = new Intent();

      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

      broadcastIntent.putExtra(EXTRA_STATUS, status.name());

      if (fileName != null)
         broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

      if (playlistID != null)
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

      localBroadcastManager.sendBroadcast(broadcastIntent);
   }
   static Playlist getCurrentPlaylist() { return (currentPlaylist); }

   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      final PlaylistStatus status = getStatus(contextWrapper);

      return (status == PlaylistStatus.LOADING ||
              status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      final PlaylistStatus status = getStatus(contextWrapper);

      return (status == PlaylistStatus.SAVING ||
              status == PlaylistStatus.EXPANDING);
   }
   @Override
   public void onCreate()
   {
      super.onCreate();

      localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   /**
    * A save in progress is left to finish; a load is aborted through its abort reason, and an
    * expansion is cancelled.
    */
   @Override
   public void onDestroy()
   {
      if (status != PlaylistStatus.SAVING)
      {
         // abort a playlist file operation in progress unless it is a save

         if (playlistFile != null &&
             (playlistFile.isPending() || playlistFile.isRunning()))
         {
            playlistFile.abortReason =
                        Playlist.PlaylistFile.AbortReason.CANCELLED;
         }
      }

      if (playlistExpander != null &&
          (playlistExpander.isPending() || playlistExpander.isRunning()))
      {
         playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // One day, used only when the extra is missing.
            final long maxAgeMillisecs =
                intent.getLongExtra(
                   EXTRA_MAX_AGE_MILLISECS,
                   DateUtils.DAY_IN_MILLIS);

            if (fileName == null || "".equals(fileName))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);

               broadcastError(fileName, null);
            }
            else
            {
               final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

               // cancelled is set on the main thread by onStartCommand and is never cleared, so it
               // applies to every later intent this instance handles.
               if (cancelled ||
                   (playlistFile != null &&
                    playlistFile.isCancelled()) ||
                   (playlistExpander != null &&
                    playlistExpander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);

                  broadcastError(fileName, null);
               }
               else
               {
                  if (playlist != null)
                  {
                     if (playlist != null)
                     {
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before broadcasting so receivers calling getCurrentPlaylist see the
                        // new playlist.
                        Audio472455_PlaylistManager.currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                     }
                  }
                  else
                  {
                     final Intent broadcastIntent = new Intent();

                     broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                     broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                     broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                     localBroadcastManager.sendBroadcast(broadcastIntent);
                  }
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            // Expanding needs a playlist already in currentPlaylist. Without one, ERROR_EXPANDING
            // is broadcast with no ID.
            final Playlist skeletalPlaylist = currentPlaylist;

            if (skeletalPlaylist != null)
            {
               final String playlistID = skeletalPlaylist.id;
               final Playlist playlist;
               // Each ID extra must name a string-array resource. The 0 default names none, and
               // getStringArray throws Resources.NotFoundException for it.
               final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResID =
                   intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResID =
                   intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String fileName = intent.getStringExtra(EXTRA_FILENAME);
               // A null file name passes this test; savePlaylist then reports ERROR_SAVING.
               final boolean saveAfterExpanding =
                  !"".equals(fileName) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               if (cancelled)
               {
                  playlist = null;

                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                  broadcastError(null, skeletalPlaylist.id);

                  return;
               }
               else if (skeletalPlaylist != null)
               {
                  final Resources res = getResources();

                  if (res != null)
                  {
                     playlistExpander =
                        new Playlist.PlaylistExpander(
                           skeletalPlaylist.id,
                           skeletalPlaylist.title);

                     if (playlistExpander != null)
                     {
                        final String[] files = res.getStringArray(filesResID);
                        final String[] titles = res.getStringArray(titlesResID);
                        final String[] descriptions = res.getStringArray(descriptionsResID);
                        final String[] trackTypes = res.getStringArray(trackTypesResID);

                        playlistExpander.description = skeletalPlaylist.description;
                        playlistExpander.album = skeletalPlaylist.album;
                        playlistExpander.artist = skeletalPlaylist.artist;
                        playlistExpander.genre = skeletalPlaylist.genre;

                        playlist =
                           playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                     }
                     else
                     {
                        playlist = null;
                     }
                  }
                  else
                  {
                     playlist = null;
                  }
               }
               else
               {
                  playlist = null;
               }

               // Checked after expand returns, to catch a cancel that arrived while it ran.
               if (cancelled || (playlistExpander != null && playlistExpander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                  broadcastError(null, playlistID);
               }
               else
               {
                  if (playlist != null)
                  {
                     setStatus(PlaylistStatus.EXPANDED);

                     AudioService.onPlaylistExpanded(playlist);

                     if (playlist != null)
                     {
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaces the skeletal playlist before the broadcast goes out.
                        Audio472455_PlaylistManager.currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                     }

                     // The save runs after the EXPANDED broadcast. The status then moves on to
                     // SAVING, and then SAVED or ERROR_SAVING.
                     if (saveAfterExpanding)
                     {
                        // save the expanded playlist

                        savePlaylist(playlist, fileName);
                     }
                  }
                  else
                  {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);

                     broadcastError(null, skeletalPlaylist.id);
                  }
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);

               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // Saves whatever currentPlaylist holds at this point, which may be null.
            setStatus(PlaylistStatus.SAVING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            final Playlist playlist = Audio472455_PlaylistManager.currentPlaylist;

            savePlaylist(playlist, fileName);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // no work performed here
         }
      }
   }

   /**
    * Runs on the main thread for every start request, before the intent is queued, so a cancel
    * reaches a load or expansion already running on the worker.
    */
   @Override
   public int onStartCommand(Intent intent,
                             int flags,
                             int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;

            if (playlistFile != null)
            {
               playlistFile.abortReason =
                  Playlist.PlaylistFile.AbortReason.CANCELLED;
            }
            if (playlistExpander != null)
            {
               playlistExpander.cancel();
            }

            // Stopping leads to onDestroy, which aborts or cancels again.
            stopSelf();
         }
      }

      // super queues the intent for onHandleIntent, the cancel intent included.
      return (super.onStartCommand(intent, flags, startId));
   }
}
