/*
 * Runnable that swaps dialog 3 for dialog 2 with only the item's title and description filled in.
 * It follows the same steps as the metadata callback's null case.
 */
package com.almevio.straykids;

final class Audio508006TrackInfoFallback implements Runnable
{
  final Audio508006 activity;
  final AudioItem    item;

  Audio508006TrackInfoFallback(Audio508006 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Views are refreshed only after all six fields are assigned and before dialog 2 opens.
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
