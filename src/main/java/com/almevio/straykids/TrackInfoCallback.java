package com.almevio.straykids;

final class TrackInfoCallback implements TrackMetadataListener {
	final AudioItem item;
	final Audio508001 owner;
	TrackInfoCallback(Audio508001 activity, AudioItem playlistItem) {
		owner = activity; item = playlistItem;
	}		
	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
		
		owner.removeDialog(3);
		owner.cancelProgressDialog();
		owner.trackInfoTitle = item.title;
		// A null metadata result clears artist, album and year, so values from an earlier track
		// are not shown.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// All fields are set before updateTrackInfo and showDialog(2), so the dialog opens with
		// this item's data.
		owner.setTrackInitialTime();
		owner.showingTrackInfo = true;
		owner.updateTrackInfo();
		owner.showDialog(2);
	}
}
