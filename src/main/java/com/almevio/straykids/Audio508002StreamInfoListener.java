package com.almevio.straykids;

/**
 * Only error types ERROR_NO_PAGE and ERROR_NOT_STATUS_PAGE store the URL in lastBadHtml. All other
 * codes are ignored.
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
	public final void onLoadError(String url, int errorType) {
		switch (errorType) {
			case HtmlTrackInfoLoader.ERROR_NO_PAGE :
			case HtmlTrackInfoLoader.ERROR_NOT_STATUS_PAGE :
				outer.lastBadHtml = url;
				break;
		}
	}

}
