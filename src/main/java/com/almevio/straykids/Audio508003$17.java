package com.almevio.straykids;

final class Audio508003$17 implements TrackInfoCallback {
   final Audio508003 audio;
   final AudioItem item;

   Audio508003$17(Audio508003 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackMetadata(TrackMetadata metadata) {
      // Dialog 3 is removed and the pending request cancelled before the fields are filled and
      // dialog 2 is shown.
      this.audio.removeDialog(3);
      Audio508003.cancelTrackInfoRequest(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      // Without metadata, artist, album and year are set empty rather than kept from an earlier
      // track.
      if(metadata != null) {
         this.audio.trackInfoArtist = metadata.artist;
         this.audio.trackInfoAlbum = metadata.album;
         this.audio.trackInfoYear = metadata.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      // Always cleared, whether or not metadata arrived.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio508003.refreshTrackInfo(this.audio);
      this.audio.trackInfoShowing = true;
      Audio508003.prepareTrackInfoDialog(this.audio);
      this.audio.showDialog(2);
   }
}
