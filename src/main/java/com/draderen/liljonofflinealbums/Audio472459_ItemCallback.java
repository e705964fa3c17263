/*
 * Forwards what ItemDataLoader read of one tapped track to Audio472459.handleItemData, still on
 * the loader's thread; onError only records the message and shows nothing.
 */
package com.draderen.liljonofflinealbums;

/**
 * Only error codes -3 and -1 are recorded in lastItemError. Every other code is ignored.
 */
final class Audio472459_ItemCallback implements ItemDataLoader.ItemCallback {
    final Audio472459 outer;
    final AudioItem item;

    Audio472459_ItemCallback(Audio472459 audio472459, AudioItem audioItem) {
        outer = audio472459;
        item = audioItem;
    }

    @Override
    public final void onItemData(ItemData itemData) {
        // A null itemData leads showItemData to run the error handler, which closes dialog 3.
        Audio472459.handleItemData(outer, item, itemData);
    }

    @Override
    public final void onError(String message, int code) {
        switch (code) {
            case -3:
            case -1:
                outer.lastItemError = message;
                break;
        }
    }
}
