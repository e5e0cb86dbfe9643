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
  public final void onLoadError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the failing HTML on the activity; all other codes are
    // ignored.
    if ((errorCode == -3) || (errorCode == -1))
      activity.lastBadHtml = html;
  }
}
