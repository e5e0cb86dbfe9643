/*
 * Fills the owner's trackInfo fields from the tags read for one playlist item, then swaps dialog 3
 * for dialog 2. Title and description always come from the item; artist, album and year come from
 * the metadata.
 */
package com.almevio.straykids;

final class Audio508002MetadataCallback implements TrackInfoCallback {
	final Audio508002 outer;

	final AudioItem item;

	Audio508002MetadataCallback(Audio508002 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackMeta) {

		outer.removeDialog(3);

		outer.resetTrackInfo();

		outer.trackInfoTitle = item.title;

		// A null result means the tags could not be read; empty strings then replace any values
		// kept from an earlier track.
		if (trackMeta != null) {
			outer.trackInfoArtist = trackMeta.artist;
			outer.trackInfoAlbum = trackMeta.album;
			outer.trackInfoYear = trackMeta.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// Display the track info
		outer.updateTrackInfoViews();

		outer.showingTrackInfo = true;

		outer.showDialog(2);

	}
}
