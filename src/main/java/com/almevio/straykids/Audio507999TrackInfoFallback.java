/*
 * Runs when the item's tags cannot be read: it closes dialog 3, clears the request with
 * resetTrackInfo and opens dialog 2 showing only the item's own title and description, with every
 * other field set to an empty string.
 */
package com.almevio.straykids;

final class Audio507999TrackInfoFallback implements Runnable
{
    final Audio507999 owner;
    final AudioItem item;

    Audio507999TrackInfoFallback(Audio507999 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final     void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
