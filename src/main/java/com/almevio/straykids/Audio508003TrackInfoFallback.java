/*
 * Runs when the item's tags cannot be read: it closes dialog 3, clears the request with
 * resetTrackInfo and opens dialog 2 with only the item's own title and description, every other
 * field set to an empty string.
 */
package com.almevio.straykids;

final class Audio508003TrackInfoFallback implements Runnable {
   final Audio508003 audio;
   final AudioItem item;

   Audio508003TrackInfoFallback(Audio508003 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.resetTrackInfo();
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.updateTrackInfoViews();
      this.audio.trackInfoShowing = true;
      this.audio.showDialog(2);
   }
}
