package com.almevio.straykids;

/**
 * Only error types -1 and -3 store the HTML in lastBadHtml. All other codes are ignored.
 */
final class Audio508002StreamInfoListener implements HtmlTrackInfoLoader.Listener {
	final Audio508002 outer;

	final AudioItem item;

	Audio508002StreamInfoListener(Audio508002 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onLoadError(String html, int errorType) {
		switch (errorType) {
			case -1 :
			case -3 :
				outer.lastBadHtml = html;
				break;
		}
	}

}
