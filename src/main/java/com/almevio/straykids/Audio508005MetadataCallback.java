/*
 * Turns the tags read for one playlist item into the owner's trackInfo fields and swaps dialog 3
 * for dialog 2. Title and description come from the item itself. Artist, album and year come from
 * the metadata, or are empty strings when the read failed and result is null.
 */
package com.almevio.straykids;

final class Audio508005MetadataCallback implements TrackInfoCallback {
	final Audio508005 outer;
	final AudioItem audioItem;

	Audio508005MetadataCallback(Audio508005 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata result) {
		outer.removeDialog(3);
		outer.resetTrackInfo();

		// show what we know; fields without metadata stay empty
		outer.trackInfoTitle = audioItem.title;
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;

		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
