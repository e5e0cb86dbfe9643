/*
 * Passes the result of an HtmlTrackInfoLoader back to the Audio508003 screen, for the item this
 * listener was created with. Loaded info goes to showTrackInfo, and some load errors record the
 * failing URL.
 */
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
   public final void onLoadError(String url, int code) {
      // ERROR_NOT_STATUS_PAGE and ERROR_NO_PAGE keep the url in lastBadHtml; others are ignored.
      switch(code) {
      case HtmlTrackInfoLoader.ERROR_NOT_STATUS_PAGE:
      case HtmlTrackInfoLoader.ERROR_NO_PAGE:
         // No break is needed here, because falling through only reaches the empty default.
         this.audio.lastBadHtml = url;
      default:
      }
   }
}
