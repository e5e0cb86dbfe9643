/*
 * Runs on the owner activity, replacing dialog 3 with dialog 2 after loading the item's title and
 * description and blanking the artist, album, year and shoutcast fields.
 */
package com.almevio.straykids;

/**
 * Shows the track info dialog using only the item's own title and description.
 */
final class ItemLoadRunnable implements Runnable {
	

	final AudioItem item;
	final Audio508001 owner;
	ItemLoadRunnable(Audio508001 activity, AudioItem playlistItem) {
		owner = activity; item = playlistItem;		
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Called only after all six track info fields are assigned, before the flag is set and the
		// dialog shown.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);		
	}
		
}
