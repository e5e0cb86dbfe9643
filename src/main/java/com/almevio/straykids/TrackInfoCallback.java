package com.almevio.straykids;

/**
 * Receives a file's tags from FileInfoLoader or AssetInfoLoader, on the main thread.
 */
interface TrackInfoCallback {
	/** metadata is null when the file could not be read. */
	void onMetadata(TrackMetadata metadata);
}
