/*
 * Runnable that shows an item's track info without its metadata. It removes dialog 3, calls
 * resetTrackInfo, takes the title and description from the item, blanks artist, album, year and
 * shoutcast, and then opens METADATA_DIALOG.
 */
package com.almevio.straykids;

final class Audio507998TrackInfoFallback
implements Runnable {
	final Audio507998 owner;
	final AudioItem item;
	
	Audio507998TrackInfoFallback(Audio507998 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same display as the metadata callback with null metadata.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio507998.METADATA_DIALOG);
	}
}
