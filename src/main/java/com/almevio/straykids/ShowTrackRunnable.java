/*
 * Shows dialog 2 for an item using only its title and description, with artist, album, year and
 * shoutcast set to empty strings.
 */
package com.almevio.straykids;

final class ShowTrackRunnable implements Runnable {
	final Audio508000 activity;
	final AudioItem item;
	ShowTrackRunnable(final Audio508000 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Views are refreshed only after every field is set, so they show this item's values.
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
