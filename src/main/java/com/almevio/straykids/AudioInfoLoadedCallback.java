/*
 * Fills the track-info fields of an Audio508000 activity from loaded metadata plus the item's own
 * title and description, then refreshes its views and shows dialog 2.
 */
package com.almevio.straykids;

final class AudioInfoLoadedCallback implements TrackInfoCallback {
	final Audio508000 activity;
	final AudioItem item;
	AudioInfoLoadedCallback(Audio508000 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// Null metadata still shows the dialog, with artist, album and year set to empty strings.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
