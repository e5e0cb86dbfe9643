/*
 * Runs when the item's tags cannot be read: it closes DIALOG_GETTING_TRACK_INFO, clears the
 * request with resetTrackInfo and opens DIALOG_TRACK_INFO with only the item's own title and
 * description, every other field empty.
 */
package com.almevio.straykids;

final class Audio507996TrackInfoFallback
	implements Runnable
{
	final Audio507996 owner;
	final AudioItem item;

	Audio507996TrackInfoFallback(final Audio507996 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}


	@Override
	public void run()
	{
		owner.removeDialog(Audio507996.DIALOG_GETTING_TRACK_INFO);
		owner.resetTrackInfo();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;

		owner.showDialog(Audio507996.DIALOG_TRACK_INFO);
	}
}
