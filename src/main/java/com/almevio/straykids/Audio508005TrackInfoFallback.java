/*
 * Runnable that shows an item's track info when no metadata is available. It removes dialog 3 and
 * calls resetTrackInfo, blanks everything except the item's title and description, and then opens
 * dialog 2.
 */
package com.almevio.straykids;

final class Audio508005TrackInfoFallback implements Runnable {
	final Audio508005 outer;
	final AudioItem audioItem;

	Audio508005TrackInfoFallback(Audio508005 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();

		// show what we know without any metadata
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;

		outer.updateTrackInfoViews();
		// Every field is set before showDialog(2), so the dialog shows this item and nothing from
		// an earlier track.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
