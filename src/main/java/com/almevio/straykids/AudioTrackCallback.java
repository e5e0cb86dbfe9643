/*
 * Passes track info from an HtmlTrackInfoLoader to the activity together with the item it was
 * requested for, and keeps the error HTML of some load errors on the activity.
 */
package com.almevio.straykids;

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
		// Only ERROR_NO_PAGE and ERROR_NOT_STATUS_PAGE keep the error HTML. All other codes are ignored.
		if (errorCode == HtmlTrackInfoLoader.ERROR_NO_PAGE || errorCode == HtmlTrackInfoLoader.ERROR_NOT_STATUS_PAGE) {
			activity.lastErrorHtml = lastErrorHtml;
		}
	}
}
