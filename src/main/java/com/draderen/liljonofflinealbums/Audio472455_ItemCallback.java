package com.draderen.liljonofflinealbums;

// Callback that applies loaded item data, or keeps the error text for error codes -3 and -1

final class Audio472455_ItemCallback implements ItemDataLoader.ItemCallback {
	final Audio472455       audio;
	final AudioItem         item;
	Audio472455_ItemCallback(final Audio472455 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onItemData(final ItemData data) {
		Audio472455.applyItemData(audio, item, data);
	}
	@Override
	public final void onError(final String errorText, final int errorCode) {
		// Only codes -3 and -1 keep the error text. Any other code leaves lastErrorText unchanged.
		if (errorCode == -3 || errorCode == -1)
			audio.lastErrorText = errorText;
	}
}
