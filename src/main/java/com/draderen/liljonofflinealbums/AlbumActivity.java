package com.draderen.liljonofflinealbums;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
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
 * What the six album screens share: the album's tracks listed below its artwork, the bound offline
 * audio cache, the tap on a track, and dialogs 3 (reading the tag) and 2 (the track's info). Each
 * screen hands in its own names and resources and keeps the members that its callbacks use.
 */
abstract class AlbumActivity extends Activity {
	private static final String CACHE = "com.example.liljonofflinealbums.AudioCache.";
	
	private final String album, actionPrefix, extraPrefix;
	private final Class<? extends Service> manager;
	private final int titleId, artworkId, filesId, titlesId, descriptionsId, trackTypesId;
	
	String trackText = "";
	AudioItem tappedItem;
	AudioCacheControl cache;
	TrackAdapter adapter;
	private LocalBroadcastManager broadcaster;
	
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			cache = ((ServiceBinder<AudioCacheControl>) service).getService();
			adapter.cache = cache;
			useOwnCacheFile();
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
			if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				expandPlaylist();
			} else if ((actionPrefix + "broadcast.PLAYLIST_LOADED").equals(action)
					|| (actionPrefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				adapter.setTracks(getCurrentPlaylist());
			} else {
				// The cache changed an entry: redraw the rows
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * The album's number names its cache file, playlist file and playlist; the prefixes and the
	 * class are its playlist manager's.
	 */
	AlbumActivity(final String album, final String actionPrefix, final String extraPrefix, final Class<? extends Service> manager,
			final int titleId, final int artworkId, final int filesId, final int titlesId, final int descriptionsId, final int trackTypesId) {
		this.album = album;
		this.actionPrefix = actionPrefix;
		this.extraPrefix = extraPrefix;
		this.manager = manager;
		this.titleId = titleId;
		this.artworkId = artworkId;
		this.filesId = filesId;
		this.titlesId = titlesId;
		this.descriptionsId = descriptionsId;
		this.trackTypesId = trackTypesId;
	}
	
	/** The album's playlist manager's LOAD intent for the given file. */
	abstract Intent createLoadIntent(String filename);
	
	abstract Playlist getCurrentPlaylist();
	
	abstract void setCurrentPlaylist(Playlist playlist);
	
	/** The callback that takes what ItemDataLoader reads of the tapped track's cached file. */
	abstract ItemDataLoader.ItemCallback createItemCallback(AudioItem item);
	
	/** Dialog 2's title; none unless a screen names one. */
	CharSequence getDialogTitle() {
		return null;
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);
		setTitle(titleId);
		((ImageView) findViewById(R.id.artwork)).setImageResource(artworkId);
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
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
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
		startService(createLoadIntent("Audio" + album + ".playlist"));
	}
	
	/**
	 * Another album's screen may have made its own cache file current in the meantime.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (cache != null) useOwnCacheFile();
	}
	
	/**
	 * Saves unsaved cache changes; with no FILENAME the service saves its current file.
	 */
	@Override
	protected void onPause() {
		startService(new Intent(CACHE + "action.SAVE_CACHE", null, this, AudioCacheService.class)
				.putExtra("com.example.liljonofflinealbums.extra.ONLY_IF_CHANGED", true));
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		broadcaster.unregisterReceiver(receiver);
		unbindService(connection);
		super.onDestroy();
	}
	
	private void useOwnCacheFile() {
		cache.changeFile("Audio" + album + ".cache");
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * The first start has no saved playlist: it is expanded from the album's arrays and saved.
	 */
	private void expandPlaylist() {
		setCurrentPlaylist(new Playlist("audio" + album, getString(titleId)));
		startService(new Intent(actionPrefix + "action.EXPAND", null, this, manager)
				.putExtra(extraPrefix + "FILES_RES_ID", filesId)
				.putExtra(extraPrefix + "TITLES_RES_ID", titlesId)
				.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", descriptionsId)
				.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", trackTypesId)
				.putExtra(extraPrefix + "FILENAME", "Audio" + album + ".playlist")
				.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true));
	}
	
	private void onTrackClick(final AudioItem item) {
		tappedItem = item;
		if (cache == null) return;
		if (cache.isInCache(item.path)) {
			showDialog(3);
			new ItemDataLoader(cache.getCachedPath(item.path), createItemCallback(item)).start();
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
	 * Runs on the loader's thread and hands what was read to the UI thread: the error callback when
	 * nothing could be read, the fallback when the file has no tag, else the loaded callback.
	 */
	final void showItemData(final ItemData data, final Runnable error, final Runnable fallback, final TrackInfoCallback loaded) {
		if (data == null) {
			runOnUiThread(error);
		} else if (data.trackInfo == null) {
			runOnUiThread(fallback);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loaded.onTrackInfoLoaded(data.trackInfo);
				}
			});
		}
	}
	
	/**
	 * Clears the previous track's text; dialog 2 is made anew with the next one's.
	 */
	final void clearTrackText() {
		trackText = "";
		removeDialog(2);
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
					.setTitle(getDialogTitle())
					.setMessage(trackText)
					.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							if (cache != null && tappedItem != null) cache.deleteCached(tappedItem.path);
						}
					})
					.setNegativeButton(R.string.close, null)
					.create();
		}
		return super.onCreateDialog(id);
	}
}
