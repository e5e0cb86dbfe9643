/*
 * Receives the tags read for one playlist item and turns them into the owner's trackInfo fields.
 * Title and description always come from the item, and artist, album and year from the metadata,
 * or empty strings when the read failed and null arrives. It closes DIALOG_GETTING_TRACK_INFO
 * first and opens DIALOG_TRACK_INFO last.
 */
package com.almevio.straykids;

final class Audio507996MetadataCallback
	implements TrackInfoCallback
{
	final Audio507996 owner;
	final AudioItem item;

	Audio507996MetadataCallback(final Audio507996 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}


	@Override
	public void onMetadata(final TrackMetadata rawMetadata)
	{
		owner.removeDialog(Audio507996.DIALOG_GETTING_TRACK_INFO);
		owner.resetTrackInfo();
		
		owner.trackInfoTitle = item.title;
		if (rawMetadata != null)
		{
			owner.trackInfoArtist			= rawMetadata.artist;
			owner.trackInfoAlbum			= rawMetadata.album;
			owner.trackInfoYear			= rawMetadata.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Tags carry no station text, so the shoutcast field is emptied rather than left over from
		// an earlier lookup.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackInfoViews();

		// Every field is set before updateTrackInfoViews and showDialog(DIALOG_TRACK_INFO), which
		// come last.
		owner.showingTrackInfo = true;
		owner.showDialog(Audio507996.DIALOG_TRACK_INFO);
	}
}
