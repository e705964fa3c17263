/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, and reports each outcome as a local broadcast. Every status change goes through
 * setStatus, which keeps it in the status field and also persists it to private SharedPreferences.
 * That is how the static is...() helpers can report progress to other components without a service
 * instance. The working playlist lives in a static field: LOAD and EXPAND replace it on success,
 * and SAVE and EXPAND read it. A CANCEL intent is handled in onStartCommand rather than queued, so
 * it can flag the store and expander while another intent is still being handled.
 */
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

public class Audio472461_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance. A successful LOAD or EXPAND replaces it, and
	 * setCurrentPlaylist can set it from outside.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the persisted status. broadcastError and the PLAYLIST_NOT_LOADED broadcast copy its
	 * name into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelRequested;

	/**
	 * Assigned in onCreate. Every result goes out through it, so receivers must register with
	 * LocalBroadcastManager to see them.
	 */
	private android.support.v4.content.LocalBroadcastManager
			broadcaster;

	public Audio472461_PlaylistManager() {
		super("Audio472461_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context,
			final String filename) {

		Intent intent = new Intent(
				"com.sampledev.liljonofflinealbums.Audio472461.PlaylistManager.action.LOAD",
				null, context, Audio472461_PlaylistManager.class);

		intent.putExtra("com.sampledev.liljonofflinealbums.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist built from
		// this intent is never reported STALE.
		intent.putExtra("com.sampledev.liljonofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns the playlist only when the read succeeded and, for a positive max age, the stored
	 * timestamp is no older than that age. In every other case it returns null and the reason is
	 * left in the status.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {

		Playlist playlist = null;

		this.store = new Playlist.PlaylistFile();
		if (this.store == null)
			return playlist;

		try {
			// The time is taken before the read, so the time spent reading does not count toward
			// the file's age.
			long now = System.currentTimeMillis();

			this.store.read(this, filename);

			// A failed read is ERROR_LOADING. A cancelled one returns null and leaves the status
			// as the caller set it.
			if (this.store.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if ((this.store.isCancelled() || this.store.hasFailed()))
				return playlist;

			// With maxAge 86,400,000 (one day) and a timestamp two days old, the age is
			// 172,800,000, which is above the limit, so the result is STALE. A negative age, from
			// a timestamp later than now, is also treated as STALE.
			long ageInMilliSecs = now - this.store.timestamp;

			if (maxAgeMillisecs > 0
					&& (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);

				return playlist;
			}

			playlist = this.store.toPlaylist(this);

			setStatus(PlaylistStatus.FRESH);

			// AudioService is told about the new playlist before onHandleIntent stores it in
			// currentPlaylist and broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, or UNKNOWN when none has been stored yet. The
	 * stored text must be a PlaylistStatus constant name because valueOf parses it.
	 */
	static PlaylistStatus readStatus(
			final ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper
				.getSharedPreferences(
						"com.sampledev.liljonofflinealbums.Audio472461.PlaylistManager",
						Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.sampledev.liljonofflinealbums.Audio472461.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio472461_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED on success. A null playlist, a null or
	 * empty filename, or an IOException instead falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		if (playlist != null && filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			this.store = new Playlist.PlaylistFile(playlist);

			if (this.store == null)
				return;

			try {
				this.store.write(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(
						"com.sampledev.liljonofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(
						Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(
						"com.sampledev.liljonofflinealbums.PlaylistManager.extra.FILENAME", filename);
				this.broadcaster.sendBroadcast(broadcast);
				return;

			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made from another component right after
	 * this sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(
				"com.sampledev.liljonofflinealbums.Audio472461.PlaylistManager",
				MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers get the current status in the STATUS extra. FILENAME and PLAYLIST_ID are added
	 * only when they are non-null.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {

		Intent broadcast = new Intent();
		broadcast.setAction("com.sampledev.liljonofflinealbums.Audio472461.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.sampledev.liljonofflinealbums.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			broadcast.putExtra("com.sampledev.liljonofflinealbums.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(
					"com.sampledev.liljonofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return Audio472461_PlaylistManager.currentPlaylist;
	}

	/**
	 * These helpers check the persisted status rather than the instance field, so callers need
	 * only a ContextWrapper.
	 */
	static boolean isExpanding(
			final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(
			final ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(
			final ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is pending or running is marked cancelled, except while the status is
		// SAVING, so a save in progress is not interrupted. A busy expander is cancelled as well.
		if (this.status != PlaylistStatus.SAVING && this.store != null
				&& (this.store.isPending() || store.isRunning())) {
			this.store.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;
		}
		if (this.expander != null
				&& (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on one worker thread for each queued intent in turn, so LOAD,
	 * EXPAND and SAVE never overlap.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent == null)
			return;

		final String action = intent.getAction();

		if ("com.sampledev.liljonofflinealbums.Audio472461.PlaylistManager.action.LOAD".equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			String filename = intent
					.getStringExtra("com.sampledev.liljonofflinealbums.PlaylistManager.extra.FILENAME");

			// When the extra is absent, the playlist may be at most one day old.
			long maxAgeMillisecs = intent
					.getLongExtra("com.sampledev.liljonofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS",
							DateUtils.DAY_IN_MILLIS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename,
					maxAgeMillisecs);

			// Cancellation is checked after the load. Any of the three signals overrides the load
			// result and produces CANCELLED_LOADING.
			if (this.cancelRequested
					|| (this.store != null && this.store.isCancelled())
					|| (this.expander != null && this.expander
							.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {

					Intent broadcast = new Intent();
					broadcast.setAction(
							"com.sampledev.liljonofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(
							Intent.CATEGORY_DEFAULT);

					// The static playlist is replaced before the broadcast is sent, so receivers
					// that call getCurrentPlaylist see the new one.
					Audio472461_PlaylistManager.currentPlaylist = playlist;

					broadcast.putExtra(
							"com.sampledev.liljonofflinealbums.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra(
							"com.sampledev.liljonofflinealbums.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);

					this.broadcaster.sendBroadcast(broadcast);
				}
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(
						"com.sampledev.liljonofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status set in loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells
				// receivers why nothing was loaded.
				broadcast.putExtra("com.sampledev.liljonofflinealbums.PlaylistManager.extra.STATUS",
						status.name());
				broadcast.putExtra("com.sampledev.liljonofflinealbums.PlaylistManager.extra.FILENAME",
						filename);

				this.broadcaster.sendBroadcast(broadcast);
			}
			return;

		} else if ("com.sampledev.liljonofflinealbums.Audio472461.PlaylistManager.action.EXPAND".equals(action)) {
			// EXPAND fills the current playlist from four string-array resources, publishes the
			// result and can save it afterwards.
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			String playlistId = null;

			// Works on a local copy of the static field. Without a current playlist there is
			// nothing to expand, so the request ends with ERROR_EXPANDING.
			Playlist currentPlaylist = Audio472461_PlaylistManager.currentPlaylist;

			if (currentPlaylist != null) {
				playlistId = currentPlaylist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// These ids name string-array resources, and each one defaults to 0 when its extra is
			// missing.
			int filesResId = intent.getIntExtra(
					"com.sampledev.liljonofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(
					"com.sampledev.liljonofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(
					"com.sampledev.liljonofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(
					"com.sampledev.liljonofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			String filename = intent.getStringExtra(
					"com.sampledev.liljonofflinealbums.PlaylistManager.extra.FILENAME");
			// An empty filename turns off saving even when the flag is set. A null filename with
			// the flag set reaches savePlaylist, which ends in ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(
							"com.sampledev.liljonofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
			if (!this.cancelRequested) {
				if (currentPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						this.expander = new Playlist.PlaylistExpander(
								currentPlaylist.id,
								currentPlaylist.title);

						if (this.expander != null) {
							String[] files = res
									.getStringArray(filesResId);
							String[] titles = res
									.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);

							// The expander takes the artist, album, genre and artwork from the
							// current playlist, because only its id and title go through the
							// constructor.
							this.expander.artist = currentPlaylist.artist;
							this.expander.album = currentPlaylist.album;
							this.expander.genre = currentPlaylist.genre;
							this.expander.artwork = currentPlaylist.artwork;

							playlist = this.expander.expand(files,
									titles, descriptions,
									trackTypes).getPlaylist();
						}
					}
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// currentPlaylist cannot be null here, because the null case has already returned
				// above.
				broadcastError(null, currentPlaylist.id);
				return;
			}

			// Checked again after expanding, because a CANCEL can arrive from onStartCommand while
			// expand runs.
			if (this.cancelRequested || (this.expander != null
					&& this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Notified with the expanded playlist. The static field is replaced below.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {

					Intent broadcast = new Intent();
					broadcast.setAction(
							"com.sampledev.liljonofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(
							Intent.CATEGORY_DEFAULT);

					Audio472461_PlaylistManager.currentPlaylist = playlist;

					broadcast.putExtra("com.sampledev.liljonofflinealbums.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);

					this.broadcaster.sendBroadcast(broadcast);
				}
				// The save uses the expanded playlist, and savePlaylist moves the status from
				// EXPANDED through SAVING to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;

		} else if ("com.sampledev.liljonofflinealbums.Audio472461.PlaylistManager.action.SAVE".equals(action)) {
			// SAVE writes whatever the static field holds. If it is null, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			Playlist playlist = Audio472461_PlaylistManager.currentPlaylist;

			String filename = intent
					.getStringExtra("com.sampledev.liljonofflinealbums.PlaylistManager.extra.FILENAME");

			savePlaylist(playlist, filename);
			return;

		} else if ("com.sampledev.liljonofflinealbums.Audio472461.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL takes effect at once.
	 * It sets the flag that onHandleIntent checks, marks the store cancelled and cancels the
	 * expander.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		if (intent != null
				&& "com.sampledev.liljonofflinealbums.Audio472461.PlaylistManager.action.CANCEL".equals(intent
						.getAction())) {
			this.cancelRequested = true;
			if (this.store != null) {
				this.store.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// stopSelf leads to onDestroy, which also aborts any store or expander that is still
			// busy.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
