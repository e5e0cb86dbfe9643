/*
 * Fills the owner's trackInfo fields from the tags read for one playlist item and then shows
 * dialog 2. Title and description always come from the item. Artist, album and year come from the
 * metadata, or become empty strings when the read failed and metadata is null.
 */
package com.almevio.straykids;

final class Audio508003MetadataCallback implements TrackInfoCallback {
   final Audio508003 audio;
   final AudioItem item;

   Audio508003MetadataCallback(Audio508003 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      // Dialog 3 is removed and the pending request cleared before the fields are filled and
      // dialog 2 is shown.
      this.audio.removeDialog(3);
      this.audio.resetTrackInfo();
      this.audio.trackInfoTitle = this.item.title;
      if(metadata != null) {
         this.audio.trackInfoArtist = metadata.artist;
         this.audio.trackInfoAlbum = metadata.album;
         this.audio.trackInfoYear = metadata.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.updateTrackInfoViews();
      // This owner names its showing flag trackInfoShowing. It is set only once every field is
      // filled, just before dialog 2 opens.
      this.audio.trackInfoShowing = true;
      this.audio.showDialog(2);
   }
}
