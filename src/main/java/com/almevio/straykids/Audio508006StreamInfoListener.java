package com.almevio.straykids;

final class Audio508006StreamInfoListener implements HtmlTrackInfoLoader.Listener
{
  final Audio508006 activity;
  final AudioItem    item;

  Audio508006StreamInfoListener(Audio508006 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.showTrackInfo(item, trackInfo);
  }

  @Override
  public final void onLoadError(String url, int errorCode)
  {
    // Only ERROR_NOT_STATUS_PAGE and ERROR_NO_PAGE keep the failing URL on the activity; all other
    // codes are ignored.
    if ((errorCode == HtmlTrackInfoLoader.ERROR_NOT_STATUS_PAGE) || (errorCode == HtmlTrackInfoLoader.ERROR_NO_PAGE))
      activity.lastBadHtml = url;
  }
}
