package com.almevio.straykids;

final class Audio508003StreamInfoListener implements HtmlTrackInfoLoader.Listener {
   final Audio508003 audio;
   final AudioItem item;

   Audio508003StreamInfoListener(Audio508003 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.audio.showTrackInfo(this.item, info);
   }

   @Override
   public final void onLoadError(String html, int code) {
      // Codes -3 and -1 keep the html in lastBadHtml; every other code is ignored.
      switch(code) {
      case -3:
      case -1:
         this.audio.lastBadHtml = html;
      default:
      }
   }
}
