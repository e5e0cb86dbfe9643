package com.almevio.straykids;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file, given by path or by network address, and hands them to the callback.
 */
final class FileInfoLoader extends LoadTask<String, TrackMetadata> {
	private final TrackInfoCallback callback;

	FileInfoLoader(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... uris) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A path is opened as a file, an address with a scheme such as http as a network source.
			retriever.setDataSource(uris[0]);
			return TrackMetadata.read(retriever);
		} catch (RuntimeException e) {
			// The file could not be read: the callback gets null.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing left to free
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		callback.onMetadata(metadata);
	}
}
