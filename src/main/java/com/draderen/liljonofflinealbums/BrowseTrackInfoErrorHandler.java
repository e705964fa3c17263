/*
 * Closes the owner's dialog with id 3 and shows a long toast that track info could not be
 * obtained.
 */
package com.draderen.liljonofflinealbums;

import android.widget.Toast;

final class BrowseTrackInfoErrorHandler implements Runnable {
	final Audio472452 owner;

	BrowseTrackInfoErrorHandler(Audio472452 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
