/*
 * Keeps a map of audio cache entries keyed by URL and runs helper services that download tracks
 * and that load and save the map, then turns their results into local broadcasts of its own.
 * Callers reach it through the AudioCacheControl binder or through action intents in
 * onStartCommand, and both paths lead to download, deleteCached, startLoader or startSaver. Four
 * inner receivers are registered in onCreate and unregistered in onDestroy. They react to
 * downloader, saver, loader and updater results by updating entry status, the pendingDownloads set
 * and the activeDownloads counter that holds the download notification in the foreground. A static
 * map holds AudioCacheMap objects per cache filename, so helpers and later instances can find them
 * by name. Unsaved changes are tracked by timestamps, and a save is issued when the last tracked
 * download ends and again on destroy.
 */
package com.draderen.liljonofflinealbums;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as both the started and the bound service. All state below belongs to one instance except
 * cacheMaps, which outlives it.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Shared by every instance in the process and null until the first put with a non-empty
     * filename. ConcurrentHashMap rejects null keys and values, which is why putCacheMap filters
     * out both.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Stores the map under the filename, or removes the entry when the map is null; a null or
     * empty filename does nothing. For example, putCacheMap("a", null) creates the shared map if
     * needed and then removes "a".
     */
    public static void putCacheMap( String filename, AudioCacheMap cacheMap )
    {
        if ( null != filename && filename.length() > 0 ) {
            if ( null == cacheMaps )
                cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            if ( null != cacheMaps ) {
                if ( null != cacheMap )
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any put, or when nothing is stored under the
     * name. setCurrentFile reads that null as "this file has no map yet".
     */
    public static AudioCacheMap getCacheMap( String filename )
    {
        if ( null != filename && filename.length() > 0 && null != cacheMaps )
            return cacheMaps.get(filename);
        return null;
    }

    /////////////////////////////////////////////////////////////
    // fields
    private String currentFilename = "";
    /**
     * A cache file to load once the running save ends. Each saver result starts it and clears it,
     * and startLoader clears it when that same name gets loaded.
     */
    private String nextFilename = "";
    /**
     * The cache counts as unsaved while lastChangeTime is newer than lastSaveTime. lastChangeTime
     * moves on every status change and on every completed load. lastSaveTime moves only when the
     * saver confirms a save, to saveStartTime, the time that save was started.
     */
    private long lastChangeTime,lastSaveTime,saveStartTime;
    // keys of downloads started by this service that have not finished yet
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update changes the same
     * notification rather than building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file whose save is in flight, or empty. startSaver skips a second save of
     * the same name, and only saver results for this name are acted on.
     */
    private String savingFilename;
    /**
     * Name of the cache file being loaded, or empty. startLoader will not start a second load of
     * it until a loader result resets it.
     */
    private String loadingFilename;
    /**
     * Downloads started through download() that have not yet ended. A completion, cancel or error
     * that brings it to zero or below clamps it to zero, saves if changed and removes the
     * foreground notification.
     */
    private int activeDownloads;
    /**
     * Optional outside observer that statusListener forwards each status change to. It is read
     * into a local first, so a value changed between the null check and the call is never used.
     */
    private AudioCacheControl.StatusListener listener;
    /**
     * Installed on every AudioCacheMap this service adopts. It turns a delete started by the map
     * into a DELETED broadcast, or into an ERROR broadcast carrying a formatted message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult( String key, String path, boolean success ) {
            if ( success )
                broadcastDeleted(key,path);
            else
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The map for currentFilename, which every AudioCacheControl call reads and writes. It is
     * replaced by setCurrentFile and by merge loads and set to null in onDestroy, which is why
     * nearly every method checks it for null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    /**
     * Attached to the active map. Each status change stamps lastChangeTime, which keeps hasChanges
     * true until a save started after that moment is confirmed. It then broadcasts STATUS_CHANGE
     * and forwards the change to listener.
     */
    private AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            generateStatusChangeBroadcast(key,status);
            AudioCacheControl.StatusListener listener_local = listener;
            if (null != listener_local)
                listener_local.onStatusChanged(key, status);
        }
    };
    /**
     * Assigned in onCreate. Every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /////////////////////////////////////////////////////////////
    // internal methods
    private void setCurrentFile( String filename, boolean load_if_not_found )
    {
        // A filename with no shared map gets a fresh empty map, registered under the name, and a
        // loader is started to fill it. When the loader reports LOADED for the current file, this
        // method runs again with load_if_not_found true and adopts whatever map is then stored
        // under the name.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if ( null == map ) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusListener;
            AudioCacheService.putCacheMap(filename,cacheMap);
            startLoader( filename );
        }
        else {
            // The callbacks are rewired so that status changes and deletes on the adopted map
            // reach this service.
            map.deleteCallback = deleteCallback;
            map.statusListener = statusListener;
            // Merging happens only when asked and only when the maps differ. With
            // load_if_not_found false, the found map is taken as it is and the old map's in-memory
            // entries are left behind; changeFile saves them before calling with false.
            if ( load_if_not_found && null != cacheMap ) {
                if ( map != cacheMap )
                    map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set after cacheMap, so currentFilename names the map just installed.
        currentFilename = filename;
    }

    private boolean hasChanges()
    {
        // Example: a change at 1000 ms and a save started at 1200 ms and then confirmed set
        // lastSaveTime to 1200, so this is false. A change at 1300 ms while that save ran keeps it
        // true even after the confirmation.
        return ( lastChangeTime > lastSaveTime );
    }

    private void saveIfChanged()
    {
        // The save runs under currentFilename. With no current file, startSaver ignores the empty
        // name.
        if ( hasChanges() ) {
            startSaver( currentFilename, cacheMap );
        }
    }

    private void saveCache( String filename )
    {
        // Saves the active map under the given name with no change check, for callers that have
        // already decided a save is due.
        startSaver( filename, cacheMap );
    }

    private void startSaver( String filename, AudioCacheMap map )
    {
        // The saver intent carries only the filename, so the map is published in the shared static
        // map under that name before the saver starts.
        if ( null != filename && filename.length() > 0 && null != map ) {
            // A save of the same name already in flight is not repeated. A save of a different
            // name replaces savingFilename, so results for the earlier name no longer match in
            // AudioCacheSaverReceiver.
            if (!filename.equals(savingFilename)) {
                Intent saveIntent = new Intent(this,AudioCacheSaver.class);
                AudioCacheService.putCacheMap(filename,map);
                saveIntent.putExtra( "com.example.liljonofflinealbums.extra.FILENAME", filename );
                savingFilename = filename;
                // saveStartTime is taken before the saver starts, so any change after this moment
                // stays newer than the lastSaveTime that the SAVED result will set.
                saveStartTime = System.currentTimeMillis();
                // Started with startForegroundService, which on Android O and later requires the
                // started service to call startForeground soon after it starts.
                android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Starts the loader for a name that is not already loading. AudioCacheLoaderReceiver resets
     * loadingFilename on the results that match it.
     */
    final void startLoader( String filename )
    {
        if ( null != filename && filename.length() > 0 ) {
            if (!filename.equals(loadingFilename) ) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.example.liljonofflinealbums.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loadIntent);
                // Loading the pending next file fulfils that request, so it is cleared here and
                // the saver receiver does not start it a second time.
                if (filename.equals(nextFilename))
                    nextFilename = "";
            }
        }
    }

    /**
     * Every broadcast helper builds an intent with the DEFAULT category, the same category this
     * service's own filters add, and sends it within the process through LocalBroadcastManager.
     */
    final void broadcastLoaded( String filename )
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.example.liljonofflinealbums.AudioCache.broadcast.LOADED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.example.liljonofflinealbums.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(sendIntent);
    }

    final void broadcastCancelled( String filename )
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.example.liljonofflinealbums.AudioCache.broadcast.CANCELLED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.example.liljonofflinealbums.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(sendIntent);
    }

    /**
     * FROM_URI carries the cache key, which is the download URL, and TO_PATH carries the local
     * file path.
     */
    final void broadcastDownloaded(String uri, String path )
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.example.liljonofflinealbums.AudioCache.broadcast.DOWNLOADED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra( "com.example.liljonofflinealbums.extra.FROM_URI", uri );
        sendIntent.putExtra( "com.example.liljonofflinealbums.extra.TO_PATH", path );
        localBroadcastManager.sendBroadcast(sendIntent);
    }

    /**
     * Uses the same extras as DOWNLOADED; here the path names the file that was just removed.
     */
    final void broadcastDeleted(String uri, String path )
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.example.liljonofflinealbums.AudioCache.broadcast.DELETED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra( "com.example.liljonofflinealbums.extra.FROM_URI", uri );
        sendIntent.putExtra( "com.example.liljonofflinealbums.extra.TO_PATH", path );
        localBroadcastManager.sendBroadcast(sendIntent);
    }

    /**
     * A generic error with an empty FILE extra and no ERROR_MESSAGE, used where no file or message
     * is known.
     */
    final void broadcastError()
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.example.liljonofflinealbums.AudioCache.broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra( "com.example.liljonofflinealbums.extra.FILE", "" );
        localBroadcastManager.sendBroadcast(sendIntent);
    }

    /**
     * Unlike broadcastError, this adds a readable ERROR_MESSAGE and names the affected key in
     * FILE.
     */
    final void broadcastFileError(String file, String error )
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.example.liljonofflinealbums.AudioCache.broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra( "com.example.liljonofflinealbums.extra.ERROR_MESSAGE", error );
        sendIntent.putExtra( "com.example.liljonofflinealbums.extra.FILE", file );
        localBroadcastManager.sendBroadcast(sendIntent);
    }

    /**
     * status.name() sends the enum constant's name as a plain string, so receivers compare it
     * against CacheItem.Status names.
     */
    private void generateStatusChangeBroadcast( String key, CacheItem.Status status )
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.example.liljonofflinealbums.AudioCache.broadcast.STATUS_CHANGE");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra( "com.example.liljonofflinealbums.extra.STATUS", status.name() );
        sendIntent.putExtra( "com.example.liljonofflinealbums.extra.FILE", key );
        localBroadcastManager.sendBroadcast(sendIntent);
    }

    /**
     * Created lazily on the audio_cache channel that onCreate registers on Android O and later. It
     * is ongoing, alerts only once and shows no timestamp, so repeated progress updates replace it
     * quietly.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if( null == notificationBuilder ) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker( "" ).setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use, and the receivers set it back to null once it is empty.
     * isQueued and every removal therefore have to handle null.
     */
    private void addPendingDownload( String key )
    {
        if ( null == pendingDownloads )
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add( key );
    }

    final boolean isQueued( String key )
    {
        // False when no set exists or the key is null. download uses this to return true at once
        // for a URL already in flight.
        return ( null != pendingDownloads && null != key && pendingDownloads.contains( key ) );
    }

    /////////////////////////////////////////////////////////////
    // public methods of Android service class
    public IBinder onBind(Intent intent) {
        // Gives bound clients this service wrapped as its AudioCacheControl interface.
        return new ServiceBinder<AudioCacheControl>(this);
    }

    public boolean onUnbind( Intent intent )
    {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // download and deleteCached both query ConnectivityChecker.isAvailable, so it is set up
        // here before any command can arrive.
        ConnectivityChecker.init(this);
        // Sets the static cache directory used by all AudioCacheMap instances to the app's
        // external music folder. getExternalFilesDir returns null when external storage is
        // unavailable.
        AudioCacheMap.cacheDirectory = getExternalFilesDir(android.os.Environment.DIRECTORY_MUSIC);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. On earlier versions
        // NotificationCompat ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance shows the notification without sound. Lock-screen display, badge,
            // lights and vibration are turned off below.
            NotificationChannel channel = new NotificationChannel("audio_cache",getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A missing map, or the shared EMPTY placeholder, is replaced by a fresh map, so the
        // listener assignment below never writes into the shared EMPTY instance.
        if ( null == cacheMap || cacheMap == AudioCacheMap.EMPTY )
            cacheMap = new AudioCacheMap(deleteCallback);
        cacheMap.statusListener = statusListener;
        // Each receiver is created and registered only if it does not exist yet. onDestroy
        // unregisters each one and sets it to null.
        if ( null == downloaderReceiver ) {
            // These actions match the ones FileDownloaderReceiver tests. An action left out of the
            // filter would never reach that receiver.
            IntentFilter filter = new IntentFilter("com.example.liljonofflinealbums.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.liljonofflinealbums.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.liljonofflinealbums.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.liljonofflinealbums.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.liljonofflinealbums.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if ( null == saverReceiver ) {
            IntentFilter filter = new IntentFilter("com.example.liljonofflinealbums.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.liljonofflinealbums.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.liljonofflinealbums.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Marks that no save is in flight, so the first startSaver for any name goes
                // ahead.
                savingFilename = "";
            }
        }
        if ( null == loaderReceiver ) {
            IntentFilter filter = new IntentFilter("com.example.liljonofflinealbums.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.liljonofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.liljonofflinealbums.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.liljonofflinealbums.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Marks that no load is in flight, so the first startLoader for any name goes
                // ahead.
                loadingFilename = "";
            }
        }
        // Carries the results of the SET_DOWNLOADED requests that FileDownloaderReceiver sends to
        // AudioCacheUpdater.
        if ( null == updaterReceiver ) {
            IntentFilter filter = new IntentFilter("com.example.liljonofflinealbums.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.liljonofflinealbums.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.liljonofflinealbums.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    public void onDestroy() {
        // The receivers are removed first, so no later result reaches this instance while it is
        // torn down.
        if ( null != downloaderReceiver ) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if ( null != saverReceiver ) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if ( null != loaderReceiver ) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if ( null != updaterReceiver ) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A last save goes out for the current file if anything changed since the last confirmed
        // save. The saver receiver is already unregistered, so this instance never sees that
        // save's result.
        saveIfChanged();
        // The map stays reachable through the shared static map, so its callbacks are cleared to
        // stop it from calling into this destroyed service.
        AudioCacheMap cacheMap_local = cacheMap;
        if ( null != cacheMap_local ) {
            cacheMap_local.statusListener = null;
            cacheMap_local.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service,
     * and unknown actions are ignored.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ( action.equals("com.example.liljonofflinealbums.AudioCache.action.START") ) {
        }
        else if ( action.equals("com.example.liljonofflinealbums.AudioCache.action.SAVE_CACHE") ) {
            String filename = intent.getStringExtra("com.example.liljonofflinealbums.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSaver receives an empty or null name and does nothing.
            if ( ( null == filename || filename.length() == 0 ) && null != currentFilename && currentFilename.length() > 0 )
                filename = currentFilename;
            // With ONLY_IF_CHANGED true the save happens only if hasChanges is true. Without the
            // extra the save always runs.
            if (!intent.getBooleanExtra("com.example.liljonofflinealbums.extra.ONLY_IF_CHANGED", false) || hasChanges() )
                saveCache( filename );
        }
        else if ( action.equals("com.example.liljonofflinealbums.AudioCache.action.LOAD_CACHE") ) {
            String filename = intent.getStringExtra("com.example.liljonofflinealbums.extra.FILENAME");
            // Uses the same fallback as SAVE_CACHE. startLoader then skips a name that is already
            // loading.
            if ( ( null == filename || filename.length() == 0 ) && null != currentFilename && currentFilename.length() > 0 )
                filename = currentFilename;
            startLoader( filename );
        }
        else if ( action.equals("com.example.liljonofflinealbums.AudioCache.action.SET_ITEM") ) {

        }
        else if ( action.equals("com.example.liljonofflinealbums.AudioCache.action.DOWNLOAD") ) {
            // getParcelableExtra returns null when AUTOPLAY_INTENT is absent, and download accepts
            // a null autoplay intent.
            download(
                    intent.getStringExtra("com.example.liljonofflinealbums.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.liljonofflinealbums.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.liljonofflinealbums.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.liljonofflinealbums.extra.AUTOPLAY_INTENT")
                    );
        }
        else if ( action.equals("com.example.liljonofflinealbums.AudioCache.action.DELETE") ) {
            // The boolean result of deleteCached is dropped here; the outcome is reported only
            // through broadcasts.
            deleteCached( intent.getStringExtra("com.example.liljonofflinealbums.extra.FROM_URI") );
        }
        return START_NOT_STICKY;
    }

    /////////////////////////////////////////////////////////////
    // interface AudioCacheControl implementation
    public void changeFile( String filename )
    {
        // filename must not be null, since its length is read first. An empty name is ignored.
        if ( filename.length() > 0 ) {
            if ( null != cacheMap ) {
                // Switching to the file that is already current does nothing.
                if ( filename.equals(currentFilename) )
                    return;
                // When a file is current, its map is republished under its name and saved.
                // setCurrentFile is then called with false, so the new file's shared map, if it
                // has one, replaces the active map without a merge.
                if ( null != currentFilename && currentFilename.length() > 0 )
                {
                    AudioCacheService.putCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                }
                else {
                    // With no current file yet, the entries gathered so far are merged into the
                    // new file's map if one already exists, and then that map becomes active.
                    setCurrentFile( filename, true );
                    return;
                }
            }
            // Also reached when cacheMap is null after onDestroy; setCurrentFile then adopts or
            // creates the map for the name.
            setCurrentFile( filename, false );
        }
    }

    public void mergeAndDelete( String filename )
    {
        // Loads another cache file with the MERGE_AND_DELETE flag. AudioCacheLoaderReceiver then
        // has that file's map absorb the active entries, makes it the active map, deletes the file
        // and flags it as not found.
        if ( filename.length() > 0 ) {
            // files already known to be missing are not loaded again
            boolean not_found = false;
            // The notfound_ flags are written by markNotFound after a merge or after a
            // FILE_NOT_FOUND result, so a flagged file is not loaded for merging again.
            SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if ( null != sharedPrefs )
                not_found = sharedPrefs.getBoolean("notfound_" + filename, false);
            if ( !not_found && !filename.equals(currentFilename) ) {
                Intent loadIntent = new Intent(this,AudioCacheLoader.class);
                loadIntent.putExtra("com.example.liljonofflinealbums.extra.FILENAME",filename);
                loadIntent.putExtra("com.example.liljonofflinealbums.extra.MERGE_AND_DELETE",true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Returns true when the URL is already queued, already cached with its file on disk, or a
     * download was started. Returns false when the map is gone, the URL is null or empty, or there
     * is no connectivity.
     */
    public boolean download( String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent )
    {
        boolean success = false;
        if ( isQueued(url) )
            return true;
        if ( null != cacheMap && null != url && url.length() > 0 ) {
            String file, fileName;
            // Without overwrite, an entry marked as cached is trusted only if its file still
            // exists; a missing file falls through to a fresh download.
            if ( overwrite==false && cacheMap.isInCache(url) ) {
                file = cacheMap.getCachedPath(url);
                success = new File(file).exists();
                if ( success ) {
                    // Setting READY fires statusListener, so lastChangeTime moves even though
                    // nothing was downloaded.
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.example.liljonofflinealbums.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.liljonofflinealbums.extra.FROM_URI", url);
                    intent.putExtra("com.example.liljonofflinealbums.extra.TO_PATH", file);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if ( ConnectivityChecker.isAvailable() ) {
                // QUEUED is set before the downloader starts, so cancelDownload can already act on
                // this URL.
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                // mkdirs creates the cache directory and any missing parents. Its result is not
                // checked, and it also returns false when the directory already exists.
                new File(cacheMap.getCacheDirectory()).mkdirs();
                // The generated file name is stored in the entry first, so the getCachedPath call
                // below returns the download target.
                fileName = cacheMap.makeFileName(url);
                cacheMap.setFileName(url, fileName);
                Intent downloadIntent = new Intent( this, FileDownloader.class );
                downloadIntent.putExtra( "com.example.liljonofflinealbums.extra.FROM_URI", url );
                downloadIntent.putExtra( "com.example.liljonofflinealbums.extra.TO_PATH", cacheMap.getCachedPath(url) );
                // Audio is requested through the Accept header, and text/html is passed as an
                // unacceptable MIME type for the downloader to check against.
                downloadIntent.putExtra( "com.example.liljonofflinealbums.extra.ACCEPT_HEADER", "audio/*" );
                downloadIntent.putExtra( "com.example.liljonofflinealbums.extra.AUTOPLAY", autoplay );
                // AUDIO_CACHE_FILENAME lets FileDownloaderReceiver tell whether a result still
                // belongs to the current file after changeFile has moved on.
                downloadIntent.putExtra( "com.example.liljonofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFilename );
                downloadIntent.putExtra( "com.example.liljonofflinealbums.extra.TIMESTAMP", System.currentTimeMillis() );
                if ( null != autoplayIntent )
                    downloadIntent.putExtra("com.example.liljonofflinealbums.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader always receives OVERWRITE false whatever the caller passed. The
                // caller's flag only decides whether the cache check above is skipped.
                downloadIntent.putExtra( "com.example.liljonofflinealbums.extra.OVERWRITE", false );
                ArrayList<String> mime_types = new ArrayList<String>();
                mime_types.add( "text/html" );
                downloadIntent.putStringArrayListExtra("com.example.liljonofflinealbums.extra.UNACCEPTABLE_MIME_TYPES",mime_types);
                startService(downloadIntent);
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Each started download adds one to activeDownloads and calls startForeground with
                // the same notification id, so several downloads share one notification. The
                // receivers take one off for each download that ends.
                activeDownloads++;
                startForeground(R.id.audio_download_notification,notification);
                addPendingDownload( url );
                success = true;
            }
        }
        return success;
    }

    public boolean queueDownload( String url )
    {
        // A plain download with no overwrite and no autoplay.
        return download(url,false,false,null);
    }

    public void cancelDownload( String url ) {
        // Only QUEUED or DOWNLOADING entries are cancelled; in any other state nothing is sent.
        // The cancel goes to FileDownloader as a CANCEL action carrying the same URL and cache
        // filename extras used to match results.
        if (null != cacheMap && null != url && url.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(url);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING )
            {
                Intent cancelIntent = new Intent("com.example.liljonofflinealbums.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.example.liljonofflinealbums.extra.FROM_URI", url);
                cancelIntent.putExtra( "com.example.liljonofflinealbums.extra.TIMESTAMP", System.currentTimeMillis() );
                cancelIntent.putExtra( "com.example.liljonofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFilename );
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true when the entry is cached and either an asynchronous delete was started or the
     * file was already gone. Without connectivity nothing is done and false is returned.
     */
    public boolean deleteCached( final String url )
    {
        if ( null != cacheMap && null != url && url.length() > 0 && ConnectivityChecker.isAvailable() ) {
            if (cacheMap.isInCache(url) ) {
                final String path = cacheMap.getCachedPath(url);
                // An entry that is cached but has an empty path returns true with no changes.
                if ( null != path && path.length() > 0 ) {
                    if ( new File(path).exists() ) {
                        // Deletion runs asynchronously. The entry is reset and DELETED broadcast
                        // only after the delete succeeds, in the map it was asked of, which
                        // onDestroy may have let go of by then.
                        final AudioCacheMap cacheMap_local = cacheMap;
                        new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                            @Override
                            public void onDeleteResult(boolean success) {
                                if (success) {
                                    cacheMap_local.setDownloaded(url, false);
                                    cacheMap_local.setStatus(url, CacheItem.Status.READY);
                                    broadcastDeleted(url, path);
                                } else
                                    broadcastFileError(url, getString(R.string.unable_to_delete_file,path));
                            }
                        }).execute(path);
                        return true;
                    }
                    else {
                        // The file is already missing, so the entry is only marked not downloaded
                        // and READY, with no DELETED broadcast.
                        cacheMap.setDownloaded(url, false);
                        cacheMap.setStatus(url, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public CacheItem getCacheItem( String key )
    {
        // After onDestroy this returns CacheItem.empty() instead of null, so callers always get an
        // item.
        if ( null != cacheMap )
            return cacheMap.get(key);
        return CacheItem.empty();
    }

    public boolean containsItem( String key )
    {
        if ( null != cacheMap )
            return cacheMap.containsKey(key);
        return false;
    }

    public boolean isInCache( String key ) {
        if ( null != cacheMap )
            return cacheMap.isInCache(key);
        return false;
    }

    /**
     * Returns an empty string rather than null once the map is gone.
     */
    public String getCachedPath( String key )
    {
        if ( null != cacheMap )
            return cacheMap.getCachedPath(key);
        return "";
    }

    /**
     * This setter and the two below are silently dropped once the map is gone.
     */
    public void setStatus( String key, CacheItem.Status status )
    {
        if ( null != cacheMap )
            cacheMap.setStatus(key,status);
    }

    public void setProgress2( String key, int progress )
    {
        if ( null != cacheMap )
            cacheMap.setProgress2(key,progress);
    }

    public void setDownloaded( String key, boolean downloaded )
    {
        if ( null != cacheMap )
            cacheMap.setDownloaded(key,downloaded);
    }

    /////////////////////////////////////////////////////////////
    // internal listener classes
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each downloader action is handled in its own if block. A result for a key is applied
         * when it carries the current cache filename or when the active map already holds the key;
         * a DOWNLOADED result for another cache file is also forwarded to the updater.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.liljonofflinealbums.extra.AUDIO_CACHE_FILENAME");
            // False after changeFile has moved to another file, or when the extra is missing.
            boolean for_current_file = ( null != filename && filename.equals(currentFilename) );

            // DOWNLOADING adds the key to pendingDownloads even when download() did not start it,
            // but it does not raise activeDownloads.
            if ( "com.example.liljonofflinealbums.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                String key = intent.getStringExtra("com.example.liljonofflinealbums.extra.FROM_URI");
                if (null != key && key.length() > 0 && ( for_current_file || cacheMap.containsKey(key) ) ) {
                    String file = intent.getStringExtra("com.example.liljonofflinealbums.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(key);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.liljonofflinealbums.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.liljonofflinealbums.extra.FROM_URI", key);
                    broadcast.putExtra("com.example.liljonofflinealbums.extra.TO_PATH", file);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            if ( "com.example.liljonofflinealbums.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                String key = intent.getStringExtra("com.example.liljonofflinealbums.extra.FROM_URI");
                if (null != key && key.length() > 0) {
                    if (for_current_file || cacheMap.containsKey(key) ) {
                        String file = intent.getStringExtra("com.example.liljonofflinealbums.extra.TO_PATH");
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires the caller's PendingIntent. If that PendingIntent has
                        // been cancelled in the meantime, the exception is ignored.
                        if (intent.getBooleanExtra("com.example.liljonofflinealbums.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.liljonofflinealbums.extra.AUTOPLAY_INTENT");
                            if (null != pendingIntent) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // was_queued records whether this instance was tracking the key before
                        // removing it. The counter is lowered only for the current file or for a
                        // tracked key, so an untracked download belonging to another file leaves
                        // the count unchanged.
                        boolean was_queued = false;
                        if ( null != pendingDownloads ) {
                            was_queued = pendingDownloads.contains(key);
                            pendingDownloads.remove(key);
                            if ( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, file );
                        if ( for_current_file || was_queued ) {
                            activeDownloads--;
                            // Example: two downloads raise activeDownloads to 2. The first
                            // DOWNLOADED leaves 1 and the notification stays. The second reaches
                            // 0, which saves the map if changed and drops the foreground
                            // notification.
                            if ( activeDownloads <= 0 ) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if ( false == for_current_file ) {
                        // the download belongs to another cache file, so let the updater record it there
                        String path = intent.getStringExtra("com.example.liljonofflinealbums.extra.TO_PATH");
                        // filename, key and path must all be non-empty; otherwise the download is
                        // recorded in no cache file.
                        if ( null != filename && filename.isEmpty()==false && null != key && key.isEmpty()==false && null != path && path.isEmpty()==false ) {
                            Intent updaterIntent = new Intent( "com.example.liljonofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class );
                            // putExtras copies every downloader extra, AUTOPLAY and
                            // AUTOPLAY_INTENT among them, into the updater request before the
                            // three explicit extras are set.
                            if ( null != intent )
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra( "com.example.liljonofflinealbums.extra.AUDIO_CACHE_FILENAME", filename );
                            updaterIntent.putExtra( "com.example.liljonofflinealbums.extra.KEY", key );
                            updaterIntent.putExtra( "com.example.liljonofflinealbums.extra.PATH", path );
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this,updaterIntent);
                        }
                    }
                }
            }
            // Shows the part of TO_PATH after the last slash, or after the last backslash if there
            // is no slash, next to a determinate bar. Example: TO_PATH /music/a.mp3 with 500000 of
            // 2000000 bytes shows a.mp3 at one quarter.
            if ( "com.example.liljonofflinealbums.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                String key = intent.getStringExtra("com.example.liljonofflinealbums.extra.FROM_URI");
                if ( null != key && key.length() > 0 && ( for_current_file || cacheMap.containsKey(key) ) )
                {
                    long progress_bytes = intent.getLongExtra("com.example.liljonofflinealbums.extra.PROGRESS_BYTES",0);
                    long total_bytes = intent.getLongExtra("com.example.liljonofflinealbums.extra.TOTAL_BYTES",0);
                    String title = intent.getStringExtra("com.example.liljonofflinealbums.extra.TO_PATH");
                    if ( null == title )
                        title = "";
                    else {
                        int slash = title.lastIndexOf('/');
                        if ( slash < 0 )
                            slash = title.lastIndexOf('\\');
                        if ( slash >= 0 )
                            title = title.substring(slash+1);
                    }
                    Notification notification = getNotificationBuilder().setContentText(title)
                            .setProgress( (int) total_bytes, (int) progress_bytes, false).build();
                    // Using the id that startForeground used updates the foreground notification
                    // in place.
                    notificationManager.notify(R.id.audio_download_notification,notification);
                }
            }
            // Same bookkeeping as DOWNLOADED, but with CANCELLED status and no downloaded flag, no
            // broadcast of its own and no handoff to the updater.
            if ( "com.example.liljonofflinealbums.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                String key = intent.getStringExtra("com.example.liljonofflinealbums.extra.FROM_URI");
                if (null != key && key.length() > 0 && ( for_current_file || cacheMap.containsKey(key) ) ) {
                    cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

                    boolean was_queued = false;
                    if ( null != pendingDownloads ) {
                        was_queued = pendingDownloads.contains(key);
                        pendingDownloads.remove(key);
                        if ( pendingDownloads.isEmpty() )
                            pendingDownloads = null;
                    }
                    if ( for_current_file || was_queued ) {
                        activeDownloads--;
                        if ( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ( "com.example.liljonofflinealbums.FileDownloader.broadcast.ERROR".equals(action) ) {
                String key = intent.getStringExtra("com.example.liljonofflinealbums.extra.FROM_URI");
                if ( null != key && key.length() > 0 && ( for_current_file || cacheMap.containsKey(key) ) )
                {
                    cacheMap.setStatus(key,CacheItem.Status.ERROR);
                    String error = intent.getStringExtra("com.example.liljonofflinealbums.extra.ERROR_MESSAGE");
                    // A non-empty message is sent as the FILE extra of an ERROR broadcast. Without
                    // one, the generic broadcastError is used.
                    if ( null != error && error.length() > 0 ) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction("com.example.liljonofflinealbums.AudioCache.broadcast.ERROR");
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sendIntent.putExtra("com.example.liljonofflinealbums.extra.FILE", error);
                        localBroadcastManager.sendBroadcast(sendIntent);
                    }
                    else
                        broadcastError();
                    boolean was_queued = false;
                    if ( null != pendingDownloads ) {
                        was_queued = pendingDownloads.contains(key);
                        pendingDownloads.remove(key);
                        if ( pendingDownloads.isEmpty() )
                            pendingDownloads = null;
                    }
                    if ( for_current_file || was_queued ) {
                        activeDownloads--;
                        if ( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Acts only on results for savingFilename, so results for an earlier name that a later
         * startSaver replaced are ignored. SAVED, CANCELLED and ERROR each clear savingFilename
         * and start the pending nextFilename load, if there is one.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( "com.example.liljonofflinealbums.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                String filename = intent.getStringExtra("com.example.liljonofflinealbums.extra.FILENAME");
                if ( null != filename && filename.equals(savingFilename) ) {
                    // lastSaveTime is when the save started, so changes made while it was running
                    // still count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.example.liljonofflinealbums.AudioCache.broadcast.SAVED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.example.liljonofflinealbums.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(sendIntent);
                    savingFilename = "";
                    if ( null != nextFilename && nextFilename.length() > 0 ) {
                        startLoader( nextFilename );
                        nextFilename = "";
                    }
                }
            }
            if ( "com.example.liljonofflinealbums.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                String filename = intent.getStringExtra("com.example.liljonofflinealbums.extra.FILENAME");
                if ( null != filename && filename.equals(savingFilename) ) {
                    // A cancelled save leaves lastSaveTime unchanged, so hasChanges stays true and
                    // the next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ( null != nextFilename && nextFilename.length() > 0 ) {
                        startLoader( nextFilename );
                        nextFilename = "";
                    }
                }
            }
            if ( "com.example.liljonofflinealbums.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                String filename = intent.getStringExtra("com.example.liljonofflinealbums.extra.FILENAME");
                if ( null != filename && filename.equals(savingFilename) ) {
                    // A failed save also leaves lastSaveTime unchanged, and the broadcast names no
                    // file or message.
                    broadcastError();
                    savingFilename = "";
                    if ( null != nextFilename && nextFilename.length() > 0 ) {
                        startLoader( nextFilename );
                        nextFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * LOADED covers two cases: merge loads requested by mergeAndDelete, and ordinary loads of
         * the current file. A LOADED for a file that is not current and carries no merge flag is
         * ignored.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( "com.example.liljonofflinealbums.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                String filename = intent.getStringExtra("com.example.liljonofflinealbums.extra.FILENAME");
                if ( null != filename && filename.length() > 0 ) {
                    if (intent.getBooleanExtra("com.example.liljonofflinealbums.extra.MERGE_AND_DELETE", false)) {
                        if ( false == filename.equals(currentFilename) ) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            // If no map is stored under the loaded name, the merge is skipped and
                            // nothing is reported.
                            if (null != map) {
                                if ( null != map ) {
                                    map.deleteCallback = deleteCallback;
                                    map.statusListener = statusListener;
                                    // The merged file's map absorbs the active map's entries,
                                    // becomes the active map and is republished under
                                    // currentFilename, so a later save writes the combined entries
                                    // to the current file.
                                    if ( null != cacheMap && map != cacheMap)
                                        map.mergeFrom(cacheMap);
                                    cacheMap = map;
                                    AudioCacheService.putCacheMap(currentFilename, cacheMap);
                                }
                                // The merged file is then deleted from app-private storage with
                                // the result ignored, flagged as not found so mergeAndDelete skips
                                // it later, and removed from the shared map.
                                File cacheFile = getFileStreamPath(filename);
                                String path = cacheFile.getAbsolutePath();
                                if ( cacheFile.exists() ) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if ( null != cacheMaps )
                                    cacheMaps.remove(filename);
                                // Stamping a change marks the merged entries as unsaved.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else {
                        // Only a load of the file that is still current is applied; a late LOADED
                        // for a file changeFile has moved away from is dropped.
                        if (filename.equals(currentFilename)) {
                            // load_if_not_found true makes setCurrentFile adopt the loaded map and
                            // merge in entries the active map gathered while loading.
                            setCurrentFile( filename, true );
                            if (filename.equals(nextFilename))
                                nextFilename = "";
                            // Marks the loaded and merged result as unsaved, so the next
                            // saveIfChanged writes it back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            if ( "com.example.liljonofflinealbums.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                String filename = intent.getStringExtra("com.example.liljonofflinealbums.extra.FILENAME");
                if ( null != filename && filename.equals(loadingFilename) ) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // FILE_NOT_FOUND for a merge load flags the file so it is not loaded again. For the
            // current load it is reported as a generic error.
            if ( "com.example.liljonofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                String filename = intent.getStringExtra("com.example.liljonofflinealbums.extra.FILENAME");
                if ( intent.getBooleanExtra("com.example.liljonofflinealbums.extra.MERGE_AND_DELETE", false) )
                    markNotFound(AudioCacheService.this, filename);
                else if ( null != filename && filename.equals(loadingFilename) ) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            if ( "com.example.liljonofflinealbums.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                String filename = intent.getStringExtra("com.example.liljonofflinealbums.extra.FILENAME");
                // Errors from merge loads are not reported; only an error for the current load is
                // broadcast.
                if ( false == intent.getBooleanExtra("com.example.liljonofflinealbums.extra.MERGE_AND_DELETE", false) )
                {
                    if ( null != filename && filename.equals(loadingFilename) )
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Finishes the bookkeeping for downloads handed to the updater. SAVED fires autoplay and
         * sends DOWNLOADED. SAVED, CANCELLED and ERROR each remove a tracked key and lower the
         * counter as FileDownloaderReceiver does.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( "com.example.liljonofflinealbums.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                String key = intent.getStringExtra("com.example.liljonofflinealbums.extra.KEY");
                if ( null != key && key.length() > 0 ) {
                    String path = intent.getStringExtra("com.example.liljonofflinealbums.extra.PATH");
                    if ( intent.getBooleanExtra("com.example.liljonofflinealbums.extra.AUTOPLAY", false) ) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.liljonofflinealbums.extra.AUTOPLAY_INTENT");
                        if (null != pendingIntent) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // For a key this instance is not tracking, only the DOWNLOADED broadcast is
                    // sent and the counter is left alone.
                    if ( isQueued(key) ) {
                        boolean was_queued = false;
                        if ( null != pendingDownloads ) {
                            was_queued = pendingDownloads.contains(key);
                            pendingDownloads.remove(key);
                            if ( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path );
                        if ( was_queued ) {
                            activeDownloads--;
                            if ( activeDownloads <= 0 ) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    else
                        broadcastDownloaded(key, path );
                }
            }
            if ( "com.example.liljonofflinealbums.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                String key = intent.getStringExtra("com.example.liljonofflinealbums.extra.KEY");
                // Keys this instance is not tracking are ignored for CANCELLED and ERROR.
                if ( null != key && key.length() > 0 && isQueued(key) ) {
                    boolean was_queued = false;
                    if ( null != pendingDownloads ) {
                        was_queued = pendingDownloads.contains(key);
                        pendingDownloads.remove(key);
                        if ( pendingDownloads.isEmpty() )
                            pendingDownloads = null;
                    }
                    if ( was_queued ) {
                        activeDownloads--;
                        if ( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ( "com.example.liljonofflinealbums.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                String key = intent.getStringExtra("com.example.liljonofflinealbums.extra.KEY");
                if ( null != key && key.length() > 0 && isQueued(key) ) {
                    boolean was_queued = false;
                    if ( null != pendingDownloads ) {
                        was_queued = pendingDownloads.contains(key);
                        pendingDownloads.remove(key);
                        if ( pendingDownloads.isEmpty() )
                            pendingDownloads = null;
                    }
                    if ( was_queued ) {
                        activeDownloads--;
                        if ( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores a notfound_ flag per filename in the private AudioCacheService preferences, which
     * mergeAndDelete reads. apply writes to disk in the background, while the new value is visible
     * to readers at once.
     */
    private static void markNotFound( Context context, String filename )
    {
        if ( null != filename && filename.length() > 0 )
        {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != sharedPrefs) {
                SharedPreferences.Editor edit = sharedPrefs.edit();
                if (null != edit) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }
}
