package com.almevio.straykids;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an opened asset, hands them to the callback and closes the asset.
 */
final class AssetInfoLoader extends LoadTask<AssetFileDescriptor, TrackMetadata> {
	private final TrackInfoCallback callback;

	AssetInfoLoader(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... assets) {
		final AssetFileDescriptor asset = assets[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			return TrackMetadata.read(retriever);
		} catch (RuntimeException e) {
			// The asset could not be read: the callback gets null.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing left to free
			}
			try {
				asset.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		callback.onMetadata(metadata);
	}
}
