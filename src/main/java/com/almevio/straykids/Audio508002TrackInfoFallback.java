/*
 * Runs when the item's tags cannot be read: it closes dialog 3, clears the request with
 * resetTrackInfo and opens dialog 2 with only the item's title and description, every other field
 * empty.
 */
package com.almevio.straykids;

final class Audio508002TrackInfoFallback implements Runnable {
	final Audio508002 outer;

	final AudioItem item;

	Audio508002TrackInfoFallback(Audio508002 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);

		outer.resetTrackInfo();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// Display the track info
		outer.updateTrackInfoViews();

		outer.showingTrackInfo = true;

		outer.showDialog(2);

	}
}
