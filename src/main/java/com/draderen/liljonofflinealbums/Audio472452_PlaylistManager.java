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

/**
 * An «IntentService» subclass for managing playlist loading, expansion and storage asynchronously
 */
public class Audio472452_PlaylistManager extends IntentService {
	/**
	 * Ends with a dot so action names can be appended directly. PREFS_NAME is this prefix with
	 * that last dot removed.
	 */
	private static final String ACTION_PREFIX = "com.example.liljonofflinealbums.Audio472452.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.example.liljonofflinealbums.PlaylistManager.extra.";

	// Broadcast actions
	protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	// IntentService actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	protected static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// Other keys for «Intent» extras
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";

	/**
	 * Drops only the trailing dot of ACTION_PREFIX. setStatus and readStatus must both open the
	 * store under this same name.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0,
			ACTION_PREFIX.length() - 1);

	// Preferences keys
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives each service instance. Both the worker thread (onHandleIntent) and
	 * callers of setCurrentPlaylist write it.
	 */
	private static Playlist currentPlaylist; // Most recently loaded or expanded
												// playlist
	private volatile Playlist.PlaylistFile fileStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled; // Set once a cancellation intent has
										// been received
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Create a «Playlist» service
	 */
	public Audio472452_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio472452_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Create an «Intent» object that will invoke «Audio472452_PlaylistManager»
	 * with the {@link #ACTION_LOAD} action
	 * 
	 * @param context
	 *            The {@link Context} the «Intent» object will be associated
	 *            with
	 * @param filename
	 *            The name of the playlist file to load
	 * @return The load «Intent» object
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio472452_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check, because loadPlaylist tests age only when maxAge > 0. If the
		// extra were omitted, onHandleIntent would use one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Never treat as
														// stale

		return intent;
	}

	/**
	 * Load a playlist from storage, unless the storage file is older than a
	 * given age
	 * 
	 * @param filename
	 *            The name of the playlist file that contains the track list
	 * @param maxAge
	 *            The maximum allowed age (in milliseconds) of the playlist
	 *            file; No limit if not positive
	 * @return The loaded {@link Playlist} object, or {@code null} if there was
	 *         a problem loading it or the file is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Kept in a field so that onDestroy or a cancel intent can mark this read as cancelled
		// while it runs.
		fileStore = new Playlist.PlaylistFile();

		if (fileStore == null) {
			return playlist;
		}

		try {
			long now = System.currentTimeMillis();

			fileStore.read(this, filename);

			// A failed read is ERROR_LOADING. A cancelled one returns null and leaves the status
			// as the caller set it. onHandleIntent then decides between the cancelled and
			// not-loaded broadcasts.
			if (fileStore.isCancelled() || fileStore.hasFailed()) {
				if (fileStore.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}

			// The file is stale if its timestamp is in the future or older than maxAge. For
			// example, with maxAge = 86,400,000 (one day), a file written 25 hours ago is stale.
			if ((now - fileStore.timestamp < 0 || now - fileStore.timestamp > maxAge)
					&& maxAge > 0L) {
				setStatus(PlaylistStatus.STALE);
				// currentPlaylist is left unchanged. The caller broadcasts NOT_LOADED with status
				// STALE.
				return null;
			} else {
				// Load the playlist file read in to a «Playlist» object
				playlist = fileStore.toPlaylist(this);
				// Set status to indicate that we are done loading
				setStatus(PlaylistStatus.FRESH);

				// AudioService is notified here, before onHandleIntent updates currentPlaylist and
				// broadcasts LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// Set status to indicate that the playlist file was not found
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			// Some other problem setting status to indicate failure
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Get the most recently stored playlist status
	 * 
	 * @param contextWrapper
	 *            The {@link ContextWrapper} used to access the Shared
	 *            Preferences store
	 * @return A {@link PlaylistStatus} indicating the most recently stored
	 *         playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		SharedPreferences prefs;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The status lives in shared preferences so these static checks work without a reference
		// to the running service.
		prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		// Gives UNKNOWN before any setStatus has ever stored a value.
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException for a stored name that matches no
			// PlaylistStatus constant, so renaming a constant affects reading values already
			// stored.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Set the most recently accessed playlist; Should be called in response to
	 * the {@link #BROADCAST_PLAYLIST_LOADED} or
	 * {@link #BROADCAST_PLAYLIST_EXPANDED} broadcasts
	 * 
	 * @param playlist
	 *            The currently accessed playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Get the most recently loaded or expanded playlist
	 * 
	 * @return The most recently loaded or expand playlist, or {@code null} if
	 *         no playlist has been either loaded or expanded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Check whether a playlist is currently being expanded, based on the
	 * status stored in the Shared Preferences store
	 * 
	 * @param contextWrapper
	 *            The {@link ContextWrapper} used to read the stored status
	 * @return {@code true} if the most recently stored playlist status
	 *         indicates that some playlist is currently being expanded, {@code false}
	 *         otherwise
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check whether a playlist is being loaded or expanded, based on the
	 * status stored in the Shared Preferences store
	 * 
	 * @param contextWrapper
	 *            The {@link ContextWrapper} used to read the stored status
	 * @return {@code true} if the most recently stored playlist status
	 *         indicates that a playlist is currently being either loaded or
	 *         expanded, {@code false} otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check whether a playlist is being saved or expanded, based on the status
	 * stored in the Shared Preferences store
	 * 
	 * @param contextWrapper
	 *            The {@link ContextWrapper} used to read the stored status
	 * @return {@code true} if the most recently stored playlist status
	 *         indicates that a playlist is currently being either saved or
	 *         expanded, {@code false} otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Set up any necessary objects
	 * 
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel any currently running activities and/or threads
	 * 
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a read is marked cancelled.
		if (status != PlaylistStatus.SAVING && fileStore != null) {
			if (fileStore.isRunning() || fileStore.isPending()) {
				fileStore.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Start asynchronous playlist loading or expansion in response to an
	 * {@link Intent} object
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		Intent broadcastIntent;

		if (intent == null) {
			return;
		}

		action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			String filename;
			Playlist playlist;

			// Set before the filename is checked, so isLoadingOrExpanding reports true for the
			// whole request. Every exit below overwrites it.
			setStatus(PlaylistStatus.LOADING);

			// Start playlist loading
			filename = intent.getStringExtra(EXTRA_FILENAME);

			// Defaults to one day (86,400,000 ms) when the extra is absent.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);

			// Filename was not specified
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}

			// Cancellation is checked after the load returns, because cancel intents set these
			// flags from the main thread during the load. A cancel overrides a loaded playlist.
			playlist = loadPlaylist(filename, maxAge);

			// Playlist loading can be cancelled
			if (cancelled
					|| (fileStore != null && fileStore.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			} else if (playlist != null) {
				if (playlist != null) {
					// Indicate that a playlist has been successfully loaded
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting, so receivers calling getCurrentPlaylist already see
					// the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}

			// Indicate that a playlist was not successfully loaded
			broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Carries the status name that explains the failure, e.g. STALE, NOT_FOUND or
			// ERROR_LOADING.
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} else if (ACTION_EXPAND.equals(action)) {
			Playlist playlist = null;
			String filename;
			int filesResId, titlesResId, descriptionsResId, trackTypesResId;
			boolean saveAfterExpanding = false;
			Resources resources;
			Playlist currentPlaylist_copy = null;

			setStatus(PlaylistStatus.EXPANDING);

			// The local copy fixes which playlist this expansion uses, even if setCurrentPlaylist
			// is called meanwhile.
			if ((currentPlaylist_copy = currentPlaylist) == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}

			// Start playlist expansion
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);

			// A null filename passes this check, but savePlaylist then rejects it with
			// ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			// A cancelled expansion reports once and stops here
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, currentPlaylist_copy.id);
				return;
			} else if (currentPlaylist_copy != null) {
				resources = getResources();

				if (resources != null) {
					// Pass playlist info. to «expander»
					expander = new Playlist.PlaylistExpander(
							currentPlaylist_copy.id,
							currentPlaylist_copy.title);

					if (expander != null) {
						String[] files, titles, descriptions, trackTypes;

						// Each id defaults to 0 when its extra is missing. 0 is not a valid
						// resource id, so getStringArray throws Resources.NotFoundException for
						// it.
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources
								.getStringArray(descriptionsResId);
						trackTypes = resources
								.getStringArray(trackTypesResId);

						// The constructor takes only id and title, so these fields are copied over
						// separately.
						expander.source = currentPlaylist_copy.source;
						expander.artist = currentPlaylist_copy.artist;
						expander.album = currentPlaylist_copy.album;
						expander.artwork = currentPlaylist_copy.artwork;

						playlist = expander
								.expand(files, titles, descriptions, trackTypes)
								.getPlaylist();
					}
				}
			}

			// Checked before the result, so a cancel overrides a completed expansion.
			if (cancelled || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, currentPlaylist_copy.id);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// Receives the expanded playlist, before currentPlaylist is replaced by it.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					// Indicate that a track list has been successfully expanded
					broadcastIntent = new Intent();
					broadcastIntent
							.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before broadcasting, so receivers see the expanded playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Save the expanded playlist if requested
				if (saveAfterExpanding) {
					// Runs after the EXPANDED broadcast. The status moves on to SAVING, then SAVED
					// or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, currentPlaylist_copy.id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves the static current playlist, so an earlier load or expand must have set it. If
			// it is null, the result is ERROR_SAVING.
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		}
	}

	/**
	 * Add playlist cancellation to the response to cancellation signals sent
	 * via {@link #ACTION_CANCEL} {@link Intent} objects
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the main thread, because onHandleIntent would reach a cancel intent only
		// after the current work finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (fileStore != null) {
				fileStore.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// stopSelf() without an id stops the service even while other intents are queued.
			stopSelf();
		}

		// The cancel intent is still queued to onHandleIntent, where no branch matches it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Save a {@link Playlist} file to storage and send an {@link Intent} object
	 * to indicate success or failure
	 * 
	 * @param playlist
	 *            The playlist to save
	 * @param filename
	 *            The name of the file to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent intent;

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the read store, so onDestroy now sees this writer and leaves it running
			// while the status is SAVING.
			fileStore = new Playlist.PlaylistFile(playlist);
			if (fileStore == null) {
				return;
			}

			try {
				fileStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);

				intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		}
	}

	/**
	 * Set the most recently retrieved status of the playlist currently being
	 * loaded or expanded and store it in the Shared Preferences store
	 * 
	 * @param status
	 *            The current {@link PlaylistStatus}
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		// Updated first, because sendErrorBroadcast reports this in-memory value.
		this.status = status;

		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously. This only runs on the worker thread, so blocking
				// here does not stall the UI.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error {@link Intent} object that reports the current
	 * {@link PlaylistStatus}
	 * 
	 * @param filename
	 *            The name of the file involved in the most recent error or
	 *            {@code null} if there was no such file, or if it was not
	 *            necessary to include one
	 * @param playlistId
	 *            The id of the playlist being acted upon in the most recent
	 *            error or {@code null} if there was no playlist id, or if it
	 *            was not necessary to include one
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent;
		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets the status before calling this, so the broadcast carries the status
		// that describes the error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
