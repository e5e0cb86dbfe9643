/*
 * Fills the owning screen's track-info fields for one playlist item once its tags arrive, then
 * refreshes the views and opens dialog 2; the item supplies title and description, the loaded tags
 * supply artist, album and year.
 */
package com.almevio.straykids;

final class PlaylistItemMetadataCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio508001 owner;
	PlaylistItemMetadataCallback(Audio508001 activity, AudioItem playlistItem) {
		owner = activity; item = playlistItem;
	}		
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			// A null result means the file could not be read, so the tag fields get empty strings.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// All fields are set before updateTrackInfoViews and showDialog(2), so the dialog opens
		// with this item's data.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
