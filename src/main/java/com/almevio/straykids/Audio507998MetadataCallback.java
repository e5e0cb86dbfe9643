/*
 * Turns the tags read for one playlist item into the owner's trackInfo fields, taking title and
 * description from the item and artist, album and year from the metadata. Dialog 3 is closed
 * before anything is set, and METADATA_DIALOG opens only after every field is filled.
 */
package com.almevio.straykids;

final class Audio507998MetadataCallback
implements TrackInfoCallback {
	final Audio507998 owner;
	final AudioItem item;
	
	Audio507998MetadataCallback(Audio507998 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Null metadata still opens METADATA_DIALOG, with artist, album and year set to empty strings
		// instead of null.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = this.item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Tags carry no station text, so the shoutcast field is always emptied and no text from an
		// earlier lookup remains.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio507998.METADATA_DIALOG);
	}
}
