package com.draderen.liljonofflinealbums;

import android.widget.Toast;

// Displays an error message after a failed track info retrieval

final class Audio472455_TrackInfoErrorHandler implements Runnable {
	final Audio472455        audio;

	Audio472455_TrackInfoErrorHandler(final Audio472455 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Removes the same dialog 3 that the success paths remove, so it also closes on failure.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
