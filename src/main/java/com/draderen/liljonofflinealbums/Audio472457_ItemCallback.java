/*
 * Passes item-data loader results to the bound Audio472457 and AudioItem, sending data to
 * handleItemData and keeping some error messages.
 */
package com.draderen.liljonofflinealbums;

final class Audio472457_ItemCallback implements ItemDataLoader.ItemCallback {
   final Audio472457 audio;
   final AudioItem audioItem;

   Audio472457_ItemCallback(Audio472457 audio, AudioItem item) {
      this.audio = audio;
      this.audioItem = item;
   }

   @Override
   public final void onItemData(ItemData itemData) {
      Audio472457.handleItemData(audio, audioItem, itemData);
   }

   @Override
   public final void onError(String errorMessage, int errorCode) {
      // Only codes -3 and -1 store the message in lastErrorMessage; any other code is ignored.
      switch (errorCode) {
         case -3:
         case -1:
            this.audio.lastErrorMessage = errorMessage;
            break;
      }
   }
}
