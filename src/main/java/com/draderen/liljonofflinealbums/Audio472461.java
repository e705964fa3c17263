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
 * Album screen of album 472461: lists the album's tracks, keeps them in the offline audio cache
 * and shows a cached track's tags.
 */
public class Audio472461 extends Activity {
	private static final String CACHE = "com.example.liljonofflinealbums.AudioCache.";
	private static final String EXTRA = "com.sampledev.liljonofflinealbums.PlaylistManager.extra.";
	private static final String PLAYLIST_FILE = "Audio472461.playlist";

	// written by the track info callbacks
	String trackError;
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoYear, infoType;
	boolean showingTrackInfo;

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
			cache.changeFile("Audio472461.cache");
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
			if ((Audio472461_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				expandPlaylist();
			} else if ((Audio472461_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)
					|| (Audio472461_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				adapter.setTracks(Audio472461_PlaylistManager.getCurrentPlaylist());
			} else {
				// The cache changed an entry: redraw the rows
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);
		setTitle(R.string.audio472461_title);
		((ImageView) findViewById(R.id.artwork)).setImageResource(R.drawable.audio472461_artwork);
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
		filter.addAction(Audio472461_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(Audio472461_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(Audio472461_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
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
		startService(Audio472461_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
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
		Audio472461_PlaylistManager.setCurrentPlaylist(new Playlist("audio472461", getString(R.string.audio472461_title)));
		startService(new Intent(Audio472461_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio472461_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.audio472461_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.audio472461_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio472461_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio472461_track_types)
				.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	private void onTrackClick(final AudioItem item) {
		tappedItem = item;
		if (cache == null) {
			return;
		}
		if (cache.isInCache(item.path)) {
			showDialog(3);
			new ItemDataLoader(cache.getCachedPath(item.path), new Audio472461$16(this, item)).start();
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
	static void access$3300(final Audio472461 audio, final AudioItem item, final ItemData data) {
		if (data == null) {
			audio.runOnUiThread(new Audio472461$19(audio));
		} else if (data.trackInfo == null) {
			audio.runOnUiThread(new Audio472461$18(audio, item));
		} else {
			final TrackInfoCallback callback = new Audio472461$17(audio, item);
			audio.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callback.onTrackInfoLoaded(data.trackInfo);
				}
			});
		}
	}

	/**
	 * Clears the previous track's text; dialog 2 is made anew with the next one's.
	 */
	static void access$5300(final Audio472461 audio) {
		audio.trackText = "";
		audio.removeDialog(2);
	}

	static void access$5100(final Audio472461 audio) {
		audio.trackText = audio.getString(R.string.track_info, audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoGenre, audio.infoType);
	}

	static void access$5500(final Audio472461 audio) {
		audio.adapter.notifyDataSetChanged();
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
					.setMessage(trackText)
					.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							showingTrackInfo = false;
							if (cache != null && tappedItem != null) {
								cache.deleteCached(tappedItem.path);
							}
						}
					})
					.setNegativeButton(R.string.close, null)
					.create();
		}
		return super.onCreateDialog(id);
	}
}
