/*
 * Receives the metadata loader's result for one AudioItem and hands it to its owner, or keeps the
 * failing file name on the owner for two error codes.
 */
package com.draderen.liljonofflinealbums;

final class BrowseDownloadListener implements ItemDataLoader.ItemCallback {
	final Audio472452 owner;
	final AudioItem item;

	BrowseDownloadListener(Audio472452 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onItemData(final ItemData mp3) {
		owner.handleMetadataResult(item, mp3);
	}

	@Override
	public final void onError(final String fileName, final int error) {
		// chỉ ghi nhớ tên tệp với mã lỗi -3 hoặc -1
		switch (error) {
			case -3:
			case -1:
				// Each such error overwrites the previous name, so the owner keeps only the last
				// one.
				owner.errorFileName = fileName;
				break;
		}
	}
}
