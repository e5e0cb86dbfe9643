package com.almevio.straykids;

import android.media.MediaMetadataRetriever;

/**
 * A file's embedded tags; a field is null when the file has no such tag.
 */
final class TrackMetadata {
	final String artist;
	final String album;
	final String year;

	TrackMetadata(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** Reads the tags of the retriever's data source. */
	static TrackMetadata read(MediaMetadataRetriever retriever) {
		return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}
}
