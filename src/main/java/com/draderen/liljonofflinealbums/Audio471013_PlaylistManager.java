/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist. CANCEL is acted on in onStartCommand on the
 * main thread, through volatile flags that the worker checks between steps. Each step records its
 * state with setStatus in a field and in SharedPreferences, so the static helpers can read it
 * through any ContextWrapper without a service instance. Results go out as local broadcasts
 * carrying filename, playlist id or status extras. A static currentPlaylist carries data between
 * intents: LOAD and EXPAND replace it, while EXPAND and SAVE read it.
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

import com.draderen.liljonofflinealbums.Playlist.PlaylistExpander;
import com.draderen.liljonofflinealbums.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio471013_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so that CANCEL and onDestroy, on the main thread, can reach the reader,
	 * writer or expander of the running intent.
	 */
	private volatile PlaylistFile loader;
	private volatile PlaylistExpander expander;
	/**
	 * Once set, it stays set for this service instance, so later LOAD and EXPAND intents handled
	 * by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static so that it outlives service instances; setCurrentPlaylist lets other code seed it
	 * before an EXPAND or SAVE intent.
	 */
	private static Playlist currentPlaylist;
	
	public Audio471013_PlaylistManager() {
		super("Audio471013_PlaylistManager");
	}
	
	// tải danh sách phát
	static Intent createLoadIntent(final Context context, String loadFrom) {
		final Intent i = new Intent("com.example.liljonofflinealbums.Audio471013.PlaylistManager.action.LOAD", null, context, Audio471013_PlaylistManager.class);
		i.putExtra("com.example.liljonofflinealbums.PlaylistManager.extra.FILENAME", loadFrom);
		// A max age of 0 turns off the age check, because loadPlaylist tests the age only when
		// maxAge is above 0.
		i.putExtra("com.example.liljonofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Returns null on cancel, failure, stale file or missing file. On cancel it returns without
	 * changing status, so status stays LOADING.
	 */
	private Playlist loadPlaylist(final String loadFrom, final long maxAge) {
		Playlist playlist = null;
		
		// Assigned to the field before reading so that a CANCEL arriving during read can mark it
		// cancelled.
		loader = new PlaylistFile();
		
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				
				loader.read(this, loadFrom);
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return null;
				
				// Nếu tệp có thể được tải, nhưng quá cũ, hãy bỏ qua!
				final long fileDate = now - loader.timestamp;
				if (maxAge > 0 && (fileDate < 0 || fileDate > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.toPlaylist(this);
			
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told before onHandleIntent sends PLAYLIST_LOADED and replaces
				// currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.example.liljonofflinealbums.Audio471013.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException when the stored text is not an enum
				// constant name.
				status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.example.liljonofflinealbums.Audio471013.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio471013_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	// lưu danh sách phát
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename skips SAVING and goes straight to ERROR_SAVING with an error
		// broadcast; an IOException from write ends the same way.
		boolean error = false;
		
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistFile(playlist);
			
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// gửi phát sóng PLAYLIST_SAVED
					final Intent bcast = new Intent();
					bcast.setAction("com.example.liljonofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra("com.example.liljonofflinealbums.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(bcast);
				} catch (final IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.example.liljonofflinealbums.Audio471013.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made right after this already
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent bcast = new Intent();
		bcast.setAction("com.example.liljonofflinealbums.Audio471013.PlaylistManager.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries the current status field, so callers set the failure status before
		// calling this.
		bcast.putExtra("com.example.liljonofflinealbums.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) bcast.putExtra("com.example.liljonofflinealbums.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) bcast.putExtra("com.example.liljonofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(bcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/*
	==================================================
	ANDROID (KHỞI ĐỘNG)
	==================================================
	*/
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before any intent reaches onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING, the PlaylistFile in loader is the writer and is left to finish;
		// otherwise a running or pending read is marked cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.abortReason = PlaylistFile.AbortReason.CANCELLED;
		}
		
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.example.liljonofflinealbums.Audio471013.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is recorded before the filename check, so a missing filename still moves
				// the status from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.example.liljonofflinealbums.PlaylistManager.extra.FILENAME");
				// Without this extra, the max age is one day.
				final long maxAge = intent.getLongExtra("com.example.liljonofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				boolean error = false;
				
				if (filename == null || "".equals(filename)) {
					error = true;
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even when a playlist was read.
					if (!cancelled
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								// gửi phát sóng!
								final Intent bcast = new Intent();
								bcast.setAction("com.example.liljonofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on a successful, uncancelled
								// load.
								currentPlaylist = playlist;
								bcast.putExtra("com.example.liljonofflinealbums.PlaylistManager.extra.FILENAME", filename);
								bcast.putExtra("com.example.liljonofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(bcast);
							}
						} else {
							// gửi phát sóng!
							final Intent bcast = new Intent();
							bcast.setAction("com.example.liljonofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// This is whatever status loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							bcast.putExtra("com.example.liljonofflinealbums.PlaylistManager.extra.STATUS", status.name());
							bcast.putExtra("com.example.liljonofflinealbums.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(bcast);
						}
						return;
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				if (error) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.example.liljonofflinealbums.Audio471013.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist source = currentPlaylist;
				String playlistId = null;
				Playlist playlist = null;

				if (source != null) {
					playlistId = source.id;
					
					// The intent needs all four array ids; each defaults to 0 when absent and is
					// passed to getStringArray as is.
					final int filesResId = intent.getIntExtra("com.example.liljonofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.example.liljonofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.example.liljonofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.example.liljonofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.example.liljonofflinealbums.PlaylistManager.extra.FILENAME");
					// Saving also needs the flag set; a null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename)
							&& intent.getBooleanExtra("com.example.liljonofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Resources res = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null && (res = getResources()) != null) {
						expander = new PlaylistExpander(source.id, source.title);

						if (expander != null) {
							final String[]
								files = res.getStringArray(filesResId),
								titles = res.getStringArray(titlesResId),
								descriptions = res.getStringArray(descriptionsResId),
								trackTypes = res.getStringArray(trackTypesResId);
							expander.artist = source.artist;
							expander.genre = source.genre;
							expander.album = source.album;
							expander.artwork = source.artwork;
							playlist = expander
									.expand(files, titles, descriptions, trackTypes)
									.getPlaylist();
						}
					}

					// Checked again after expanding so that a CANCEL during expand drops the
					// result instead of publishing it.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// phát sóng!
						AudioService.onPlaylistExpanded(playlist);
				
						if (playlist != null) {
							final Intent bcast = new Intent();
							bcast.setAction("com.example.liljonofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcast.putExtra("com.example.liljonofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(bcast);
						}
						
						if (saveAfterExpanding) {
							// The save runs in this same intent, so the status moves from EXPANDED
							// to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.example.liljonofflinealbums.Audio471013.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Uses whatever playlist the last LOAD or EXPAND left; a null currentPlaylist ends
				// as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.example.liljonofflinealbums.PlaylistManager.extra.FILENAME"));
			} else if ("com.example.liljonofflinealbums.Audio471013.PlaylistManager.action.CANCEL".equals(action)) {
				// được xử lý trong onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches
		// running work instead of waiting behind it; the CANCEL intent is still passed to super
		// and later does nothing in onHandleIntent.
		if (intent != null
			&& "com.example.liljonofflinealbums.Audio471013.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.abortReason = PlaylistFile.AbortReason.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/*
	==================================================
	ANDROID (ĐÃ KẾT THÚC)
	==================================================
	*/
}
