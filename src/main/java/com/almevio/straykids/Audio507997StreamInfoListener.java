package com.almevio.straykids;

/**
 * Hands loaded track info to the owner, and on a load error may keep the failing page.
 */
final class Audio507997StreamInfoListener
implements HtmlTrackInfoLoader.Listener {
	final Audio507997 owner;
	final AudioItem item;
	
	Audio507997StreamInfoListener(Audio507997 audio507997, AudioItem item) {
		this.owner = audio507997;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.showTrackInfo(this.item, trackInfo);
	}
	
	@Override
	public final void onLoadError(String html, int errorCode) {
		// The page is only kept for error codes -3 and -1
		if (errorCode != -3
		&& errorCode != -1) return;
		// Any other error code returns without touching lastBadHtml, so it keeps the page from an
		// earlier error.
		owner.lastBadHtml = html;
	}
}
