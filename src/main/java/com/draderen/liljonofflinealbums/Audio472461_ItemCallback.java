/*
 * Forwards item-data results to Audio472461: data goes to handleItemData with this item, while an
 * error is stored as trackError only for result codes -3 and -1; other codes are ignored.
 */
package com.draderen.liljonofflinealbums;

final class Audio472461_ItemCallback implements ItemDataLoader.ItemCallback {
   final AudioItem item;

   Audio472461_ItemCallback(final Audio472461 audio, final AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onItemData(final ItemData itemData) {
      Audio472461.handleItemData(audio, item, itemData);
   }

   @Override
   public final void onError(final String err, final int resultCode) {
      if (resultCode == -3 || resultCode == -1) {
         audio.trackError = err;
      }
   }

   final private Audio472461 audio;
}
