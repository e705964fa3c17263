package com.draderen.liljonofflinealbums;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * Album screen of album 471013: lists the album's tracks, keeps them in the offline audio cache
 * and shows a cached track's tags.
 */
public class Audio471013 extends Activity {
	private static final String CACHE = "com.example.liljonofflinealbums.AudioCache.";
	private static final String EXTRA = "com.example.liljonofflinealbums.PlaylistManager.extra.";
	private static final String PLAYLIST_FILE = "Audio471013.playlist";
	
	// written by the track info callbacks
	String errorFileName;
	String selectedName, selectedPath;
	String trackTitle, trackArtist, trackAlbum, trackExtra;
	boolean trackDialogPending;
	
	private String trackText = "";
	private AudioItem tappedItem;
	private AudioCacheControl cache;
	private TrackAdapter adapter;
	private LocalBroadcastManager broadcaster;
	
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			cache = ((ServiceBinder<AudioCacheControl>) service).getService();
			cache.changeFile("Audio471013.cache");
			adapter.cache = cache;
			adapter.notifyDataSetChanged();
		}
		
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cache = null;
			adapter.cache = null;
		}
	};
	
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ((Audio471013_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				expandPlaylist();
			} else if ((Audio471013_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)
					|| (Audio471013_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				adapter.setTracks(Audio471013_PlaylistManager.getCurrentPlaylist());
			} else {
				// trạng thái bộ nhớ đệm đã thay đổi
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);
		setTitle(R.string.audio471013_title);
		((ImageView) findViewById(R.id.artwork)).setImageResource(R.drawable.audio471013_artwork);
		adapter = new TrackAdapter(this);
		final ListView list = (ListView) findViewById(R.id.tracks);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				onTrackClick(adapter.getItem(position));
			}
		});
		
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Audio471013_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(Audio471013_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(Audio471013_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(CACHE + "broadcast.STATUS_CHANGE");
		filter.addAction(CACHE + "broadcast.DOWNLOADED");
		filter.addAction(CACHE + "broadcast.DELETED");
		filter.addAction(CACHE + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster = LocalBroadcastManager.getInstance(this);
		broadcaster.registerReceiver(receiver, filter);
		
		// Started as well as bound, so downloads go on after the screen closes.
		startService(new Intent(CACHE + "action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
		startService(Audio471013_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}
	
	@Override
	protected void onDestroy() {
		broadcaster.unregisterReceiver(receiver);
		unbindService(connection);
		super.onDestroy();
	}
	
	/**
	 * The first start has no saved playlist: it is expanded from the album's arrays and saved.
	 */
	private void expandPlaylist() {
		Audio471013_PlaylistManager.setCurrentPlaylist(new Playlist("audio471013", getString(R.string.audio471013_title)));
		startService(new Intent(Audio471013_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio471013_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.audio471013_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.audio471013_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio471013_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio471013_track_types)
				.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}
	
	private void onTrackClick(final AudioItem item) {
		tappedItem = item;
		if (cache == null) return;
		if (cache.isInCache(item.path)) {
			showDialog(3);
			new ItemDataLoader(cache.getCachedPath(item.path), new DownloadListener(this, item)).start();
		} else {
			final CacheItem.Status status = cache.getCacheItem(item.path).status;
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				cache.cancelDownload(item.path);
			} else {
				cache.download(item.path, false, false, null);
			}
		}
	}
	
	/**
	 * Runs on the loader's thread and hands the result to the UI thread.
	 */
	final void handleMetadataResult(final AudioItem item, final ItemData mp3) {
		if (mp3 == null) {
			runOnUiThread(new TrackInfoErrorHandler(this));
		} else if (mp3.trackInfo == null) {
			runOnUiThread(new TrackInfoFallback(this, item));
		} else {
			final TrackInfoCallback callback = new TrackInfoLoadedListener(this, item);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callback.onTrackInfoLoaded(mp3.trackInfo);
				}
			});
		}
	}
	
	/**
	 * Clears the previous track's text; dialog 2 is made anew with the next one's.
	 */
	final void refreshFooterView() {
		trackText = "";
		removeDialog(2);
	}
	
	final void updateProgress() {
		trackText = getString(R.string.track_info, trackTitle, trackArtist, trackAlbum, trackExtra, selectedPath);
	}
	
	/**
	 * Asks the cache for the tapped track again: a cached file answers ALREADY_IN_CACHE and its row
	 * goes back to READY.
	 */
	final void initiateDownloadGet() {
		if (cache != null && tappedItem != null) cache.queueDownload(tappedItem.path);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		if (id == 3) {
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.reading_track_info));
			progress.setIndeterminate(true);
			return progress;
		}
		if (id == 2) {
			return new AlertDialog.Builder(this)
					.setTitle(selectedName)
					.setMessage(trackText)
					.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							trackDialogPending = false;
							if (cache != null && tappedItem != null) cache.deleteCached(tappedItem.path);
						}
					})
					.setNegativeButton(R.string.close, null)
					.create();
		}
		return super.onCreateDialog(id);
	}
}
