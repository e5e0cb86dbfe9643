package com.almevio.straykids;

/**
 * Passes track lookups on to the activity for one item.
 */
final class AudioTrackCallback implements HtmlTrackInfoLoader.Listener {
	final Audio508000 activity;
	final AudioItem item;
	AudioTrackCallback(final Audio508000 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.showTrackInfo(item, info);
	}
	@Override
	public final void onLoadError(String lastErrorHtml, int errorCode) {
		// Only error codes -1 and -3 keep the error HTML. All other codes are ignored.
		if (errorCode == -1 || errorCode == -3) {
			activity.lastErrorHtml = lastErrorHtml;
		}
	}
}
