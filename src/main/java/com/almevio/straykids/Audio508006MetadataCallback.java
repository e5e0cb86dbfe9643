/*
 * Replaces dialog 3 with dialog 2 once a metadata lookup for one item finishes, first loading the
 * activity's track-info fields. Title and description always come from the item, and the shoutcast
 * field is always cleared.
 */
package com.almevio.straykids;

final class Audio508006MetadataCallback implements TrackInfoCallback
{
  final Audio508006 activity;
  final AudioItem    item;

  Audio508006MetadataCallback(Audio508006 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings
    // instead of copied from the metadata.
    if (metadata != null)
    {
      activity.trackInfoArtist = metadata.artist;
      activity.trackInfoAlbum = metadata.album;
      activity.trackInfoYear = metadata.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Fields are filled and updateTrackInfoViews runs before dialog 2 is shown, after dialog 3 was
    // removed.
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
