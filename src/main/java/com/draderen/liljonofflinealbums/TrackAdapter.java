/*
 * Shows each track as a two-line row: its title, and below it its cache status, left blank when
 * the status is READY or when no cache is set. setTracks replaces the whole list with a single
 * change notice. getView asks the cache for each row's status as the row is drawn, so a new status
 * shows on the next redraw.
 */
package com.draderen.liljonofflinealbums;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The rows of an album screen: each track's title and, unless it is READY, its cache status.
 */
class TrackAdapter extends ArrayAdapter<AudioItem> {
    AudioCacheControl cache;

    TrackAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<AudioItem>());
    }

    /**
     * Notifying is switched off so that clear and addAll don't each redraw the list; the one
     * notifyDataSetChanged at the end does. A null playlist leaves the list empty.
     */
    void setTracks(Playlist playlist) {
        setNotifyOnChange(false);
        clear();
        if (null != playlist)
            addAll(playlist.tracks);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        AudioItem item = getItem(position);
        // Until cache is set, every row counts as READY, and its second line stays blank.
        CacheItem.Status status = null == cache ? CacheItem.Status.READY : cache.getCacheItem(item.path).status;
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.title);
        ((TextView) row.findViewById(android.R.id.text2)).setText(status == CacheItem.Status.READY ? "" : status.name());
        return row;
    }
}
