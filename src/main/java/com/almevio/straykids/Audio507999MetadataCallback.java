/*
 * Fills the owner's trackInfo fields from the tags read for one playlist item and swaps dialog 3
 * for dialog 2. Title and description come from the item itself, so they show even when the read
 * failed and trackMetadata is null; artist, album and year then become empty strings.
 */
package com.almevio.straykids;

final class Audio507999MetadataCallback implements TrackInfoCallback
{
    final Audio507999 owner;
    final AudioItem item;
    
    Audio507999MetadataCallback(Audio507999 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackMetadata != null)
        {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Tags carry no station text, so the shoutcast field is emptied rather than left over from
        // an earlier stream lookup.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
