/*
 * Receives the outcome of a stream status-page lookup for one item: a result goes with that same
 * item to the owner's showTrackInfo, and an error can at most set owner.lastBadHtml.
 */
package com.almevio.straykids;

final class Audio507998StreamInfoListener
implements HtmlTrackInfoLoader.Listener {
	final Audio507998 owner;
	final AudioItem item;
	
	Audio507998StreamInfoListener(Audio507998 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.showTrackInfo(this.item, trackInfo);
	}
	
	@Override
	public final void onLoadError(String html, int errorCode) {
		// The page is only kept for ERROR_NOT_STATUS_PAGE and ERROR_NO_PAGE
		if (errorCode != HtmlTrackInfoLoader.ERROR_NOT_STATUS_PAGE
		&& errorCode != HtmlTrackInfoLoader.ERROR_NO_PAGE) return;
		owner.lastBadHtml = html;
	}
}
